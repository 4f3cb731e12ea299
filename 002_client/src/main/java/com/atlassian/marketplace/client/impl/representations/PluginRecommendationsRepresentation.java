/*
 * Carries the recommendations for one plugin, together with that plugin's key and the response's
 * links.
 */
package com.atlassian.marketplace.client.impl.representations;

import com.atlassian.marketplace.client.model.Links;
import com.atlassian.marketplace.client.model.PluginRecommendation;

import java.util.List;

/**
 * The plugins recommended alongside one plugin.
 */
public final class PluginRecommendationsRepresentation
{
    private Links links;
    private String pluginKey;
    private List<PluginRecommendation> recommendations;

    private PluginRecommendationsRepresentation()
    {
    }

    /**
     * Stores all three values, but only the recommendations list has a getter, so links and
     * pluginKey cannot be read through this class.
     */
    public PluginRecommendationsRepresentation(Links links, String pluginKey, List<PluginRecommendation> recommendations)
    {
        this.links = links;
        this.pluginKey = pluginKey;
        this.recommendations = recommendations;
    }

    public List<PluginRecommendation> getRecommendations() { return recommendations; }
}
