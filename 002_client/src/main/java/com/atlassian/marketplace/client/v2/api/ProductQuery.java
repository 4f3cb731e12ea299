/*
 * Carries the filters and paging of a product search, which ProductsImpl turns into query
 * parameters. Instances come only from Builder: its setters fill one scratch query, and build()
 * copies every field into a fresh one, so a builder can keep changing or build again without
 * touching queries already built. An empty Option, the empty payment model set and false each
 * leave their filter out, as any() shows.
 */
package com.atlassian.marketplace.client.v2.api;

import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.v2.model.HostingType;
import com.atlassian.marketplace.client.v2.model.PaymentModel;
import com.atlassian.upm.api.util.Option;

import java.util.Collections;
import java.util.Set;

/**
 * A search for products, or what to fetch with one product.
 */
public final class ProductQuery
{
    private Option<ApplicationKey> application = Option.none();
    private Option<Integer> appBuildNumber = Option.none();
    private Option<HostingType> hosting = Option.none();
    /**
     * Empty by default, so no paymentModel parameter is sent; a set given to the builder is kept
     * as that same object, not copied.
     */
    private Set<PaymentModel> paymentModels = Collections.emptySet();
    private boolean withVersion;
    private Option<Integer> limit = Option.none();
    private int offset;

    /**
     * A query with every default: no filters, no limit, offset zero.
     */
    public static ProductQuery any()
    {
        return builder().build();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Option<ApplicationKey> getApplication() { return application; }

    public Option<Integer> getAppBuildNumber() { return appBuildNumber; }

    public Option<HostingType> getHosting() { return hosting; }

    public Set<PaymentModel> getPaymentModels() { return paymentModels; }

    public boolean isWithVersion() { return withVersion; }

    public Option<Integer> getLimit() { return limit; }

    public int getOffset() { return offset; }

    public static final class Builder
    {
        /**
         * Scratch instance the setters write into; it never leaves the builder itself.
         */
        private final ProductQuery q = new ProductQuery();

        public Builder application(Option<ApplicationKey> application)
        {
            q.application = application;
            return this;
        }

        public Builder appBuildNumber(Option<Integer> appBuildNumber)
        {
            q.appBuildNumber = appBuildNumber;
            return this;
        }

        public Builder hosting(Option<HostingType> hosting)
        {
            q.hosting = hosting;
            return this;
        }

        public Builder paymentModels(Set<PaymentModel> paymentModels)
        {
            q.paymentModels = paymentModels;
            return this;
        }

        public Builder withVersion(boolean withVersion)
        {
            q.withVersion = withVersion;
            return this;
        }

        public Builder limit(Option<Integer> limit)
        {
            q.limit = limit;
            return this;
        }

        public Builder offset(int offset)
        {
            q.offset = offset;
            return this;
        }

        /**
         * Copies field by field, so for example build(), then offset(10), then build() again
         * yields two queries with offsets 0 and 10.
         */
        public ProductQuery build()
        {
            ProductQuery r = new ProductQuery();
            r.application = q.application;
            r.appBuildNumber = q.appBuildNumber;
            r.hosting = q.hosting;
            r.paymentModels = q.paymentModels;
            r.withVersion = q.withVersion;
            r.limit = q.limit;
            r.offset = q.offset;
            return r;
        }
    }
}
