package com.atlassian.marketplace.client.model;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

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

    /**
     * The server writes the status as its key and name, {"key": "published", "value": "Published"}.
     */
    @JsonSetter("status")
    void setStatus(JsonNode status)
    {
        this.status = status.isObject() ? status.get("key").asText() : status.asText();
    }

    public Links getLinks() { return links; }

    public long getBuildNumber() { return buildNumber; }

    public String getVersion() { return version; }

    public Date getReleaseDate() { return releaseDate; }

    public boolean isPublished() { return "published".equals(status); }
}
