/*
 * Reads and writes application records and their versions over the server's REST API. It builds
 * every URI under the applications resource URI it is given, then hands each request to the shared
 * ApiHelper. Reads come back as Option, or as a list of summaries for the full listing. A version
 * is addressed as applications/<key>/<buildNumber>, both when it is read and when it is written.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationDetailQuery;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.impl.representations.ApplicationsRepresentation;
import com.atlassian.marketplace.client.model.Application;
import com.atlassian.marketplace.client.model.ApplicationSummary;
import com.atlassian.marketplace.client.model.ApplicationVersion;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Applications and their versions.
 */
public final class ApplicationsImpl
{
    private final ApiHelper api;
    private final URI applications;

    ApplicationsImpl(ApiHelper api, URI applications)
    {
        this.api = api;
        this.applications = applications;
    }

    public Option<Application> get(ApplicationDetailQuery query) throws MpacException
    {
        // The application key becomes a path segment; query parameters are then added from the
        // options the query holds.
        UriBuilder uri = UriBuilder.fromUri(applications).path(query.getApplication().getKey());
        for (ApplicationDetailQuery.BuildNumber b : query.getBuildNumber())
        {
            // The build-number option picks the parameter name. For example, build number 100 with
            // isGreaterThan true adds build-number-after=100, and with isGreaterThan false it adds
            // build-number=100.
            uri.queryParam(b.isGreaterThan() ? "build-number-after" : "build-number", b.getValue());
        }
        for (Integer n : query.getLimitVersions())
        {
            uri.queryParam("limit-versions", n);
        }
        // api.get returns an Option, so the caller decides what to do when no application comes
        // back.
        return api.get(uri.build(), Application.class);
    }

    public Iterable<ApplicationSummary> findAll() throws MpacException
    {
        // Only the applications list is taken from the decoded representation; its links are read
        // but dropped.
        return api.getRequired(applications, ApplicationsRepresentation.class).getApplications();
    }

    public Option<ApplicationVersion> getVersion(ApplicationKey application, long buildNumber) throws MpacException
    {
        return api.get(versionUri(application, buildNumber), ApplicationVersion.class);
    }

    /**
     * Creates or replaces the version with this build number.
     */
    public void putVersion(ApplicationKey application, ApplicationVersion version) throws MpacException
    {
        // The body is a plain map rather than the model object. Only these four fields are sent.
        // The boolean published flag is turned into the status strings "published" or
        // "unpublished". If the body is written by JsonEntityEncoding, map keys come out sorted
        // and null values such as an absent release date are left out.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("buildNumber", version.getBuildNumber());
        body.put("version", version.getVersion());
        body.put("releaseDate", version.getReleaseDate());
        body.put("status", version.isPublished() ? "published" : "unpublished");
        // The target URI takes its build number from the version itself, so the body's buildNumber
        // and the path always match.
        api.put(versionUri(application, version.getBuildNumber()), body);
    }

    /**
     * getVersion and putVersion share this builder so they address the same resource. For example,
     * key k and build 1234 give <applications>/k/1234.
     */
    private URI versionUri(ApplicationKey application, long buildNumber)
    {
        return UriBuilder.fromUri(applications).path(application.getKey()).path(String.valueOf(buildNumber)).build();
    }
}
