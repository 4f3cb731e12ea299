/*
 * Describes one version of a plugin: its numbers, status, licence, deployment, support,
 * compatibility, sale type and screenshots. Only releasedBy, the release notes and the summary
 * come back wrapped in Option. Every other getter returns the field as stored, so object fields
 * may be null and primitives default to false or zero when unset.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

import java.util.List;

/**
 * One version of a plugin.
 */
public final class PluginVersion
{
    long buildNumber;
    String version;
    String releasedBy;
    /**
     * Defaults to false, and PluginVersionBuilder has no setter for it, so a built version never
     * reports itself stable.
     */
    boolean stable;
    /**
     * Kept as raw text; unlike ApplicationVersion, this class has no published check and no setter
     * that unwraps an object.
     */
    String status;
    LicenseType license;
    VersionDeployment deployment;
    boolean deployable;
    boolean autoUpdateAllowed;
    String supportType;
    String pluginSystemVersion;
    String releaseNotes;
    String summary;
    List<ApplicationSummary> compatibleApplications;
    List<VersionCompatibility> compatibilities;
    /**
     * When deserialized, MarketplaceType's creator returns null for a name it does not know, so
     * this field and its getter can be null.
     */
    MarketplaceType marketplaceType;
    List<Screenshot> screenshots;

    PluginVersion()
    {
    }

    public long getBuildNumber() { return buildNumber; }

    public String getVersion() { return version; }

    public Option<String> getReleasedBy() { return Option.option(releasedBy); }

    public boolean isStable() { return stable; }

    public String getStatus() { return status; }

    public LicenseType getLicense() { return license; }

    public VersionDeployment getDeployment() { return deployment; }

    public boolean isDeployable() { return deployable; }

    public boolean isAutoUpdateAllowed() { return autoUpdateAllowed; }

    public String getSupportType() { return supportType; }

    public String getPluginSystemVersion() { return pluginSystemVersion; }

    public Option<String> getReleaseNotes() { return Option.option(releaseNotes); }

    public Option<String> getSummary() { return Option.option(summary); }

    public List<ApplicationSummary> getCompatibleApplications() { return compatibleApplications; }

    public List<VersionCompatibility> getCompatibilities() { return compatibilities; }

    public MarketplaceType getMarketplaceType() { return marketplaceType; }

    public List<Screenshot> getScreenshots() { return screenshots; }
}
