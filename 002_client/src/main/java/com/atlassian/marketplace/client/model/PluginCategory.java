package com.atlassian.marketplace.client.model;

/**
 * A category that plugins are listed in.
 */
public final class PluginCategory
{
    Links links;
    String name;

    PluginCategory()
    {
    }

    public Links getLinks() { return links; }

    public String getName() { return name; }
}
