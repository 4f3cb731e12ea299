/*
 * Tests the products part of the v2 client against mocked HTTP. setUp mocks the API root, whose
 * "products" link leads to a fake products path. Each test mocks the product, version or list URI
 * it expects the client to fetch, then checks the parsed result or verifies which URI was
 * requested. Key and version lookups expand URI templates carried by the products resource, which
 * the client first fetches with limit=0. List tests check how query fields become query
 * parameters, and how next and previous page references are computed from offset, limit and page
 * size.
 */
package com.atlassian.marketplace.client.v2.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.Page;
import com.atlassian.marketplace.client.api.PageReference;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.marketplace.client.v2.api.ProductQuery;
import com.atlassian.marketplace.client.v2.api.ProductVersionQuery;
import com.atlassian.marketplace.client.v2.impl.representations.ProductsRepresentation;
import com.atlassian.marketplace.client.v2.model.HostingType;
import com.atlassian.marketplace.client.v2.model.Links;
import com.atlassian.marketplace.client.v2.model.PaymentModel;
import com.atlassian.marketplace.client.v2.model.Product;
import com.atlassian.marketplace.client.v2.model.ProductVersion;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.TestObjectsBase.BASE_URI;
import static com.atlassian.marketplace.client.v2.TestObjects.LINKS_WITH_NEXT;
import static com.atlassian.marketplace.client.v2.TestObjects.LINKS_WITH_PREV;
import static com.atlassian.marketplace.client.v2.TestObjects.LINK_NEXT_URI;
import static com.atlassian.marketplace.client.v2.TestObjects.LINK_PREV_URI;
import static com.atlassian.marketplace.client.v2.impl.ClientTester.FAKE_PRODUCTS_PATH;
import static com.atlassian.marketplace.client.v2.model.ModelBuilders.links;
import static com.atlassian.marketplace.client.v2.model.ModelBuilders.product;
import static com.atlassian.marketplace.client.v2.model.ModelBuilders.productVersion;
import static com.atlassian.upm.api.util.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.verify;

public class ProductsImplTest
{
    /**
     * Relative prefix shared by the templates below and the URI helpers at the end, so expected
     * URIs match template expansion; for example, key "x" gives "/fake/products/by/key/x".
     */
    private static final String FAKE_PRODUCT_BY_KEY_PATH = ClientTester.FAKE_PRODUCTS_PATH + "/by/key/";
    
    /**
     * Default-built model objects; tests only compare them for equality with what the client
     * returns, so their contents do not matter.
     */
    private static final Product PRODUCT_REP = product().build();
    private static final ProductVersion PRODUCT_VER_REP = productVersion().build();
    
    /**
     * Templates the client has to expand. {productKey}, {buildNumber} and {versionName} are filled
     * from the lookup arguments; for example, latestVersion for "x" becomes
     * "/fake/products/by/key/x/latest".
     */
    private static final Links PRODUCTS_LINKS = links().
            putTemplate("byKey", FAKE_PRODUCT_BY_KEY_PATH + "{productKey}").
            putTemplate("latestVersion", FAKE_PRODUCT_BY_KEY_PATH + "{productKey}/latest").
            putTemplate("versionByBuild", FAKE_PRODUCT_BY_KEY_PATH + "{productKey}/build/{buildNumber}").
            putTemplate("versionByName", FAKE_PRODUCT_BY_KEY_PATH + "{productKey}/name/{versionName}").
            build();

    /**
     * One embedded product but a total count of 2, so the size and totalSize tests can tell the
     * two apart. It also carries PRODUCTS_LINKS, so the limit=0 fetch hands the client the
     * templates.
     */
    private static final ProductsRepresentation PRODUCTS_REP = new ProductsRepresentation(PRODUCTS_LINKS,
            new ProductsRepresentation.ProductsEmbedded(ImmutableList.of(PRODUCT_REP)),
            2);

