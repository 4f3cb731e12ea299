/*
 * Holds the decoded list of all applications, plus the resource's links, which are read but have
 * no getter.
 */
package com.atlassian.marketplace.client.impl.representations;

import com.atlassian.marketplace.client.model.ApplicationSummary;
import com.atlassian.marketplace.client.model.Links;

import java.util.List;

/**
 * All applications.
 */
public final class ApplicationsRepresentation
{
    private Links links;
    private List<ApplicationSummary> applications;

    /**
     * The private no-argument constructor lets the decoder create an instance and fill the fields
     * directly.
     */
    private ApplicationsRepresentation()
    {
    }

    public ApplicationsRepresentation(Links links, List<ApplicationSummary> applications)
    {
        this.links = links;
        this.applications = applications;
    }

    public List<ApplicationSummary> getApplications() { return applications; }
}
