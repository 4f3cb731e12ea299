/*
 * Models an application with its links, name, key, order, plugin count, category names and
 * versions. The fields are package-private with no setters, so only code in this package can
 * assign them; the getters return them unchanged.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.marketplace.client.api.ApplicationKey;

import java.util.List;

/**
 * An application that plugins are written for, with its versions.
 */
public final class Application
{
    Links links;
    String name;
    ApplicationKey key;
    /**
     * The order is only stored here; nothing in the class sorts by it.
     */
    int order;
    int pluginCount;
    List<String> categories;
    List<ApplicationVersion> versions;

    Application()
    {
    }

    public Links getLinks() { return links; }

    public String getName() { return name; }

    public ApplicationKey getKey() { return key; }

    public int getOrder() { return order; }

    public int getPluginCount() { return pluginCount; }

    public List<String> getCategories() { return categories; }

    public List<ApplicationVersion> getVersions() { return versions; }
}
