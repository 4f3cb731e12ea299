/*
 * Checks the plugins client against canned HTTP responses held by a ClientTester. Each test
 * registers representations at exact URIs, calls tester.client.plugins(), and asserts on the
 * returned Option or Page or on requests verified through the Mockito-verified httpHelper. setUp
 * serves the API root before every test, because plugins() reads that resource first. Private
 * helpers rebuild the expected URIs from tester.apiUri. Views, banners and recommendations are
 * served in two steps: first the resource carrying the link, then the linked resource. The
 * putVersion tests serve a PUT at build number 1000 and search the sent JSON body for one field.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.BannerQuery;
import com.atlassian.marketplace.client.api.Page;
import com.atlassian.marketplace.client.api.PageReference;
import com.atlassian.marketplace.client.api.PluginDetailQuery;
import com.atlassian.marketplace.client.api.PluginDetailQuery.Version;
import com.atlassian.marketplace.client.api.PluginQuery;
import com.atlassian.marketplace.client.api.PluginQuery.Cost;
import com.atlassian.marketplace.client.api.PluginQuery.TreatPartlyFreeAs;
import com.atlassian.marketplace.client.api.PluginQuery.View;
import com.atlassian.marketplace.client.api.PluginVersionUpdate;
import com.atlassian.marketplace.client.api.PluginVersionUpdate.Deployment;
import com.atlassian.marketplace.client.api.RecommendedPluginsQuery;
import com.atlassian.marketplace.client.impl.representations.ArtifactSubmissionRepresentation;
import com.atlassian.marketplace.client.impl.representations.PluginBannersRepresentation;
import com.atlassian.marketplace.client.impl.representations.PluginRecommendationsRepresentation;
import com.atlassian.marketplace.client.impl.representations.PluginsRepresentation;
import com.atlassian.marketplace.client.model.AddonType;
import com.atlassian.marketplace.client.model.Banner;
import com.atlassian.marketplace.client.model.LicenseIdentifier;
import com.atlassian.marketplace.client.model.MarketplaceType;
import com.atlassian.marketplace.client.model.ModelBuilders.PluginVersionBuilder;
import com.atlassian.marketplace.client.model.Plugin;
import com.atlassian.marketplace.client.model.PluginRecommendation;
import com.atlassian.marketplace.client.model.PluginSummary;
import com.atlassian.marketplace.client.model.SupportStatus;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.TestObjectsBase.BASE_URI;
import static com.atlassian.marketplace.client.TestObjectsBase.EMPTY_LINKS;
import static com.atlassian.marketplace.client.TestObjectsBase.LINKS_WITH_NEXT;
import static com.atlassian.marketplace.client.TestObjectsBase.LINKS_WITH_PREV;
import static com.atlassian.marketplace.client.TestObjectsBase.LINK_NEXT_URI;
import static com.atlassian.marketplace.client.TestObjectsBase.LINK_PREV_URI;
import static com.atlassian.marketplace.client.api.ApplicationKey.JIRA;
import static com.atlassian.marketplace.client.api.PricingQuery.allPricing;
import static com.atlassian.marketplace.client.api.PricingQuery.onDemandPricing;
import static com.atlassian.marketplace.client.api.PricingQuery.pricingForLicenseType;
import static com.atlassian.marketplace.client.impl.ClientTester.defaultRootResource;
import static com.atlassian.marketplace.client.model.ModelBuilders.banner;
import static com.atlassian.marketplace.client.model.ModelBuilders.links;
import static com.atlassian.marketplace.client.model.ModelBuilders.plugin;
import static com.atlassian.marketplace.client.model.ModelBuilders.pluginRecommendation;
import static com.atlassian.marketplace.client.model.ModelBuilders.pluginSummary;
import static com.atlassian.marketplace.client.model.ModelBuilders.pluginVersion;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.verify;

/**
 * Expected URIs use two bases. pluginsApi() carries onDemand=false and onPremise=false.
 * pluginsApiBase() is bare and is used for discovery requests, PUT targets and explicit onDemand
 * tests.
 */
public class PluginsImplTest {
    /**
     * Fixtures come from the ModelBuilders defaults. get() results are compared with sameInstance,
     * so those tests must serve this very PLUGIN object.
     */
    private static final Plugin PLUGIN = plugin().build();
    private static final PluginSummary PLUGIN_SUMMARY = pluginSummary().build();
    private static final Banner BANNER = banner().build();
    private static final PluginRecommendation PLUGIN_RECOMMENDATION = pluginRecommendation().build();
    /**
     * Holds one summary but reports a total of 2. The size and totalSize tests rely on this to
     * tell the page length (1) from the server total (2).
     */
    private static final PluginsRepresentation PLUGINS_REP =
        new PluginsRepresentation(EMPTY_LINKS, ImmutableList.of(PLUGIN_SUMMARY), 2);
    /**
     * Same content with only a next link, so getNext is present and getPrevious is absent.
     */
    private static final PluginsRepresentation PLUGINS_REP_WITH_NEXT =
        new PluginsRepresentation(LINKS_WITH_NEXT, ImmutableList.of(PLUGIN_SUMMARY), 2);
    /**
     * Same content with only a previous link, the mirror image of the next-link fixture.
     */
    private static final PluginsRepresentation PLUGINS_REP_WITH_PREV =
        new PluginsRepresentation(LINKS_WITH_PREV, ImmutableList.of(PLUGIN_SUMMARY), 2);
    /**
     * Banner counterpart of PLUGINS_REP: one banner, total 2, used for the size and totalSize
     * banner checks.
     */
    private static final PluginBannersRepresentation BANNERS_REP =
        new PluginBannersRepresentation(EMPTY_LINKS, ImmutableList.of(BANNER), 2);
    private static final PluginBannersRepresentation BANNERS_REP_WITH_NEXT =
        new PluginBannersRepresentation(LINKS_WITH_NEXT, ImmutableList.of(BANNER), 2);
    private static final PluginBannersRepresentation BANNERS_REP_WITH_PREV =
        new PluginBannersRepresentation(LINKS_WITH_PREV, ImmutableList.of(BANNER), 2);
    /**
     * Served at the recommendations link for a-plugin-key with one recommendation, which the
     * recommendations test expects back unchanged.
     */
    private static final PluginRecommendationsRepresentation RECOMMENDATIONS_REP =
        new PluginRecommendationsRepresentation(EMPTY_LINKS, "a-plugin-key", ImmutableList.of(PLUGIN_RECOMMENDATION));
    /**
     * Returned by the upload POST. It must reappear as the artifactId field of the PUT body and in
     * the artifact URI deleted after a failed PUT.
     */
    private static final long ARTIFACT_ID = 22222L;

