/*
 * A plugin's price items, with links, an expert discount opt-out flag and an optional parent
 * reference; the getters return them without copying.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

import java.util.List;

/**
 * A plugin's price list.
 */
public final class Pricing
{
    Links links;
    List<PricingItem> items;
    boolean expertDiscountOptOut;
    String parent;

    Pricing()
    {
    }

    public Links getLinks() { return links; }

    public List<PricingItem> getItems() { return items; }

    public boolean isExpertDiscountOptOut() { return expertDiscountOptOut; }

    public Option<String> getParent() { return Option.option(parent); }
}
