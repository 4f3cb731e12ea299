package com.atlassian.marketplace.client.v2.model;

import com.atlassian.marketplace.client.api.ApplicationKey;

/**
 * Which application a product version works with: a range of server builds, the cloud, or both.
 */
public final class VersionCompatibility
{
    ApplicationKey application;
    Integer minBuild;
    Integer maxBuild;
    boolean cloud;

    VersionCompatibility()
    {
    }

    public boolean isCompatibleWith(ApplicationKey app, HostingType hosting, int build)
    {
        if (!application.equals(app))
        {
            return false;
        }
        return hosting == HostingType.CLOUD ? cloud : minBuild != null && minBuild <= build && build <= maxBuild;
    }
}
