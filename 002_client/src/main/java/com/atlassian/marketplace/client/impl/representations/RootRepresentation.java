package com.atlassian.marketplace.client.impl.representations;

import com.atlassian.marketplace.client.model.Links;

/**
 * The API's root resource: links to the other resources.
 */
public final class RootRepresentation
{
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
