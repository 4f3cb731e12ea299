/*
 * Maps the JSON of the products resource with Jackson: _links and _embedded are renamed onto
 * fields, and the products list sits one level down in ProductsEmbedded. ProductsImpl reads both
 * full pages and, with limit 0, just the link templates.
 */
package com.atlassian.marketplace.client.v2.impl.representations;

import com.atlassian.marketplace.client.v2.model.Links;
import com.atlassian.marketplace.client.v2.model.Product;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A page of products and their total count; the links lead to other pages and to single products.
 */
public final class ProductsRepresentation
{
    @JsonProperty("_links")
    private Links links;
    @JsonProperty("_embedded")
    private ProductsEmbedded embedded;
    private int count;

    /**
     * Jackson can create instances through this private no-argument constructor.
     */
    private ProductsRepresentation()
    {
    }

    public ProductsRepresentation(Links links, ProductsEmbedded embedded, int count)
    {
        this.links = links;
        this.embedded = embedded;
        this.count = count;
    }

    public Links getLinks() { return links; }

    /**
     * The list under _embedded.products, which holds only this page's products, unlike the count.
     */
    public List<Product> getProducts() { return embedded.products; }

    public int getCount() { return count; }

    public static final class ProductsEmbedded
    {
        private List<Product> products;

        private ProductsEmbedded()
        {
        }

        public ProductsEmbedded(List<Product> products)
        {
            this.products = products;
        }
    }
}
