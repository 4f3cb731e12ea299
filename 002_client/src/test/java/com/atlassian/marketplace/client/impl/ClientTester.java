/*
 * Binds a real DefaultMarketplaceClient to the mocked HTTP helper and encoding from
 * ClientTesterBase, and supplies root resources whose links point at the plugins, categories and
 * applications resources.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.impl.representations.RootRepresentation;
import com.atlassian.marketplace.client.model.ModelBuilders;

import java.net.URI;

public class ClientTester extends ClientTesterBase
{
    final DefaultMarketplaceClient client;
    
    ClientTester(URI baseUri) throws Exception
    {
        super("/rest/1.0");
        client = new DefaultMarketplaceClient(baseUri, httpHelper, encoding);
    }
    
    static RootRepresentation defaultRootResource()
    {
        return new RootRepresentation(createDefaultRootLinks().build());
    }
    
    /**
     * Lets a test drop one link, such as categories, to check how the client behaves when the root
     * lacks it.
     */
    static RootRepresentation rootResourceMinusLink(String rel)
    {
        return new RootRepresentation(createDefaultRootLinks().remove(rel).build());
    }
    
    static ModelBuilders.LinksBuilder createDefaultRootLinks()
    {
        return ModelBuilders.links()
        .put("plugins", URI.create("/rest/1.0/plugins"))
        .put("categories", URI.create("/rest/1.0/categories"))
        .put("applications", URI.create("/rest/1.0/applications"));
    }  
}
