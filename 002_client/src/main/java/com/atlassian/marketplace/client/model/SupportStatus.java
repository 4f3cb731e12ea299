package com.atlassian.marketplace.client.model;

/**
 * Who supports a plugin version.
 */
public enum SupportStatus
{
    VENDOR_SUPPORTED("vendor");

    private final String key;

    SupportStatus(String key)
    {
        this.key = key;
    }

    /**
     * The value as the server writes it.
     */
    public String getKey() { return key; }
}
