package com.atlassian.marketplace.client.model;

/**
 * A permission a remote plugin asks for.
 */
public final class PluginPermission
{
    PluginPermission()
    {
    }
}
