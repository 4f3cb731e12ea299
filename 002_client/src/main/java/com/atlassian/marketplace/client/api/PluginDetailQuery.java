/*
 * Describes a request for one plugin by key, plus optional limits on reviews and versions, a
 * specific version or the update after one, an application and build filter, pricing to include,
 * and an evaluation license flag. The key is fixed in builder; everything else is set through the
 * Builder, which writes into the instance it wraps. build returns that same instance rather than a
 * copy. Version pairs a version name with a flag that separates an exact version from the update
 * that follows it.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

/**
 * Selects one plugin (or one of its versions, or the update to a version) and what comes with it.
 */
public final class PluginDetailQuery
{
    /**
     * Set once in builder; it is the only part no setter can change.
     */
    private final String pluginKey;
    private Option<Integer> limitReviews = Option.none();
    private Option<Integer> limitVersions = Option.none();
    private Option<Version> version = Option.none();
    private Option<ApplicationKey> application = Option.none();
    private Option<Long> appBuildNumber = Option.none();
    private Option<PricingQuery> includePricing = Option.none();
    /**
     * False unless evaluationLicense(true) is called.
     */
    private boolean evaluationLicense;

    private PluginDetailQuery(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    public static Builder builder(String pluginKey)
    {
        return new Builder(new PluginDetailQuery(pluginKey));
    }

    public String getPluginKey() { return pluginKey; }

    public Option<Integer> getLimitReviews() { return limitReviews; }

    public Option<Integer> getLimitVersions() { return limitVersions; }

    public Option<Version> getVersion() { return version; }

    public Option<ApplicationKey> getApplication() { return application; }

    public Option<Long> getAppBuildNumber() { return appBuildNumber; }

    public Option<PricingQuery> getIncludePricing() { return includePricing; }

    public boolean isEvaluationLicense() { return evaluationLicense; }

    public static final class Builder
    {
        /**
         * The query this builder writes into; build returns it directly, so later setter calls
         * still change it.
         */
        private final PluginDetailQuery q;

        private Builder(PluginDetailQuery q)
        {
            this.q = q;
        }

        public Builder limitReviews(Option<Integer> limitReviews)
        {
            q.limitReviews = limitReviews;
            return this;
        }

        public Builder limitVersions(Option<Integer> limitVersions)
        {
            q.limitVersions = limitVersions;
            return this;
        }

        public Builder version(Option<Version> version)
        {
            q.version = version;
            return this;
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

        public Builder includePricing(Option<PricingQuery> includePricing)
        {
            q.includePricing = includePricing;
            return this;
        }

        public Builder evaluationLicense(boolean evaluationLicense)
        {
            q.evaluationLicense = evaluationLicense;
            return this;
        }

        public PluginDetailQuery build()
        {
            return q;
        }
    }

    /**
     * A version by its name, or the update that follows it.
     */
    public static final class Version
    {
        /**
         * The version name as given; it is not parsed or checked here.
         */
        private final String version;
        /**
         * False for an exact version, true for the update after it. Only the two factories set it.
         */
        private final boolean update;

        private Version(String version, boolean update)
        {
            this.version = version;
            this.update = update;
        }

        /**
         * For example, equalTo("2.0") asks for version 2.0 itself, while greaterThan("2.0") asks
         * for the update that follows 2.0.
         */
        public static Version equalTo(String version)
        {
            return new Version(version, false);
        }

        public static Version greaterThan(String version)
        {
            return new Version(version, true);
        }

        public String getVersion() { return version; }

        public boolean isGreaterThan() { return update; }
    }
}
