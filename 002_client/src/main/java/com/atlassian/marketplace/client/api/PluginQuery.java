/*
 * Describes a plugin search: an optional view naming a server-kept list, paging by offset and
 * optional limit, and filters on application, build, categories, cost, how partly free plugins
 * count, and on-demand or on-premise hosting, plus optional pricing. The Builder fills a private
 * working query, and build copies every field into a new PluginQuery, so one builder can produce
 * several independent queries. The enums pair each choice with the string key that stands for it.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * A search for plugins: a view (a list the server keeps, such as the popular ones), a page and filters.
 */
public final class PluginQuery
{
    private Option<View> view = Option.none();
    /**
     * Defaults to 0; the booleans below default to false, and every Option defaults to none.
     */
    private int offset;
    private Option<Integer> limit = Option.none();
    private Option<ApplicationKey> application = Option.none();
    private Option<Long> appBuildNumber = Option.none();
    /**
     * Grows with each category call; the list is final, so build copies into it rather than
     * replacing it.
     */
    private final List<String> categories = new ArrayList<String>();
    private Option<Cost> cost = Option.none();
    private Option<TreatPartlyFreeAs> treatPartlyFreeAs = Option.none();
    private boolean onDemand;
    private boolean onPremise;
    private Option<PricingQuery> includePricing = Option.none();

    public static Builder builder()
    {
        return new Builder();
    }

    public Option<View> getView() { return view; }

    public int getOffset() { return offset; }

    public Option<Integer> getLimit() { return limit; }

    public Option<ApplicationKey> getApplication() { return application; }

    public Option<Long> getAppBuildNumber() { return appBuildNumber; }

    /**
     * Returns the query's own list rather than a copy.
     */
    public List<String> getCategories() { return categories; }

    public Option<Cost> getCost() { return cost; }

    public Option<TreatPartlyFreeAs> getTreatPartlyFreeAs() { return treatPartlyFreeAs; }

    public boolean isOnDemand() { return onDemand; }

    public boolean isOnPremise() { return onPremise; }

    public Option<PricingQuery> getIncludePricing() { return includePricing; }

    public static final class Builder
    {
        private final PluginQuery q = new PluginQuery();

        public Builder view(Option<View> view)
        {
            q.view = view;
            return this;
        }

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

        /**
         * Appends, so each call adds one more category and duplicates are kept.
         */
        public Builder category(String category)
        {
            q.categories.add(category);
            return this;
        }

        public Builder cost(Option<Cost> cost)
        {
            q.cost = cost;
            return this;
        }

        public Builder treatPartlyFreeAs(Option<TreatPartlyFreeAs> treatPartlyFreeAs)
        {
            q.treatPartlyFreeAs = treatPartlyFreeAs;
            return this;
        }

        public Builder onDemand(boolean onDemand)
        {
            q.onDemand = onDemand;
            return this;
        }

        public Builder onPremise(boolean onPremise)
        {
            q.onPremise = onPremise;
            return this;
        }

        public Builder includePricing(Option<PricingQuery> includePricing)
        {
            q.includePricing = includePricing;
            return this;
        }

        public PluginQuery build()
        {
            // A fresh query is filled on each build, so later builder calls do not reach queries
            // already built.
            PluginQuery r = new PluginQuery();
            r.view = q.view;
            r.offset = q.offset;
            r.limit = q.limit;
            r.application = q.application;
            r.appBuildNumber = q.appBuildNumber;
            // addAll copies the entries into the new query's own list, so categories added to the
            // builder afterwards stay out of it.
            r.categories.addAll(q.categories);
            r.cost = q.cost;
            r.treatPartlyFreeAs = q.treatPartlyFreeAs;
            r.onDemand = q.onDemand;
            r.onPremise = q.onPremise;
            r.includePricing = q.includePricing;
            return r;
        }
    }

    /**
     * The lists the server keeps; the key is the relation of the list's link on the plugins resource.
     */
    public enum View
    {
        /**
         * Each constant carries the relation key of its list's link; for example POPULAR uses
         * "popular" and RECENTLY_UPDATED uses "recent".
         */
        BY_ATLASSIAN("atlassian"), HIGHEST_RATED("highest-rated"), FEATURED("featured"), POPULAR("popular"),
        RECENTLY_UPDATED("recent"), TOP_GROSSING("top-grossing"), TRENDING("trending");

        private final String key;

        View(String key)
        {
            this.key = key;
        }

        public String getKey() { return key; }
    }

    public enum Cost
    {
        /**
         * ALL_PAID uses the key "paid" and PAID_VIA_ATLASSIAN uses "marketplace".
         */
        FREE("free"), ALL_PAID("paid"), PAID_VIA_ATLASSIAN("marketplace");

        private final String key;

        Cost(String key)
        {
            this.key = key;
        }

        public String getKey() { return key; }
    }

    public enum TreatPartlyFreeAs
    {
        /**
         * Chooses whether partly free plugins are counted with the free ones or with the paid
         * ones.
         */
        FREE("free"), PAID("paid");

        private final String key;

        TreatPartlyFreeAs(String key)
        {
            this.key = key;
        }

        public String getKey() { return key; }
    }
}
