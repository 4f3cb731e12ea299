package com.atlassian.marketplace.client.impl.representations;

import com.atlassian.marketplace.client.model.Links;
import com.atlassian.marketplace.client.model.PluginSummary;

import java.util.List;

/**
 * A page of plugins and their total count; the links lead to other pages and to the lists the server keeps.
 */
public final class PluginsRepresentation
{
    private Links links;
    private List<PluginSummary> plugins;
    private int count;

    private PluginsRepresentation()
    {
    }

    public PluginsRepresentation(Links links, List<PluginSummary> plugins, int count)
    {
        this.links = links;
        this.plugins = plugins;
        this.count = count;
    }

    public Links getLinks() { return links; }

    public List<PluginSummary> getPlugins() { return plugins; }

    public int getCount() { return count; }
}
