/*
 * One row of a price list: an id, optional descriptions, a unit count, the amount in US dollars,
 * enterprise and starter flags, and the sale and licence types kept as plain strings.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * One price: a licence type and tier with its amount in US dollars.
 */
public final class PricingItem
{
    long id;
    String description;
    String unitDescription;
    int unitCount;
    /**
     * Held as a float, which carries about seven significant decimal digits.
     */
    float usdAmount;
    boolean enterprise;
    boolean starter;
    String saleType;
    String licenseType;

    PricingItem()
    {
    }

    public long getId() { return id; }

    public Option<String> getDescription() { return Option.option(description); }

    public Option<String> getUnitDescription() { return Option.option(unitDescription); }

    public int getUnitCount() { return unitCount; }

    public float getUsdAmount() { return usdAmount; }

    public boolean isEnterprise() { return enterprise; }

    public boolean isStarter() { return starter; }

    public String getSaleType() { return saleType; }

    public String getLicenseType() { return licenseType; }
}
