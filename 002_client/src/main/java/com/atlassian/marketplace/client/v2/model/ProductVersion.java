/*
 * One product version: name, build number as a long, and links from _links; only this package
 * constructs it.
 */
package com.atlassian.marketplace.client.v2.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One version of a product.
 */
public final class ProductVersion
{
    @JsonProperty("_links")
    Links links;
    String name;
    long buildNumber;

    ProductVersion()
    {
    }

    public String getName() { return name; }

    public long getBuildNumber() { return buildNumber; }
}