    /**
     * The same one-product page, but with the shared next link, used for the next-page reference
     * tests.
     */
    private static final ProductsRepresentation PRODUCTS_REP_WITH_NEXT = new ProductsRepresentation(LINKS_WITH_NEXT,
            new ProductsRepresentation.ProductsEmbedded(ImmutableList.of(PRODUCT_REP)),
            2);

    /**
     * The same one-product page with only the shared prev link, used for the previous-page tests
     * and the no-next case.
     */
    private static final ProductsRepresentation PRODUCTS_REP_WITH_PREV = new ProductsRepresentation(LINKS_WITH_PREV,
            new ProductsRepresentation.ProductsEmbedded(ImmutableList.of(PRODUCT_REP)),
            2);
    
    /**
     * Rebuilt in setUp before each test, so mocks and recorded calls do not carry over between
     * tests.
     */
    ClientTester tester;
    
    @Before
    public void setUp() throws Exception
    {
        tester = new ClientTester(BASE_URI);
        // Every client call starts by reading the API root, so it is mocked before anything else;
        // the not-found test overrides this mock.
        tester.mockResource(tester.apiBase, ClientTester.defaultRootResource());
    }

    @Test
    public void productsAccessorQueriesRootResource() throws Exception
    {
        tester.client.products();
        // Calling products() alone must already fetch the root resource.
        verify(tester.httpHelper).get(tester.apiBase);
    }

    @Test(expected = MpacException.class)
    public void productsAccessorThrowsExceptionIfRootResourceNotAvailable() throws Exception
    {
        // Replaces the root mock from setUp with a 404, which products() has to surface as
        // MpacException.
        tester.mockResourceError(tester.apiBase, 404);
        
        tester.client.products();
    }

    @Test
    public void productsAccessorReturnsNonNullObject() throws Exception
    {
        assertThat(tester.client.products(), not(nullValue()));
    }

    @Test
    public void getByKeyUsesProductsResource() throws Exception
    {
        setupProductByKeyResource(productByKeyUri("x"));
        
        tester.client.products().getByKey("x", ProductQuery.any());
        // Even a key lookup first fetches the products resource with limit=0 added. The expected
        // URI is absolute on the fake host, although the products link itself is only a path.
        verify(tester.httpHelper).get(URI.create("http://fake.marketplace" + FAKE_PRODUCTS_PATH + "?limit=0"));
    }
    
