/*
 * A plugin vendor reduced to its numeric id and an optional email, which the getter wraps in
 * Option.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * The vendor of a plugin.
 */
public final class Vendor
{
    long id;
    String email;

    Vendor()
    {
    }

    public long getId() { return id; }

    public Option<String> getEmail() { return Option.option(email); }
}
