package com.atlassian.marketplace.client.model;

/**
 * The licence a plugin version is published under.
 */
public final class LicenseType
{
    Links links;
    String id;
    String name;

    LicenseType()
    {
    }

    public Links getLinks() { return links; }

    public String getId() { return id; }

    public String getName() { return name; }
}
