/*
 * Describes a request for one application's details. The application is fixed when builder is
 * called, while a version limit and a build-number filter are optional and set through the
 * Builder. The Builder wraps the instance created in builder and returns that same instance from
 * build. BuildNumber pairs a value with a flag that tells an exact match apart from builds after
 * it.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

/**
 * Selects an application and which of its versions come back.
 */
public final class ApplicationDetailQuery
{
    private final ApplicationKey application;
    /**
     * Both options start as none, so a query built with no setter calls names only the
     * application.
     */
    private Option<Integer> limitVersions = Option.none();
    private Option<BuildNumber> buildNumber = Option.none();

    private ApplicationDetailQuery(ApplicationKey application)
    {
        this.application = application;
    }

    public static Builder builder(ApplicationKey application)
    {
        return new Builder(new ApplicationDetailQuery(application));
    }

    public ApplicationKey getApplication() { return application; }

    public Option<Integer> getLimitVersions() { return limitVersions; }

    public Option<BuildNumber> getBuildNumber() { return buildNumber; }

    public static final class Builder
    {
        /**
         * The query this builder writes into; build hands back this very object.
         */
        private final ApplicationDetailQuery q;

        private Builder(ApplicationDetailQuery q)
        {
            this.q = q;
        }

        public Builder limitVersions(Option<Integer> limitVersions)
        {
            q.limitVersions = limitVersions;
            return this;
        }

        public Builder buildNumber(Option<BuildNumber> buildNumber)
        {
            q.buildNumber = buildNumber;
            return this;
        }

        public ApplicationDetailQuery build()
        {
            return q;
        }
    }

    /**
     * Versions with exactly this build number, or those after it.
     */
    public static final class BuildNumber
    {
        /**
         * The build number the filter is based on.
         */
        private final long value;
        /**
         * False asks for exactly value; true asks for builds after value. Only the two factories
         * set it.
         */
        private final boolean after;

        private BuildNumber(long value, boolean after)
        {
            this.value = value;
            this.after = after;
        }

        /**
         * For example, equalTo(100) asks for build 100 only, while greaterThan(100) sets the flag
         * and asks for builds after 100.
         */
        public static BuildNumber equalTo(long value)
        {
            return new BuildNumber(value, false);
        }

        public static BuildNumber greaterThan(long value)
        {
            return new BuildNumber(value, true);
        }

        public long getValue() { return value; }

        public boolean isGreaterThan() { return after; }
    }
}
