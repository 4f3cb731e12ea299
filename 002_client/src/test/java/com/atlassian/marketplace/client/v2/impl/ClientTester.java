/*
 * Wires a DefaultMarketplaceClient to the base tester's mocked HTTP helper and encoding under the
 * "/rest/2.0-beta" API path. It also builds root resources whose "products" link points at a fake
 * path, so tests can mock that path.
 */
package com.atlassian.marketplace.client.v2.impl;

import com.atlassian.marketplace.client.impl.ClientTesterBase;
import com.atlassian.marketplace.client.v2.impl.representations.RootRepresentation;
import com.atlassian.marketplace.client.v2.model.ModelBuilders.LinksBuilder;

import java.net.URI;

import static com.atlassian.marketplace.client.v2.model.ModelBuilders.links;

public class ClientTester extends ClientTesterBase
{
    public static final String FAKE_PRODUCTS_PATH = "/fake/products";
    
    final DefaultMarketplaceClient client;
    
    ClientTester(URI baseUri) throws Exception
    {
        super("/rest/2.0-beta");
        client = new DefaultMarketplaceClient(baseUri,
            httpHelper, encoding);
    }
    
    static RootRepresentation defaultRootResource()
    {
        // Builds a root that holds only the "products" link; each call builds it fresh, so callers
        // cannot change a shared instance.
        return new RootRepresentation(createDefaultRootLinks().build());
    }
    
    static RootRepresentation rootResourceMinusLink(String rel)
    {
        // Used for tests that need a root without one link; for example, rel "products" gives a
        // root with no products link.
        return new RootRepresentation(createDefaultRootLinks().remove(rel).build());
    }
    
    static LinksBuilder createDefaultRootLinks()
    {
        return links().
                put("products", URI.create(FAKE_PRODUCTS_PATH));
    }
}
