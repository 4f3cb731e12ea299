package com.atlassian.marketplace.client.v2.impl;

import com.atlassian.marketplace.client.HttpConfiguration;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.Page;
import com.atlassian.marketplace.client.impl.CommonsHttpHelper;
import com.atlassian.marketplace.client.impl.JsonEntityEncoding;
import com.atlassian.marketplace.client.v2.api.ProductQuery;
import com.atlassian.marketplace.client.v2.api.ProductVersionQuery;
import com.atlassian.marketplace.client.v2.model.Product;
import com.atlassian.upm.api.util.Option;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import net.liftweb.json.JsonParser;
import org.junit.Test;
import stubs.v2.RestV2;

import static com.atlassian.upm.api.util.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

/**
 * The v2 client against the stand-in of the version 2 API (stubs.v2.RestV2), started in-process.
 */
public class StandInProductsTest
{
    private static final String PRODUCTS = ("["
        + "{'key': 'a', 'name': 'A', 'versions': [{'name': '1.0', 'buildNumber': 100, 'compatibilities': [{'application': 'jira'}]},"
        + " {'name': '2.0', 'buildNumber': 200, 'compatibilities': [{'application': 'jira'}]}]},"
        + "{'key': 'b', 'name': 'B', 'versions': [{'name': '1.0', 'buildNumber': 1, 'compatibilities': [{'application': 'confluence'}]}]},"
        + "{'key': 'c', 'name': 'C', 'versions': [{'name': '1.0', 'buildNumber': 1, 'compatibilities': [{'application': 'jira'}]}]}]")
        .replace('\'', '"');

    @Test
    public void productsVersionsAndPagesComeFromWhatTheStandInHolds() throws Exception
    {
        HttpServer server = new RestV2(JsonParser.parse(PRODUCTS)).start(0);
        try
        {
            URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            ProductsImpl products = new DefaultMarketplaceClient(base,
                new CommonsHttpHelper(HttpConfiguration.builder().build(), base), new JsonEntityEncoding()).products();
            assertThat(products.getByKey("a", ProductQuery.any()).get().getName(), equalTo("A"));
            assertThat(products.getByKey("x", ProductQuery.any()), equalTo(Option.<Product>none()));
            assertThat(products.getVersion("a", ProductVersionQuery.latest()).get().getName(), equalTo("2.0"));
            assertThat(products.getVersion("a", ProductVersionQuery.buildNumber(100)).get().getName(), equalTo("1.0"));
            Page<Product> page = products.find(ProductQuery.builder().application(some(ApplicationKey.JIRA)).limit(some(1)).build());
            assertThat(page.totalSize(), equalTo(2));
            assertThat(products.getMoreProducts(page.getNext().get()).iterator().next().getKey(), equalTo("c"));
        }
        finally
        {
            server.stop(0);
        }
    }
}
