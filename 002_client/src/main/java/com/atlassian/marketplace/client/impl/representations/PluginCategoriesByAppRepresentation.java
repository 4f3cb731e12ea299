/*
 * Groups the plugin categories of one application under that application's name and key. The
 * public constructor takes all three values, and the getters return them as given, without copying
 * the list.
 */
package com.atlassian.marketplace.client.impl.representations;

import com.atlassian.marketplace.client.model.PluginCategory;

import java.util.List;

/**
 * The plugin categories of one application.
 */
public final class PluginCategoriesByAppRepresentation
{
    private String name;
    private String key;
    private List<PluginCategory> categories;

    /**
     * The no-argument constructor leaves all three fields null.
     */
    private PluginCategoriesByAppRepresentation()
    {
    }

    public PluginCategoriesByAppRepresentation(String name, String key, List<PluginCategory> categories)
    {
        this.name = name;
        this.key = key;
        this.categories = categories;
    }

    public String getName() { return name; }

    public String getKey() { return key; }

    public List<PluginCategory> getCategories() { return categories; }
}
