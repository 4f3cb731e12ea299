package com.atlassian.marketplace.client.model;

/**
 * A plugin recommended alongside another one.
 */
public final class PluginRecommendation
{
    PluginRecommendation()
    {
    }
}
