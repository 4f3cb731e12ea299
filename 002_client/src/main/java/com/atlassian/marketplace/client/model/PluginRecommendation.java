package com.atlassian.marketplace.client.model;

import java.util.List;

/**
 * A plugin recommended alongside another one, with how likely it is to be installed overall and
 * beside each given plugin.
 */
public final class PluginRecommendation
{
    PluginSummary plugin;
    double overallPluginProbability;
    List<ConditionalProbability> conditionalProbabilities;
    int count;

    PluginRecommendation()
    {
    }

    public PluginSummary getPlugin() { return plugin; }

    public double getOverallPluginProbability() { return overallPluginProbability; }

    public List<ConditionalProbability> getConditionalProbabilities() { return conditionalProbabilities; }

    public int getCount() { return count; }

    public static final class ConditionalProbability
    {
        String givenPluginKey;
        double probability;

        ConditionalProbability()
        {
        }

        public String getGivenPluginKey() { return givenPluginKey; }

        public double getProbability() { return probability; }
    }
}
