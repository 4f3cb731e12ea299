/*
 * Chooses which pricing to include with plugins. Both options none means all pricing, a license
 * type means that type's pricing, and annual set means on-demand pricing, annual when true and
 * monthly when false. Only the three factories construct it, so at most one of the two options is
 * ever defined.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

/**
 * Asks for pricing along with plugins: all of it, one license type's, or on-demand (monthly or annual).
 */
public final class PricingQuery
{
    private final Option<String> licenseType;
    private final Option<Boolean> annual;

    private PricingQuery(Option<String> licenseType, Option<Boolean> annual)
    {
        this.licenseType = licenseType;
        this.annual = annual;
    }

    public static PricingQuery allPricing()
    {
        return new PricingQuery(Option.<String>none(), Option.<Boolean>none());
    }

    public static PricingQuery pricingForLicenseType(String licenseType)
    {
        return new PricingQuery(Option.some(licenseType), Option.<Boolean>none());
    }

    public static PricingQuery onDemandPricing(boolean annual)
    {
        return new PricingQuery(Option.<String>none(), Option.some(annual));
    }

    public Option<String> getLicenseType() { return licenseType; }

    public Option<Boolean> getAnnual() { return annual; }
}
