/*
 * Wraps one ApiHelper rooted at the version 2 base and starts all navigation from the links of the
 * root resource.
 */
package com.atlassian.marketplace.client.v2.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.impl.ApiHelper;
import com.atlassian.marketplace.client.impl.EntityEncoding;
import com.atlassian.marketplace.client.impl.HttpHelper;
import com.atlassian.marketplace.client.v2.impl.representations.RootRepresentation;

import java.net.URI;

/**
 * The client of the server's REST API version 2 (under rest/2.0-beta/).
 */
public class DefaultMarketplaceClient
{
    private final ApiHelper api;

    public DefaultMarketplaceClient(URI baseUri, HttpHelper httpHelper, EntityEncoding encoding)
    {
        api = new ApiHelper(baseUri, "rest/2.0-beta/", httpHelper, encoding);
    }

    public ProductsImpl products() throws MpacException
    {
        // Every call fetches the root resource again, so the products URI always follows the link
        // the server gives at that moment.
        RootRepresentation root = api.getRequired(api.apiBase, RootRepresentation.class);
        return new ProductsImpl(api, api.resolve(root.getLinks().get("products"), "products"));
    }
}
