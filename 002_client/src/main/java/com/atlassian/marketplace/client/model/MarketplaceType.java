package com.atlassian.marketplace.client.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How a plugin version is sold.
 */
public enum MarketplaceType
{
    FREE("Free"), PAID_VIA_ATLASSIAN("Paid via Atlassian");

    private final String key;

    MarketplaceType(String key)
    {
        this.key = key;
    }

    /**
     * The value as the server writes it.
     */
    @JsonValue
    public String getKey() { return key; }
}
