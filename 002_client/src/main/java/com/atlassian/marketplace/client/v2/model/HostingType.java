/*
 * Where an application runs; each key is the value ProductsImpl sends as the hosting parameter.
 */
package com.atlassian.marketplace.client.v2.model;

/**
 * Where an application runs.
 */
public enum HostingType
{
    CLOUD("cloud"), SERVER("server");

    private final String key;

    HostingType(String key)
    {
        this.key = key;
    }

    public String getKey() { return key; }
}
