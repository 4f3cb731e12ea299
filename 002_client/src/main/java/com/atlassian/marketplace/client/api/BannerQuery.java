/*
 * Holds paging, an offset plus an optional limit, and optional application and build-number
 * filters for a banner request. Unlike the builders that return their own instance, this Builder's
 * build copies the fields into a fresh BannerQuery. Changing the builder afterwards therefore
 * leaves queries already built untouched.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

/**
 * A page of plugin banners, optionally for one application and build.
 */
public final class BannerQuery
{
    /**
     * Defaults to 0, which means the first item.
     */
    private int offset;
    private Option<Integer> limit = Option.none();
    private Option<ApplicationKey> application = Option.none();
    private Option<Long> appBuildNumber = Option.none();

    public static Builder builder()
    {
        return new Builder();
    }

    public int getOffset() { return offset; }

    public Option<Integer> getLimit() { return limit; }

    public Option<ApplicationKey> getApplication() { return application; }

    public Option<Long> getAppBuildNumber() { return appBuildNumber; }

    public static final class Builder
    {
        private final BannerQuery q = new BannerQuery();

        public Builder offset(int offset)
        {
            q.offset = offset;
            return this;
        }

        public Builder limit(Option<Integer> limit)
        {
            q.limit = limit;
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

        public BannerQuery build()
        {
            // Copies into a new object, so one builder can be reused, for example with a larger
            // offset for the next page, without changing earlier results.
            BannerQuery r = new BannerQuery();
            r.offset = q.offset;
            r.limit = q.limit;
            r.application = q.application;
            r.appBuildNumber = q.appBuildNumber;
            return r;
        }
    }
}
