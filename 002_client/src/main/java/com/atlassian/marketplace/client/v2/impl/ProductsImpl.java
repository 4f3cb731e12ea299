/*
 * Reads products by following links rather than building paths. Searches put paging and
 * ProductQuery filters on the products URI; single products and versions first fetch the products
 * resource with limit 0 for its URI templates, fill one in and fetch that, so each such lookup
 * costs two requests. Later pages come from PageReference URIs resolved through the shared
 * ApiHelper.
 */
package com.atlassian.marketplace.client.v2.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.Page;
import com.atlassian.marketplace.client.api.PageReference;
import com.atlassian.marketplace.client.impl.ApiHelper;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.marketplace.client.v2.api.ProductQuery;
import com.atlassian.marketplace.client.v2.api.ProductVersionQuery;
import com.atlassian.marketplace.client.v2.impl.representations.ProductsRepresentation;
import com.atlassian.marketplace.client.v2.model.HostingType;
import com.atlassian.marketplace.client.v2.model.PaymentModel;
import com.atlassian.marketplace.client.v2.model.Product;
import com.atlassian.marketplace.client.v2.model.ProductVersion;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;

/**
 * Products and their versions. Single products are found through the URI templates of the products
 * resource.
 */
public final class ProductsImpl
{
    private final ApiHelper api;
    private final URI products;

    ProductsImpl(ApiHelper api, URI products)
    {
        this.api = api;
        this.products = products;
    }

    public Option<Product> getByKey(String productKey, ProductQuery query) throws MpacException
    {
        // Only productKey fills the template; the query's filters, such as withVersion, are added
        // as parameters afterwards.
        URI uri = template("byKey", ImmutableMap.of("productKey", productKey));
        return api.get(params(UriBuilder.fromUri(uri), query).build(), Product.class);
    }

    public Option<ProductVersion> getVersion(String productKey, ProductVersionQuery query) throws MpacException
    {
        String rel = "latestVersion";
        Map<String, String> values = ImmutableMap.of("productKey", productKey);
        // Iterating an Option runs the body once if a value is present and not at all otherwise,
        // so with neither set the latestVersion template is used. Example: buildNumber(100) picks
        // versionByBuild with buildNumber "100".
        for (Integer b : query.getBuildNumber())
        {
            rel = "versionByBuild";
            values = ImmutableMap.of("productKey", productKey, "buildNumber", String.valueOf(b));
        }
        // Checked after the build number, so the name would win if both were set, which the
        // factories rule out.
        for (String name : query.getName())
        {
            rel = "versionByName";
            values = ImmutableMap.of("productKey", productKey, "versionName", name);
        }
        return api.get(template(rel, values), ProductVersion.class);
    }

    public Page<Product> find(ProductQuery query) throws MpacException
    {
        // pageParams adds offset and limit first, then params adds the filters to the same
        // builder.
        UriBuilder uri = params(ApiHelper.pageParams(UriBuilder.fromUri(products), query.getOffset(), query.getLimit()), query);
        return page(uri.build(), query.getOffset(), query.getLimit());
    }

    public Page<Product> getMoreProducts(PageReference ref) throws MpacException
    {
        // The reference's URI is resolved through ApiHelper before fetching; offset and limit come
        // from the reference, not from the URI.
        return page(api.resolve(ref.getUri()), ref.getOffset(), ref.getLimit());
    }

    private Page<Product> page(URI uri, int offset, Option<Integer> limit) throws MpacException
    {
        ProductsRepresentation r = api.getRequired(uri, ProductsRepresentation.class);
        // The response's next and prev links go to ApiHelper.page along with the total count; a
        // missing or templated link arrives as an empty Option.
        return api.page(uri, offset, limit, r.getProducts(), r.getCount(), r.getLinks().get("next"), r.getLinks().get("prev"));
    }

    /**
     * Reads the products resource's templates (without any products) and fills one in.
     */
    private URI template(String rel, Map<String, String> values) throws MpacException
    {
        // limit=0 asks for no products, since only the links of this response are used.
        URI uri = UriBuilder.fromUri(products).queryParam("limit", 0).build();
        // Links.expand URI-encodes each value into its {name} slot and gives an empty Option if
        // the rel is missing or not a template.
        return api.resolve(api.getRequired(uri, ProductsRepresentation.class).getLinks().expand(rel, values), rel);
    }

    private static UriBuilder params(UriBuilder uri, ProductQuery query)
    {
        // Each present filter adds one parameter; for example payment models FREE and
        // PAID_VIA_ATLASSIAN add paymentModel=free and paymentModel=atlassian, in the set's
        // iteration order.
        for (ApplicationKey a : query.getApplication())
        {
            uri.queryParam("application", a.getKey());
        }
        for (Integer b : query.getAppBuildNumber())
        {
            uri.queryParam("applicationBuild", b);
        }
        for (HostingType h : query.getHosting())
        {
            uri.queryParam("hosting", h.getKey());
        }
        for (PaymentModel p : query.getPaymentModels())
        {
            uri.queryParam("paymentModel", p.getKey());
        }
        // Sent only when true; false adds nothing.
        if (query.isWithVersion())
        {
            uri.queryParam("withVersion", true);
        }
        return uri;
    }
}
