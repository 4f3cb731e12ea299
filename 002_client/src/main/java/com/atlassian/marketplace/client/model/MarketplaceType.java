package com.atlassian.marketplace.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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

    /**
     * The server writes the type as an object naming it.
     */
    @JsonCreator
    static MarketplaceType fromName(@JsonProperty("name") String name)
    {
        for (MarketplaceType t : values())
        {
            if (t.key.equals(name)) return t;
        }
        return null;
    }
}
