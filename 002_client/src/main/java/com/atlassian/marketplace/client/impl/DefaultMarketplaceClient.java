/*
 * The entry point to version 1 of the REST API. It creates one ApiHelper rooted at rest/1.0/ under
 * the base URI and shares it with every resource client. Each accessor reads the root resource to
 * find its resource's link, so every call costs one request.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.impl.representations.RootRepresentation;
import com.atlassian.marketplace.client.model.Links;

import java.net.URI;

/**
 * The client of the server's REST API version 1 (under rest/1.0/). Each resource client is made from
 * a fresh read of the root resource.
 */
public class DefaultMarketplaceClient
{
    private final ApiHelper api;

    public DefaultMarketplaceClient(URI baseUri, HttpHelper httpHelper, EntityEncoding encoding)
    {
        api = new ApiHelper(baseUri, "rest/1.0/", httpHelper, encoding);
    }

    /**
     * Reachability means the root resource could be read and decoded. Only MpacException counts as
     * unreachable; other runtime exceptions still propagate.
     */
    public boolean isReachable()
    {
        try
        {
            root();
            return true;
        }
        catch (MpacException e)
        {
            return false;
        }
    }

    public PluginsImpl plugins() throws MpacException
    {
        // api.resolve is given the root's plugins link and the name "plugins". PluginsImpl later
        // builds its URIs from the result.
        return new PluginsImpl(api, api.resolve(root().get("plugins"), "plugins"));
    }

    public CategoriesImpl categories() throws MpacException
    {
        return new CategoriesImpl(api, api.resolve(root().get("categories"), "categories"));
    }

    public ApplicationsImpl applications() throws MpacException
    {
        return new ApplicationsImpl(api, api.resolve(root().get("applications"), "applications"));
    }

    private Links root() throws MpacException
    {
        return api.getRequired(api.apiBase, RootRepresentation.class).getLinks();
    }
}
