/*
 * A user shown beside a review: links, a numeric id, a name, and an email that may be absent and
 * is returned wrapped in Option.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * A user as shown with reviews.
 */
public final class UserSummary
{
    Links links;
    long id;
    String name;
    String email;

    UserSummary()
    {
    }

    public Links getLinks() { return links; }

    public long getId() { return id; }

    public String getName() { return name; }

    public Option<String> getEmail() { return Option.option(email); }
}