    /**
     * Rebuilt in setUp, so served resources and recorded calls never leak between tests.
     */
    ClientTester tester;

    /**
     * Runs before each test. Serving the root is required because plugins() reads it first; the
     * 404 test overrides it.
     */
    @Before
    public void setUp() throws Exception {
        tester = new ClientTester(BASE_URI);
        tester.mockResource(tester.apiBase, defaultRootResource());
    }

    /*
     * Query syntax:
     *
     * Plugins client has a REST root resource.
     * We should request and parse this resource on initialization so we know
     * what URIs to use for all operations thereafter.
     */

    @Test
    public void pluginsAccessorQueriesRootResource() throws Exception {
        // Calling the accessor alone must trigger the root fetch verified next.
        tester.client.plugins();
        verify(tester.httpHelper).get(tester.apiBase);
    }

    @Test(expected=MpacException.class)
    public void pluginsAccessorThrowsExceptionIfRootResourceNotAvailable() throws Exception {
        // Replaces the root served in setUp with a 404, so plugins() must raise MpacException
        // rather than return a client.
        tester.mockResourceError(tester.apiBase, 404);
        tester.client.plugins();
    }

    @Test
    public void pluginsAccessorReturnsNonNullObject() throws Exception {
        assertThat(tester.client.plugins(), not(nullValue()));
    }

    /*
     * Get plugin details
     */

    @Test
    public void getQueriesPluginResource() throws Exception {
        // Detail requests go to the plugin key under pluginsApi(), so they carry the default
        // onDemand and onPremise flags.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").build();

        tester.mockResource(pluginUri, PLUGIN);

        // get returns an Option. contains(sameInstance) passes only when the Option holds exactly
        // the served object.
        assertThat(tester.client.plugins().get(makePluginDetailQuery().build()),
                   contains(sameInstance(PLUGIN)));
    }

    /**
     * Every detail test starts here, and the expected URIs carry no limit-reviews parameter unless
     * a test sets Option.some itself.
     */
    private PluginDetailQuery.Builder makePluginDetailQuery() {
        return PluginDetailQuery.builder("a-plugin-key").limitReviews(Option.none(Integer.class));
    }

