/*
 * A shorter form of Application, without categories or versions, that appears inside plugins and
 * plugin versions. Its fields are package-private and the getters return them as stored.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.marketplace.client.api.ApplicationKey;

/**
 * An application as listed with plugins and versions.
 */
public final class ApplicationSummary
{
    Links links;
    ApplicationKey key;
    String name;
    int order;
    int pluginCount;

    ApplicationSummary()
    {
    }

    public Links getLinks() { return links; }

    public ApplicationKey getKey() { return key; }

    public String getName() { return name; }

    public int getOrder() { return order; }

    public int getPluginCount() { return pluginCount; }
}
