/*
 * Describes a request for plugins recommended alongside one plugin key, optionally narrowed by
 * application and build number. The Builder writes into the instance it wraps, and build returns
 * that same instance.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

/**
 * Plugins recommended alongside one plugin, optionally for one application and build.
 */
public final class RecommendedPluginsQuery
{
    private final String pluginKey;
    /**
     * Both filters start as none, so a query built with no setter calls names only the plugin.
     */
    private Option<ApplicationKey> application = Option.none();
    private Option<Long> appBuildNumber = Option.none();

    private RecommendedPluginsQuery(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    public static Builder builder(String pluginKey)
    {
        return new Builder(new RecommendedPluginsQuery(pluginKey));
    }

    public String getPluginKey() { return pluginKey; }

    public Option<ApplicationKey> getApplication() { return application; }

    public Option<Long> getAppBuildNumber() { return appBuildNumber; }

    public static final class Builder
    {
        private final RecommendedPluginsQuery q;

        private Builder(RecommendedPluginsQuery q)
        {
            this.q = q;
        }

        public Builder application(Option<ApplicationKey> application)
        {
            q.application = application;
            return this;
        }

        public Builder appBuildNumber(Option<Long> appBuildNumber)
        {
            q.appBuildNumber = appBuildNumber;
            return this;
        }

        /**
         * Returns the wrapped instance itself, so setter calls made after build still change it.
         */
        public RecommendedPluginsQuery build()
        {
            return q;
        }
    }
}