    @Test
    public void getQueriesPluginVersionResource() throws Exception {
        // An exact version query selects the path version/1.0, with no suffix.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").path("version").path("1.0").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().version(Option.some(Version.equalTo("1.0"))).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getQueriesPluginUpdateResource() throws Exception {
        // A greaterThan query adds an update segment after the version, giving version/1.0/update.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").path("version").path("1.0").path("update").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().version(Option.some(Version.greaterThan("1.0"))).build()),
                   contains(sameInstance(PLUGIN)));
    }
    
    @Test
    public void getUpdateReturnsNoneForEmptyResponse() throws Exception {
        URI pluginUri = pluginsDetailsApi("a-plugin-key").path("version").path("1.0").path("update").build();

        // An empty body at the update URI must become Option.none, not an error or an empty
        // Plugin.
        tester.mockEmptyResponse(pluginUri);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().version(Option.some(Version.greaterThan("1.0"))).build()),
                   equalTo(Option.none(Plugin.class)));
    }

    @Test
    public void getPassesAppKeyInQueryString() throws Exception {
        // The application key JIRA is expected as the lowercase value jira.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").queryParam("application", "jira").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().application(Option.some(JIRA)).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getPassesAppBuildNumberInQueryString() throws Exception {
        // The build number goes out as buildNumber next to the application parameter; 123L becomes
        // 123.
        URI pluginUri = pluginsDetailsApi("a-plugin-key")
                          .queryParam("application", "jira").queryParam("buildNumber", "123").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery()
                                               .application(Option.some(JIRA)).appBuildNumber(Option.some(123l)).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getPassesIncludePricingInQueryString() throws Exception {
        // allPricing() adds only pricing=true, with no licenseType parameter.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").queryParam("pricing", "true").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().includePricing(Option.some(allPricing())).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getPassesIncludePricingLicenseTypeInQueryString() throws Exception {
        // Pricing for one license type adds licenseType=Commercial after pricing=true.
        URI pluginUri = pluginsDetailsApi("a-plugin-key")
                          .queryParam("pricing", "true").queryParam("licenseType", "Commercial").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().includePricing(Option.some(pricingForLicenseType("Commercial"))).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getPassesEvalLicenseFlagInQueryString() throws Exception {
        // The evaluation flag is expected as eval=true.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").queryParam("eval", "true").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().evaluationLicense(true).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getPassesLimitVersionsInQueryString() throws Exception {
        // limitVersions(2) becomes limit-versions=2.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").queryParam("limit-versions", "2").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().limitVersions(Option.some(2)).build()),
                   contains(sameInstance(PLUGIN)));
    }

    @Test
    public void getPassesLimitReviewsInQueryString() throws Exception {
        // Overrides the none set in makePluginDetailQuery, so limit-reviews=2 appears.
        URI pluginUri = pluginsDetailsApi("a-plugin-key").queryParam("limit-reviews", "2").build();

        tester.mockResource(pluginUri, PLUGIN);

        assertThat(tester.client.plugins().get(makePluginDetailQuery().limitReviews(Option.some(2)).build()),
                   contains(sameInstance(PLUGIN)));
    }

    /*
     * Find plugins
     */

    @Test
    public void defaultFindUsesDefaultPluginsResource() throws Exception {
        // An empty PluginQuery must hit the default plugins URI with just the two false hosting
        // flags.
        setupPluginsResource(pluginsApi());

        assertThat(tester.client.plugins().find(PluginQuery.builder().build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findReturnsPageWithCorrectSize() throws Exception {
        setupPluginsResource(pluginsApi());

        // The page holds the single summary in PLUGINS_REP, so size() is 1 while the total is 2.
        assertThat(tester.client.plugins().find(PluginQuery.builder().build()).size(),
                   equalTo(1));
    }

    @Test
    public void findReturnsPageWithCorrectTotalSize() throws Exception {
        setupPluginsResource(pluginsApi());

        // totalSize comes from the representation's count (2), not from the one item returned.
        assertThat(tester.client.plugins().find(PluginQuery.builder().build()).totalSize(),
                   equalTo(2));
    }

    @Test
    public void findReturnsPageWithReference() throws Exception {
        // The requested limit of 5 appears in the URI and in the page reference.
        UriBuilder uri = pluginsApi().queryParam("limit", 5);

        setupPluginsResource(uri, PLUGINS_REP);

        // The page's own reference records the request URI, offset 0 (none was given) and limit 5.
        assertThat(tester.client.plugins().find(PluginQuery.builder().limit(Option.some(5)).build()).getReference(),
                   equalTo(Option.some(new PageReference(uri.build(), 0, Option.some(5)))));
    }

    @Test
    public void findReturnsPageWithNoNextReferenceIfNoNextLink() throws Exception {
        // With only a previous link present, getNext must be none.
        setupPluginsResource(pluginsApi(), PLUGINS_REP_WITH_PREV);

        assertThat(tester.client.plugins().find(PluginQuery.builder().build()).getNext(),
                   equalTo(Option.<PageReference>none()));
    }

    @Test
    public void findReturnsPageWithNextReferenceIfNextLink() throws Exception {
        // Next page offset is the current offset plus the limit: 0 + 5 = 5, keeping limit 5 and
        // the server's next link URI.
        UriBuilder uri = pluginsApi().queryParam("limit", 5);
        setupPluginsResource(uri, PLUGINS_REP_WITH_NEXT);

        assertThat(tester.client.plugins().find(PluginQuery.builder().limit(Option.some(5)).build()).getNext(),
                   equalTo(Option.some(new PageReference(LINK_NEXT_URI, 5, Option.some(5)))));
    }

    @Test
    public void findReturnsPageWithNextReferenceUsingSizeAsLimitIfLimitOmitted() throws Exception {
        // With no limit in the query, the page size stands in for it. One item gives a next
        // reference at offset 0 + 1 = 1 with limit 1.
        setupPluginsResource(pluginsApi(), PLUGINS_REP_WITH_NEXT);

        assertThat(tester.client.plugins().find(PluginQuery.builder().build()).getNext(),
                   equalTo(Option.some(new PageReference(LINK_NEXT_URI, 1, Option.some(1)))));
    }

    @Test
    public void findReturnsPageWithNoPrevReferenceIfNoPrevLink() throws Exception {
        // With only a next link present, getPrevious must be none.
        setupPluginsResource(pluginsApi(), PLUGINS_REP_WITH_NEXT);

        assertThat(tester.client.plugins().find(PluginQuery.builder().build()).getPrevious(),
                   equalTo(Option.<PageReference>none()));
    }

    @Test
    public void findReturnsPageWithPrevReferenceIfPrevLink() throws Exception {
        // Previous page offset is the current offset minus the limit: 8 - 5 = 3, with limit 5
        // kept.
        UriBuilder uri = pluginsApi().queryParam("offset", 8).queryParam("limit", 5);
        setupPluginsResource(uri, PLUGINS_REP_WITH_PREV);

        assertThat(tester.client.plugins().find(PluginQuery.builder().offset(8).limit(Option.some(5)).build()).getPrevious(),
                   equalTo(Option.some(new PageReference(LINK_PREV_URI, 3, Option.some(5)))));
    }

    @Test
    public void getMorePluginsUsesCorrectUriForNextPage() throws Exception {
        setupPluginsResource(pluginsApi(), PLUGINS_REP_WITH_NEXT);

        // The next link is relative. The client must resolve it against the server host, so the
        // absolute form is what gets served and verified.
        URI absoluteNextUri = URI.create("http://fake.marketplace" + LINK_NEXT_URI.toString());
        tester.mockResource(absoluteNextUri, PLUGINS_REP);

        Page<PluginSummary> page1 = tester.client.plugins().find(PluginQuery.builder().build());
        // getMorePlugins takes the reference from page 1 and must request its URI rather than
        // rebuild the query.
        tester.client.plugins().getMorePlugins(page1.getNext().get());

        verify(tester.httpHelper).get(absoluteNextUri);
    }

    @Test
    public void getMorePluginsUsesCorrectUriForPrevPage() throws Exception {
        // Mirrors the next-page test for the previous link.
        setupPluginsResource(pluginsApi(), PLUGINS_REP_WITH_PREV);

        URI absolutePrevUri = URI.create("http://fake.marketplace" + LINK_PREV_URI.toString());
        tester.mockResource(absolutePrevUri, PLUGINS_REP);

        Page<PluginSummary> page1 = tester.client.plugins().find(PluginQuery.builder().build());
        // Following the previous reference must request the absolute previous URI verified below.
        tester.client.plugins().getMorePlugins(page1.getPrevious().get());

        verify(tester.httpHelper).get(absolutePrevUri);
    }

    @Test
    public void findByAtlassianUsesLinkedResource() throws Exception {
        // Each view test delegates to verifyPluginViewQuery, so all views share one check: the
        // link is discovered first, then the linked resource is fetched.
        verifyPluginViewQuery(View.BY_ATLASSIAN);
    }

    @Test
    public void findHighestRatedUsesLinkedResource() throws Exception {
        verifyPluginViewQuery(View.HIGHEST_RATED);
    }

    @Test
    public void findFeaturedUsesLinkedResource() throws Exception {
        verifyPluginViewQuery(View.FEATURED);
    }

    @Test
    public void findPopularUsesLinkedResource() throws Exception {
        verifyPluginViewQuery(View.POPULAR);
    }

    @Test
    public void findRecentUsesLinkedResource() throws Exception {
        verifyPluginViewQuery(View.RECENTLY_UPDATED);
    }

    @Test
    public void findTopGrossingUsesLinkedResource() throws Exception {
        verifyPluginViewQuery(View.TOP_GROSSING);
    }

    @Test
    public void findTrendingUsesLinkedResource() throws Exception {
        verifyPluginViewQuery(View.TRENDING);
    }

    /**
     * Serves the discovery resource and the view's linked resource, then checks the summary comes
     * back from the latter.
     */
    private void verifyPluginViewQuery(View view) throws Exception {
        setupLinkedPluginsResource(view);

        assertThat(tester.client.plugins().find(PluginQuery.builder().view(Option.some(view)).build()),
                   contains(PLUGIN_SUMMARY));

        // The discovery request uses the bare plugins URI with limit=0. It asks for no items and
        // is read only for its links.
        verify(tester.httpHelper).get(pluginsApiBase().queryParam("limit", 0).build());
    }

    @Test
    public void findPassesOffsetInQueryString() throws Exception {
        // The offset is passed through as offset=5 alongside the default flags.
        setupPluginsResource(pluginsApi().queryParam("offset", "5"), PLUGINS_REP);

        assertThat(tester.client.plugins().find(PluginQuery.builder().offset(5).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesLimitInQueryString() throws Exception {
        // An explicit limit of 10 goes out as limit=10.
        setupPluginsResource(pluginsApi().queryParam("limit", "10"), PLUGINS_REP);

        assertThat(tester.client.plugins().find(PluginQuery.builder().limit(Option.some(10)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesAppKeyInQueryString() throws Exception {
        // The application filter uses the same jira value as the detail query.
        setupPluginsResource(pluginsApi().queryParam("application", "jira"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().application(Option.some(JIRA)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesAppBuildNumberInQueryString() throws Exception {
        // As in get, buildNumber accompanies the application parameter.
        setupPluginsResource(pluginsApi().queryParam("application", "jira").queryParam("buildNumber", "123"));

        assertThat(tester.client.plugins().find(PluginQuery.builder()
                                                .application(Option.some(JIRA)).appBuildNumber(Option.some(123l)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesOneCategoryInQueryString() throws Exception {
        // One category gives one category parameter with value foo.
        setupPluginsResource(pluginsApi().queryParam("category", "foo"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().category("foo").build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesMultipleCategoriesInQueryString() throws Exception {
        // Two category calls add two values, foo and bar, under the same category parameter.
        setupPluginsResource(pluginsApi().queryParam("category", "foo", "bar"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().category("foo").category("bar").build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesCostInQueryStringForFreePlugins() throws Exception {
        // Cost.FREE maps to cost=free.
        setupPluginsResource(pluginsApi().queryParam("cost", "free"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().cost(Option.some(Cost.FREE)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesCostInQueryStringForPaidPlugins() throws Exception {
        // Cost.ALL_PAID maps to cost=paid.
        setupPluginsResource(pluginsApi().queryParam("cost", "paid"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().cost(Option.some(Cost.ALL_PAID)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesCostInQueryStringForPaidViaAtlassianPlugins() throws Exception {
        // Cost.PAID_VIA_ATLASSIAN maps to the value marketplace, not paid.
        setupPluginsResource(pluginsApi().queryParam("cost", "marketplace"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().cost(Option.some(Cost.PAID_VIA_ATLASSIAN)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesTreatPartlyFreeAsFreeInQueryString() throws Exception {
        // TreatPartlyFreeAs.FREE maps to treatPartlyFreeAs=free.
        setupPluginsResource(pluginsApi().queryParam("treatPartlyFreeAs", "free"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().treatPartlyFreeAs(Option.some(TreatPartlyFreeAs.FREE)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesTreatPartlyFreeAsPaidInQueryString() throws Exception {
        // TreatPartlyFreeAs.PAID maps to treatPartlyFreeAs=paid.
        setupPluginsResource(pluginsApi().queryParam("treatPartlyFreeAs", "paid"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().treatPartlyFreeAs(Option.some(TreatPartlyFreeAs.PAID)).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesOnDemandAndOnPremiseInQueryString() throws Exception {
        // Built from the bare base because the test sets the flags itself: onDemand=true,
        // onPremise=false.
        setupPluginsResource(pluginsApiBase().queryParam("onDemand", "true").queryParam("onPremise", "false"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().onDemand(true).onPremise(false).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesIncludePricingInQueryString() throws Exception {
        // Same pricing parameter as in the detail query.
        setupPluginsResource(pluginsApi().queryParam("pricing", "true"));

        assertThat(tester.client.plugins().find(PluginQuery.builder().includePricing(Option.some(allPricing())).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesIncludePricingLicenseTypeInQueryString() throws Exception {
        // licenseType=Commercial follows pricing=true, as in the detail query.
        setupPluginsResource(pluginsApi()
                               .queryParam("pricing", "true").queryParam("licenseType", "Commercial"));

        assertThat(tester.client.plugins().find(PluginQuery.builder()
                                                  .includePricing(Option.some(pricingForLicenseType("Commercial"))).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findPassesIncludeOnDemandAnnualPricingInQueryString() throws Exception {
        // onDemandPricing(true) adds pricing=true and annual=true after the hosting flags the
        // query sets.
        setupPluginsResource(pluginsApiBase()
                               .queryParam("onDemand", "true").queryParam("onPremise", "false")
                               .queryParam("pricing", "true").queryParam("annual", "true"));

        assertThat(tester.client.plugins().find(PluginQuery.builder()
                                                  .onDemand(true).onPremise(false)
                                                  .includePricing(Option.some(onDemandPricing(true))).build()),
                   contains(PLUGIN_SUMMARY));
    }

    @Test
    public void findByKindAddsQueryParamsToAppropriateResource() throws Exception {
        // The discovery response carries a popular link and no items. It exists only to supply
        // that link's path.
        PluginsRepresentation rep = new PluginsRepresentation(links().put("popular", URI.create("/rest/1.0/plugins/popular")).build(),
                                                              ImmutableList.<PluginSummary>of(), 0);
        // The discovery request keeps only limit=0. The query's offset must not be attached to it.
        tester.mockResource(pluginsApiBase().queryParam("limit", 0).build(), rep);
        // The offset from the query must land on the linked popular resource, together with the
        // default hosting flags.
        setupPluginsResource(pluginsApi().path("popular").queryParam("offset", "5"), PLUGINS_REP);

        assertThat(tester.client.plugins().find(PluginQuery.builder().view(Option.some(View.POPULAR)).offset(5).build()),
                   contains(PLUGIN_SUMMARY));
    }

    /*
     * Find banners
     */

    @Test
    public void findBannersUsesBannersResource() throws Exception {
        // The banners helper also serves the plugins discovery resource whose banners link leads
        // here.
        setupBannersResource(bannersApi(), BANNERS_REP);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().build()),
                contains(BANNER));
    }

    @Test
    public void findBannersReturnsPageWithCorrectSize() throws Exception {
        setupBannersResource(bannersApi(), BANNERS_REP);

        // One banner in the page, total 2 from BANNERS_REP, mirroring the plugin size tests.
        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().build()).size(),
                equalTo(1));
    }

    @Test
    public void findBannersReturnsPageWithCorrectTotalSize() throws Exception {
        setupBannersResource(bannersApi(), BANNERS_REP);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().build()).totalSize(),
                equalTo(2));
    }

    @Test
    public void findBannersReturnsPageWithNoNextReferenceIfNoNextLink() throws Exception {
        // With only a previous link present, getNext must be none.
        setupBannersResource(bannersApi(), BANNERS_REP_WITH_PREV);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().build()).getNext(),
                equalTo(Option.<PageReference>none()));
    }

    @Test
    public void findBannersReturnsPageWithNextReferenceIfNextLink() throws Exception {
        // With no limit given, the next reference uses the page size. One banner gives offset 1
        // and limit 1.
        setupBannersResource(bannersApi(), BANNERS_REP_WITH_NEXT);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().build()).getNext(),
                equalTo(Option.some(new PageReference(LINK_NEXT_URI, 1, Option.some(1)))));
    }

    @Test
    public void findBannersReturnsPageWithNoPrevReferenceIfNoPrevLink() throws Exception {
        // With only a next link present, getPrevious must be none.
        setupBannersResource(bannersApi(), BANNERS_REP_WITH_NEXT);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().build()).getPrevious(),
                equalTo(Option.<PageReference>none()));
    }

    @Test
    public void findBannersReturnsPageWithPrevReferenceIfPrevLink() throws Exception {
        // Offset 8 with limit 5 yields a previous reference at 8 - 5 = 3.
        UriBuilder uri = bannersApi().queryParam("offset", 8).queryParam("limit", 5);
        setupBannersResource(uri, BANNERS_REP_WITH_PREV);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().offset(8).limit(Option.some(5)).build()).getPrevious(),
                equalTo(Option.some(new PageReference(LINK_PREV_URI, 3, Option.some(5)))));
    }

    @Test
    public void getMoreBannersUsesCorrectUriForNextPage() throws Exception {
        setupBannersResource(bannersApi(), BANNERS_REP_WITH_NEXT);

        // As with plugins, the relative next link must be resolved against the server host before
        // it is fetched.
        URI absoluteNextUri = URI.create("http://fake.marketplace" + LINK_NEXT_URI.toString());
        tester.mockResource(absoluteNextUri, BANNERS_REP);

        Page<Banner> page1 = tester.client.plugins().findBanners(BannerQuery.builder().build());
        // getMoreBanners must request the reference URI directly.
        tester.client.plugins().getMoreBanners(page1.getNext().get());

        verify(tester.httpHelper).get(absoluteNextUri);
    }

    @Test
    public void getMoreBannersUsesCorrectUriForPrevPage() throws Exception {
        setupBannersResource(bannersApi(), BANNERS_REP_WITH_PREV);

        // Mirrors the next-page banner test for the previous link.
        URI absolutePrevUri = URI.create("http://fake.marketplace" + LINK_PREV_URI.toString());
        tester.mockResource(absolutePrevUri, BANNERS_REP);

        Page<Banner> page1 = tester.client.plugins().findBanners(BannerQuery.builder().build());
        // Following the previous reference must fetch the absolute previous URI verified below.
        tester.client.plugins().getMoreBanners(page1.getPrevious().get());

        verify(tester.httpHelper).get(absolutePrevUri);
    }

    @Test
    public void findBannersPassesOffsetInQueryString() throws Exception {
        // Query parameters are applied to the banners URI, not to the discovery request.
        setupBannersResource(bannersApi().queryParam("offset", "5"), BANNERS_REP);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().offset(5).build()),
                contains(BANNER));
    }

    @Test
    public void findBannersPassesLimitInQueryString() throws Exception {
        // limit=10 goes on the banners URI.
        setupBannersResource(bannersApi().queryParam("limit", "10"), BANNERS_REP);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().limit(Option.some(10)).build()),
                contains(BANNER));
    }

    @Test
    public void findBannersPassesAppKeyInQueryString() throws Exception {
        // The application filter is applied to banner queries the same way as to plugin queries.
        setupBannersResource(bannersApi().queryParam("application", "jira"), BANNERS_REP);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder().application(Option.some(JIRA)).build()),
                contains(BANNER));
    }

    @Test
    public void findBannersPassesAppBuildNumberInQueryString() throws Exception {
        // buildNumber follows the application parameter on the banners URI.
        setupBannersResource(bannersApi().queryParam("application", "jira").queryParam("buildNumber", "123"),
                                BANNERS_REP);

        assertThat(tester.client.plugins().findBanners(BannerQuery.builder()
                .application(Option.some(JIRA)).appBuildNumber(Option.some(123l)).build()),
                        contains(BANNER));
    }

    @Test
    public void findRecommendationsForPluginWithParams() throws Exception {
        // The recommendations URI is reached through a link in the plugin's details, so the helper
        // serves both.
        setupPluginRecommendationsResource(
                recommendationsApi("a-plugin-key").queryParam("application", "jira").queryParam("buildNumber", "123"),
                RECOMMENDATIONS_REP);

        // application and build number belong on the linked recommendations URI, not on the
        // details lookup.
        assertThat(tester.client.plugins().getPluginRecommendations(
                RecommendedPluginsQuery.builder("a-plugin-key").application(Option.some(JIRA)).appBuildNumber(Option.some(123L)).build()),
                contains(PLUGIN_RECOMMENDATION));
    }

    /*
     * Plugin version creation and updating
     */

    @Test
    public void putVersionPassesAddonType() throws Exception {
        // Each put test builds an update, sends it and checks the PUT body for one JSON pair. Here
        // PLUGINS_3 must serialize as the string three.
        testPutVersion(buildVersionUpdate().addonType(AddonType.PLUGINS_3), "pluginSystemVersion", "\"three\"");
    }
    
    @Test
    public void putVersionPassesCompatibility() throws Exception {
        // Compatibility is sent as an array of objects with application name, min and max, in
        // exactly this textual form.
        testPutVersion(buildVersionUpdate().compatibility(ApplicationKey.JIRA, "5.0", "5.1"),
                "compatibilities", "[{\"applicationName\":\"JIRA\",\"max\":\"5.1\",\"min\":\"5.0\"}]");
    }

    @Test
    public void putVersionPassesDeployableTrueForExistingDeployableArtifact() throws Exception {
        // With no deployment set, deployable comes from the existing version passed to the update.
        testPutVersion(buildVersionUpdate(pluginVersion().deployable(true)), "deployable", "true");
    }
    
    @Test
    public void putVersionPassesDeployableFalseForExistingNonDeployableArtifact() throws Exception {
        // A non-deployable existing version gives false when nothing overrides it.
        testPutVersion(buildVersionUpdate(pluginVersion().deployable(false)), "deployable", "false");
    }

    @Test
    public void putVersionPassesDeployableFalseForNonDeployableUri() throws Exception {
        // An explicit non-deployable URI deployment sends false.
        testPutVersion(buildVersionUpdate().deployment(Deployment.nonDeployable(URI.create("foo"))),
                "deployable", "false");
    }

    @Test
    public void putVersionPassesDeployableTrueForDeployableUri() throws Exception {
        // A URI deployment marked deployable sends true.
        testPutVersion(buildVersionUpdate().deployment(Deployment.deployableFromUri(URI.create("foo"))),
                "deployable", "true");
    }
    
    @Test
    public void putVersionPassesDeployableTrueForFileArtifact() throws Exception {
        // A file deployment needs the upload POST served first, or the update cannot obtain an
        // artifact id.
        File f = getDummyArtifact();
        setupUpload(f);
        testPutVersion(buildVersionUpdate().deployment(Deployment.deployableFromFile(f)),
                "deployable", "true");
    }
    
    @Test
    public void putVersionPassesBinaryUriForNonDeployableUri() throws Exception {
        // The deployment URI is sent as the binary entry of the links object.
        testPutVersion(buildVersionUpdate().deployment(Deployment.nonDeployable(URI.create("foo"))),
                "links", "{\"binary\":\"foo\"}");
    }

    @Test
    public void putVersionPassesBinaryUriForDeployableUri() throws Exception {
        // Deployable or not, a URI deployment puts its URI under links.binary.
        testPutVersion(buildVersionUpdate().deployment(Deployment.deployableFromUri(URI.create("foo"))),
                "links", "{\"binary\":\"foo\"}");
    }

    @Test
    public void putVersionPassesLicense() throws Exception {
        // LicenseIdentifier.ASL serializes as the string asl.
        testPutVersion(buildVersionUpdate().license(LicenseIdentifier.ASL), "license", "\"asl\"");
    }
    
    @Test
    public void putVersionPassesLinks() throws Exception {
        // Extra links are written as name-to-URI pairs inside links.
        testPutVersion(buildVersionUpdate().addLink("foo", URI.create("bar")), "links", "{\"foo\":\"bar\"}");
    }
    
    @Test
    public void putVersionPassesMarketplaceType() throws Exception {
        // MarketplaceType.FREE serializes with the capitalized value Free.
        testPutVersion(buildVersionUpdate().marketplaceType(MarketplaceType.FREE),
                "marketplaceType", "\"Free\"");
    }
    
    @Test
    public void putVersionPassesReleaseDate() throws Exception {
        // Expected as a quoted day-only string with no time part.
        Date releaseDate = new Date(249782400000l);
        testPutVersion(buildVersionUpdate().releaseDate(releaseDate), "releaseDate", "\"1977-12-01\"");
    }
    
    @Test
    public void putVersionPassesStable() throws Exception {
        // stable is sent as a bare JSON boolean.
        testPutVersion(buildVersionUpdate().stable(true), "stable", "true");
    }
    
    @Test
    public void putVersionPassesStatusPrivate() throws Exception {
        // published(false) maps to the status string Private.
        testPutVersion(buildVersionUpdate().published(false), "status", "\"Private\"");
    }
    
    @Test
    public void putVersionPassesStatusPublic() throws Exception {
        // published(true) maps to the status string Public.
        testPutVersion(buildVersionUpdate().published(true), "status", "\"Public\"");
    }
    
    @Test
    public void putVersionPassesSupportType() throws Exception {
        // SupportStatus.VENDOR_SUPPORTED maps to the string vendor.
        testPutVersion(buildVersionUpdate().supportStatus(SupportStatus.VENDOR_SUPPORTED),
                "supportType", "\"vendor\"");
    }
    
    @Test
    public void putVersionPassesVersionString() throws Exception {
        // The version string comes from the version builder, not from the update builder.
        testPutVersion(buildVersionUpdate(pluginVersion().version("1.2.3")), "version", "\"1.2.3\"");
    }
    
    @Test
    public void putVersionPassesYoutubeId() throws Exception {
        // youtubeId is sent only when given as Option.some; here it is the quoted string 123.
        testPutVersion(buildVersionUpdate().youtubeId(Option.some("123")), "youtubeId", "\"123\"");
    }
    
    @Test
    public void putVersionUploadsFileArtifact() throws Exception {
        // Serves the upload POST so putVersion can send the file before the PUT.
        File f = getDummyArtifact();
        setupUpload(f);
        testPutVersion(buildVersionUpdate().deployment(Deployment.deployableFromFile(f)), "deployable", "true");
        // The upload must go to the file-specific upload URI with the file's byte length. The two
        // trailing string arguments are not checked.
        verify(tester.httpHelper).post(eq(uploadUri(f)), any(InputStream.class), eq(f.length()), anyString(), anyString());
    }
    
    @Test
    public void putVersionPassesArtifactIdReturnedFromUpload() throws Exception {
        // The id returned by the upload must be sent as a bare number in artifactId.
        File f = getDummyArtifact();
        setupUpload(f);
        testPutVersion(buildVersionUpdate().deployment(Deployment.deployableFromFile(f)),
            "artifactId", String.valueOf(ARTIFACT_ID));
    }
    
    @Test
    public void putVersionDeletesUploadedArtifactIfPutFailed() throws Exception {
        File f = getDummyArtifact();
        setupUpload(f);
        // Same PUT target that testPutVersion uses, but answered with 400 so the update fails
        // after the upload succeeds.
        URI uri = pluginsDetailsApiBase("a-plugin-key")
            .path("build-number").path("1000").build();
        tester.mockPutResource(uri, 400);
        
        // The uploaded artifact lives under uploads/artifact/<id>, using the id served by
        // setupUpload.
        URI artifactUri = uploadsApi().path("artifact").path(String.valueOf(ARTIFACT_ID)).build();

        PluginVersionUpdate pu = buildVersionUpdate().deployment(Deployment.deployableFromFile(f)).build();
        // fail runs only if putVersion returns normally, so a swallowed PUT error fails the test.
        try {
            tester.client.plugins().putVersion(pu);
            fail("expected exception from failed put request");
        } catch (MpacException e) {
            // expected - we want the artifact uploaded but the request to fail
        }
        
        // After the failed PUT the client must delete the artifact it just uploaded.
        verify(tester.httpHelper).delete(artifactUri);
    }

    /**
     * Uses a default plugin version, so only the update builder calls in each test change the
     * body.
     */
    private PluginVersionUpdate.Builder buildVersionUpdate() {
        return buildVersionUpdate(pluginVersion());
    }
    
    /**
     * The key a-plugin-key and build number 1000 fix the PUT target
     * plugins/a-plugin-key/build-number/1000 that testPutVersion serves.
     */
    private PluginVersionUpdate.Builder buildVersionUpdate(PluginVersionBuilder version) {
        Plugin plugin = plugin().pluginKey("a-plugin-key").build();
        return PluginVersionUpdate.updateVersion(plugin, version.buildNumber(1000L).build());
    }

    private File getDummyArtifact() throws Exception {
        // Loads the dummyArtifact test resource; ClassLoader.getResource returns null when it is
        // absent, so toURI would then throw.
        return new File(getClass().getClassLoader().getResource("dummyArtifact").toURI());
    }
    
    /**
     * Answers the PUT with a default plugin so putVersion succeeds.
     */
    private void testPutVersion(PluginVersionUpdate.Builder builder, String field, String value) throws Exception {
        URI uri = pluginsDetailsApiBase("a-plugin-key").path("build-number").path("1000").build();
        tester.mockPutResourceResponse(uri, plugin().build());
        
        tester.client.plugins().putVersion(builder.build());
        // A substring check on the body sent with PUT. It expects "field": followed directly by
        // the value with no whitespace, and ignores all other fields.
        assertThat(tester.getReceivedData(uri, "PUT"), containsString("\"" + field + "\":" + value));
    }
    
    /*
     * Construct requests for use in tests
     */

    private UriBuilder pluginsApi() {
        // Default expected plugins URI. The client sends onDemand=false and onPremise=false when a
        // query leaves both unset.
        return pluginsApiBase().queryParam("onDemand", "false").queryParam("onPremise", "false");
    }

    /**
     * Bare plugins URI, used where the flags are absent or set explicitly by the test.
     */
    private UriBuilder pluginsApiBase() {
        return tester.apiUri("plugins");
    }

    /**
     * Banner queries go to my-banners under the flagged plugins URI.
     */
    private UriBuilder bannersApi() {
        return pluginsApi().path("my-banners");
    }

    /**
     * Bare banners path, used only to form the link served in the discovery resource.
     */
    private UriBuilder bannersApiBase() {
        return pluginsApiBase().path("my-banners");
    }

    /**
     * Detail requests carry the default hosting flags.
     */
    private UriBuilder pluginsDetailsApi(String pluginKey) {
        return pluginsApi().path(pluginKey);
    }
    
    /**
     * Bare detail path, used for the PUT target, which has no query parameters.
     */
    private UriBuilder pluginsDetailsApiBase(String pluginKey) {
        return pluginsApiBase().path(pluginKey);
    }

    /**
     * Recommendations sit under the plugin key, below the flagged plugins URI.
     */
    private UriBuilder recommendationsApi(String pluginKey) {
        return pluginsApi().path(pluginKey).path("bayesian-recommendations");
    }
    
    /**
     * Root of the upload endpoints used for artifact POST and DELETE.
     */
    private UriBuilder uploadsApi() {
        return tester.apiUri("uploads");
    }

    /*
     * Examine and control the state of the mock HTTP client
     */

    private void setupPluginsResource(UriBuilder pluginsUri) throws Exception {
        // Serves the default PLUGINS_REP when a test only needs some result at a URI.
        setupPluginsResource(pluginsUri, PLUGINS_REP);
    }

    private void setupPluginsResource(UriBuilder pluginsUri, PluginsRepresentation rep) throws Exception {
        tester.mockResource(pluginsUri.build(), rep);
    }

    /**
     * The linked path is prefixed with my-. For a view key k the link is /rest/1.0/plugins/my-k,
     * so a client that built the path from the key alone would miss it.
     */
    private void setupLinkedPluginsResource(View view) throws Exception {
        String mungedKey = "my-" + view.getKey();
        PluginsRepresentation rep =
            new PluginsRepresentation(links().put(view.getKey(), URI.create("/rest/1.0/plugins/" + mungedKey)).build(),
                                      ImmutableList.<PluginSummary>of(),
                                      0);
        // Discovery response at limit=0 with no items, read only for the view's link.
        tester.mockResource(pluginsApiBase().queryParam("limit", 0).build(), rep);
        // The linked path gets the default flags, since the view query sets none.
        setupPluginsResource(pluginsApi().path(mungedKey));
    }

    private void setupBannersResource(UriBuilder bannersUri, PluginBannersRepresentation rep) throws Exception {
        // The banners link is made relative with ClientTester.relativeApiPath, as the server would
        // send it, so the client must resolve it against the API base.
        PluginsRepresentation pluginsRep =
            new PluginsRepresentation(links().put("banners",
                    URI.create(ClientTester.relativeApiPath(bannersApiBase().build()))).build(),
                        ImmutableList.<PluginSummary>of(),
                    0);
        // Same discovery request as the view tests: bare plugins URI with limit=0.
        tester.mockResource(pluginsApiBase().queryParam("limit", 0).build(), pluginsRep);
        tester.mockResource(bannersUri.build(), rep);
    }

    private void setupPluginRecommendationsResource(UriBuilder recommendationsApi, PluginRecommendationsRepresentation rep)
    throws Exception {
        // The link to recommendations is carried in the plugin's own links under
        // bayesian-recommendations.
        Plugin plugin = plugin()
            .addLink("bayesian-recommendations", recommendationsApi("a-plugin-key").build())
            .build();
        
        // The details lookup asks for zero versions and zero of the other limited list, since only
        // the links are needed.
        tester.mockResource(pluginsDetailsApi("a-plugin-key").queryParam("limit-versions", "0").queryParam("limit-reviews", "0").build(), plugin);
        // The query's parameters are expected on the linked URI itself.
        tester.mockResource(recommendationsApi.build(), rep);
    }
    
    private void setupUpload(File f) throws Exception {
        // Any upload of this file is answered with ARTIFACT_ID, which later appears in the PUT
        // body or the delete URI.
        tester.mockPostResourceResponse(uploadUri(f),
            new ArtifactSubmissionRepresentation(
                new ArtifactSubmissionRepresentation.FileInfo(ARTIFACT_ID)));
    }
    
    /**
     * The file name goes into the file query parameter, so each artifact gets its own upload URI.
     */
    private URI uploadUri(File f) {
        return uploadsApi().path("artifact").queryParam("file", f.getName()).build();
    }
}
