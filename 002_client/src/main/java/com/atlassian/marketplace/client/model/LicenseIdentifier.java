package com.atlassian.marketplace.client.model;

/**
 * The licence a plugin version is published under.
 */
public enum LicenseIdentifier
{
    ASL("asl");

    private final String key;

    LicenseIdentifier(String key)
    {
        this.key = key;
    }

    /**
     * The value as the server writes it.
     */
    public String getKey() { return key; }
}
