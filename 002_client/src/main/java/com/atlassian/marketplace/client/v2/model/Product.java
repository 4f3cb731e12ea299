package com.atlassian.marketplace.client.v2.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A product (a plugin) as the version 2 API lists it.
 */
public final class Product
{
    @JsonProperty("_links")
    Links links;
    String key;
    String name;

    Product()
    {
    }

    public String getKey() { return key; }

    public String getName() { return name; }
}
