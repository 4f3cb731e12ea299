/*
 * Names one application and the lowest and highest versions of it that a plugin version supports,
 * each given as a version string with its build number.
 */
package com.atlassian.marketplace.client.model;

/**
 * The range of an application's versions that a plugin version works with.
 */
public final class VersionCompatibility
{
    String applicationName;
    VersionAndBuildNumber min;
    VersionAndBuildNumber max;

    VersionCompatibility()
    {
    }

    public String getApplicationName() { return applicationName; }

    public VersionAndBuildNumber getMin() { return min; }

    public VersionAndBuildNumber getMax() { return max; }

    /**
     * Pairs a display version with its numeric build number. The class keeps min and max as given,
     * without comparing them.
     */
    public static final class VersionAndBuildNumber
    {
        String version;
        long buildNumber;

        VersionAndBuildNumber()
        {
        }

        public String getVersion() { return version; }

        public long getBuildNumber() { return buildNumber; }
    }
}
