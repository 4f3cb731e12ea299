package com.atlassian.marketplace.client.model;

/**
 * The plugin system a plugin version is written for.
 */
public enum AddonType
{
    PLUGINS_3("three");

    private final String key;

    AddonType(String key)
    {
        this.key = key;
    }

    /**
     * The value as the server writes it.
     */
    public String getKey() { return key; }
}
