package com.atlassian.marketplace.client.v2.model;

/**
 * How a product is paid for.
 */
public enum PaymentModel
{
    FREE("free"), PAID_VIA_ATLASSIAN("atlassian");

    private final String key;

    PaymentModel(String key)
    {
        this.key = key;
    }

    public String getKey() { return key; }
}
