package com.atlassian.marketplace.client.v2.impl.representations;

import com.atlassian.marketplace.client.v2.model.Links;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The version 2 API's root resource: links to the other resources.
 */
public final class RootRepresentation
{
    @JsonProperty("_links")
    private Links links;

    private RootRepresentation()
    {
    }

    public RootRepresentation(Links links)
    {
        this.links = links;
    }

    public Links getLinks() { return links; }
}