    @Test
    public void getByKeyUsesProductByKeyResource() throws Exception
    {
        setupProductByKeyResource(productByKeyUri("x"));
        
        // contains requires an iterable holding exactly the mocked product, so getByKey returns
        // its result as such a container.
        assertThat(tester.client.products().getByKey("x", ProductQuery.any()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void getByKeyPassesAppKeyInQueryString() throws Exception
    {
        // With only the application set, the expected URI carries application=jira and nothing
        // else, so any extra parameter would stop it matching the mocked URI.
        setupProductByKeyResource(productByKeyUri("x").queryParam("application", "jira"));
        
        assertThat(tester.client.products().
                getByKey("x", ProductQuery.builder().application(some(ApplicationKey.JIRA)).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void getByKeyPassesAppBuildNumberInQueryString() throws Exception
    {
        // The build number is sent as applicationBuild, after application=jira in the expected
        // URI.
        setupProductByKeyResource(productByKeyUri("x").queryParam("application", "jira").queryParam("applicationBuild", "123"));
        
        assertThat(tester.client.products().
                getByKey("x", ProductQuery.builder().application(some(ApplicationKey.JIRA)).appBuildNumber(some(123)).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void getByKeyPassesVersionFlagInQueryString() throws Exception
    {
        // The boolean flag appears in the query as the string "true".
        setupProductByKeyResource(productByKeyUri("x").queryParam("withVersion", "true"));
        
        assertThat(tester.client.products().
                getByKey("x", ProductQuery.builder().withVersion(true).build()),
                contains(PRODUCT_REP));
    }

    @Test
    public void getVersionUsesProductsResource() throws Exception
    {
        setupProductVersionResource(latestVersionUri("x"));
        
        // Version lookups, like key lookups, begin with the limit=0 products request.
        tester.client.products().getVersion("x", ProductVersionQuery.latest());
        verify(tester.httpHelper).get(URI.create("http://fake.marketplace" + FAKE_PRODUCTS_PATH + "?limit=0"));
    }
    
    @Test
    public void getLatestVersionUsesLatestVersionResource() throws Exception
    {
        setupProductVersionResource(latestVersionUri("x"));
        
        // latest() selects the latestVersion template, giving "/fake/products/by/key/x/latest".
        assertThat(tester.client.products().getVersion("x", ProductVersionQuery.latest()),
                contains(PRODUCT_VER_REP));
    }
    
    @Test
    public void getVersionByBuildUsesVersionByBuildResource() throws Exception
    {
        setupProductVersionResource(versionByBuildUri("x", 100));
        
        // buildNumber(100) fills {buildNumber}, giving "/fake/products/by/key/x/build/100".
        assertThat(tester.client.products().getVersion("x", ProductVersionQuery.buildNumber(100)),
                contains(PRODUCT_VER_REP));
    }
    
    @Test
    public void getVersionByNameUsesVersionByNameResource() throws Exception
    {
        setupProductVersionResource(versionByNameUri("x", "1.0"));
        
        // name("1.0") fills {versionName}, giving "/fake/products/by/key/x/name/1.0".
        assertThat(tester.client.products().getVersion("x", ProductVersionQuery.name("1.0")),
                contains(PRODUCT_VER_REP));
    }
    
    @Test
    public void findUsesProductsResource() throws Exception
    {
        setupProductsResource(productsApi());
        
        // A query with nothing set must hit the bare products URI, with no query string at all.
        assertThat(tester.client.products().find(ProductQuery.builder().build()),
                contains(PRODUCT_REP));
    }

    @Test
    public void findReturnsPageWithCorrectSize() throws Exception
    {
        setupProductsResource(productsApi());
        
        // size counts the embedded items, so it is 1 here even though the representation's count
        // says 2.
        assertThat(tester.client.products().find(ProductQuery.builder().build()).size(),
                equalTo(1));
    }
    
    @Test
    public void findReturnsPageWithCorrectTotalSize() throws Exception
    {
        setupProductsResource(productsApi());
        
        // totalSize comes from the representation's count of 2, not from the one embedded item.
        assertThat(tester.client.products().find(ProductQuery.builder().build()).totalSize(),
                equalTo(2));
    }
    
    @Test
    public void findReturnsPageWithReference() throws Exception
    {
        // The reference echoes the request: the URI actually fetched, offset 0 (the default) and
        // limit 5.
        UriBuilder uri = productsApi().queryParam("limit", 5);
        setupProductsResource(uri, PRODUCTS_REP);
        
        assertThat(tester.client.products().find(ProductQuery.builder().limit(some(5)).build()).getReference(),
                equalTo(some(new PageReference(uri.build(), 0, some(5)))));
    }

    @Test
    public void findReturnsPageWithNoNextReferenceIfNoNextLink() throws Exception
    {
        // The response has only a prev link, so getNext must be none.
        setupProductsResource(productsApi(), PRODUCTS_REP_WITH_PREV);
        
        assertThat(tester.client.products().find(ProductQuery.builder().build()).getNext(),
                equalTo(Option.<PageReference> none()));
    }
    
    @Test
    public void findReturnsPageWithNextReferenceIfNextLink() throws Exception
    {
        UriBuilder uri = productsApi().queryParam("limit", 5);
        // The expected next reference has the next link's URI, offset 0 + 5 = 5, and the same
        // limit of 5.
        setupProductsResource(uri, PRODUCTS_REP_WITH_NEXT);
        
        assertThat(tester.client.products().find(ProductQuery.builder().limit(some(5)).build()).getNext(),
                equalTo(some(new PageReference(LINK_NEXT_URI, 5, some(5)))));
    }
    
    @Test
    public void findReturnsPageWithNextReferenceUsingSizeAsLimitIfLimitOmitted() throws Exception
    {
        // With no limit in the query, the page size stands in for it: one product gives next
        // offset 0 + 1 = 1 and limit 1.
        setupProductsResource(productsApi(), PRODUCTS_REP_WITH_NEXT);
        
        assertThat(tester.client.products().find(ProductQuery.builder().build()).getNext(),
                equalTo(some(new PageReference(LINK_NEXT_URI, 1, some(1)))));
    }
    
    @Test
    public void findReturnsPageWithNoPrevReferenceIfNoPrevLink() throws Exception
    {
        // The response has only a next link, so getPrevious must be none.
        setupProductsResource(productsApi(), PRODUCTS_REP_WITH_NEXT);
        
        assertThat(tester.client.products().find(ProductQuery.builder().build()).getPrevious(),
                equalTo(Option.<PageReference> none()));
    }
    
    @Test
    public void findReturnsPageWithPrevReferenceIfPrevLink() throws Exception
    {
        // The query is at offset 8 with limit 5, so the previous page starts at 8 - 5 = 3 and
        // keeps limit 5; the expected URI lists offset before limit.
        UriBuilder uri = productsApi().queryParam("offset", 8).queryParam("limit", 5);
        setupProductsResource(uri, PRODUCTS_REP_WITH_PREV);
        
        assertThat(tester.client.products().find(ProductQuery.builder().offset(8).limit(some(5)).build()).getPrevious(),
                equalTo(some(new PageReference(LINK_PREV_URI, 3, some(5)))));
    }
    
    @Test
    public void getMoreProductsUsesCorrectUriForNextPage() throws Exception
    {
        setupProductsResource(productsApi(), PRODUCTS_REP_WITH_NEXT);
        // The next link is a relative path, so the test expects the client to fetch it on the fake
        // host.
        URI absoluteNextUri = URI.create("http://fake.marketplace" + LINK_NEXT_URI.toString());
        // This mock lets the follow-up request return a page; without it there is no response for
        // the next URI.
        tester.mockResource(absoluteNextUri, PRODUCTS_REP);
        
        Page<Product> page1 = tester.client.products().find(ProductQuery.builder().build());
        // The reference from page 1 is fed back in; get() succeeds here because the response
        // carried a next link.
        tester.client.products().getMoreProducts(page1.getNext().get());

        // Checks that following the reference fetched the absolute form of the next link.
        verify(tester.httpHelper).get(absoluteNextUri);
    }
    
    @Test
    public void getMoreProductsUsesCorrectUriForPrevPage() throws Exception
    {
        setupProductsResource(productsApi(), PRODUCTS_REP_WITH_PREV);
        URI absolutePrevUri = URI.create("http://fake.marketplace" + LINK_PREV_URI.toString());
        tester.mockResource(absolutePrevUri, PRODUCTS_REP);
        
        Page<Product> page1 = tester.client.products().find(ProductQuery.builder().build());
        // Same as the next-page test, but it follows the previous reference built from the prev
        // link.
        tester.client.products().getMoreProducts(page1.getPrevious().get());

        verify(tester.httpHelper).get(absolutePrevUri);
    }
    
    @Test
    public void findPassesOffsetInQueryString() throws Exception
    {
        // The offset is sent under its own name, as the string "5".
        setupProductsResource(productsApi().queryParam("offset", "5"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().offset(5).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void findPassesLimitInQueryString() throws Exception
    {
        // A limit of some(10) is sent as limit=10; none sends no limit parameter, as the default
        // find test shows.
        setupProductsResource(productsApi().queryParam("limit", "10"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().limit(some(10)).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void findPassesAppKeyInQueryString() throws Exception
    {
        // The application key is sent in lower case, as application=jira.
        setupProductsResource(productsApi().queryParam("application", "jira"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().application(some(ApplicationKey.JIRA)).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void findPassesAppBuildNumberInQueryString() throws Exception
    {
        setupProductsResource(productsApi().queryParam("application", "jira").queryParam("applicationBuild", "123"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().application(some(ApplicationKey.JIRA)).appBuildNumber(some(123)).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void findPassesPaymentModelInQueryString() throws Exception
    {
        // A one-element payment model set becomes paymentModel=free, the lower-case form of FREE.
        setupProductsResource(productsApi().queryParam("paymentModel", "free"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().paymentModels(ImmutableSet.of(PaymentModel.FREE)).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void findPassesVersionFlagInQueryString() throws Exception
    {
        setupProductsResource(productsApi().queryParam("withVersion", "true"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().withVersion(true).build()),
                contains(PRODUCT_REP));
    }
    
    @Test
    public void findPassesHostingInQueryString() throws Exception
    {
        // HostingType.CLOUD is sent in lower case, as hosting=cloud.
        setupProductsResource(productsApi().queryParam("hosting", "cloud"));
        
        assertThat(tester.client.products()
                .find(ProductQuery.builder().hosting(some(HostingType.CLOUD)).build()),
                contains(PRODUCT_REP));
    }
    
    /**
     * Absolute products URI with no query; each test appends the parameters it expects the client
     * to send.
     */
    private UriBuilder productsApi()
    {
        return UriBuilder.fromUri("http://fake.marketplace" + FAKE_PRODUCTS_PATH);
    }
    
    /**
     * The URI the client fetches before key and version lookups; its limit of 0 matches the
     * expected URI in the "uses products resource" tests.
     */
    private UriBuilder productsApiZeroLengthQuery()
    {
        return UriBuilder.fromUri("http://fake.marketplace" + FAKE_PRODUCTS_PATH).
                queryParam("limit", 0);
    }
    
    /**
     * This and the next three helpers rebuild the PRODUCTS_LINKS templates with the placeholders
     * filled in by hand, so each must stay in step with its template.
     */
    private UriBuilder productByKeyUri(String key)
    {
        return UriBuilder.fromUri("http://fake.marketplace" + FAKE_PRODUCT_BY_KEY_PATH + key);
    }
    
    private UriBuilder latestVersionUri(String key)
    {
        return UriBuilder.fromUri("http://fake.marketplace" + FAKE_PRODUCT_BY_KEY_PATH + key + "/latest");
    }
    
    private UriBuilder versionByBuildUri(String key, int build)
    {
        return UriBuilder.fromUri("http://fake.marketplace" + FAKE_PRODUCT_BY_KEY_PATH + key + "/build/" + build);
    }
    
    private UriBuilder versionByNameUri(String key, String name)
    {
        return UriBuilder.fromUri("http://fake.marketplace" + FAKE_PRODUCT_BY_KEY_PATH + key + "/name/" + name);
    }
    
    private void setupProductsResource(UriBuilder productsUri) throws Exception
    {
        setupProductsResource(productsUri, PRODUCTS_REP);
    }
    
    /**
     * Registers rep as the mocked response body for the built URI.
     */
    private void setupProductsResource(UriBuilder productsUri, ProductsRepresentation rep) throws Exception
    {
        tester.mockResource(productsUri.build(), rep);
    }
    
    private void setupProductByKeyResource(UriBuilder uri) throws Exception
    {
        // During initialization of the Products object, we always request the products resource
        // with limit=0, so that we can verify its existence without loading all the products
        // into memory.  Obviously, though, this requires us to mock that URL as well.
        setupProductsResource(productsApiZeroLengthQuery());
        // The limit=0 response is PRODUCTS_REP, which carries PRODUCTS_LINKS, so the client finds
        // the byKey template that leads here.
        tester.mockResource(uri.build(), PRODUCT_REP);        
    }
    
    private void setupProductVersionResource(UriBuilder uri) throws Exception
    {
        // During initialization of the Products object, we always request the products resource
        // with limit=0, so that we can verify its existence without loading all the products
        // into memory.  Obviously, though, this requires us to mock that URL as well.
        setupProductsResource(productsApiZeroLengthQuery());
        // As with key lookups, the limit=0 mock supplies the version templates; the version body
        // is then served at the expanded URI.
        tester.mockResource(uri.build(), PRODUCT_VER_REP);        
    }
}
