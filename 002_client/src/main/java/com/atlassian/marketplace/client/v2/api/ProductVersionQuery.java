/*
 * Tells ProductsImpl.getVersion which version to fetch; each factory sets at most one of the two
 * Options, and leaving both empty means the latest version.
 */
package com.atlassian.marketplace.client.v2.api;

import com.atlassian.upm.api.util.Option;

/**
 * Selects a product version: the latest, or one by build number or by name.
 */
public final class ProductVersionQuery
{
    private final Option<Integer> buildNumber;
    private final Option<String> name;

    /**
     * Private so only the factories build one, which keeps build number and name from both being
     * set.
     */
    private ProductVersionQuery(Option<Integer> buildNumber, Option<String> name)
    {
        this.buildNumber = buildNumber;
        this.name = name;
    }

    public static ProductVersionQuery latest()
    {
        return new ProductVersionQuery(Option.<Integer>none(), Option.<String>none());
    }

    public static ProductVersionQuery buildNumber(int buildNumber)
    {
        return new ProductVersionQuery(Option.some(buildNumber), Option.<String>none());
    }

    public static ProductVersionQuery name(String name)
    {
        return new ProductVersionQuery(Option.<Integer>none(), Option.some(name));
    }

    public Option<Integer> getBuildNumber() { return buildNumber; }

    public Option<String> getName() { return name; }
}
