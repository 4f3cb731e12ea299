package com.atlassian.marketplace.client.model;

import java.util.Date;

/**
 * One version (build) of an application.
 */
public final class ApplicationVersion
{
    Links links;
    long buildNumber;
    String version;
    Date releaseDate;
    String status;

    ApplicationVersion()
    {
    }

    public Links getLinks() { return links; }

    public long getBuildNumber() { return buildNumber; }

    public String getVersion() { return version; }

    public Date getReleaseDate() { return releaseDate; }

    public boolean isPublished() { return "published".equals(status); }
}
