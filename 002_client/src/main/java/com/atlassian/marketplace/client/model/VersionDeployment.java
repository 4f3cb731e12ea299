/*
 * Deployment facts for a plugin version: whether it is remote, whether it is data-center
 * compatible, and the permissions it requests, all returned as stored.
 */
package com.atlassian.marketplace.client.model;

import java.util.List;

/**
 * How a plugin version is deployed.
 */
public final class VersionDeployment
{
    boolean remote;
    boolean dataCenterCompatible;
    List<PluginPermission> permissions;

    VersionDeployment()
    {
    }

    public boolean isRemote() { return remote; }

    public boolean isDataCenterCompatible() { return dataCenterCompatible; }

    public List<PluginPermission> getPermissions() { return permissions; }
}
