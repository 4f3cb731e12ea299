/*
 * Checks that JsonEntityEncoding turns JSON fixture files into the client's model objects. Each
 * test calls decode, which loads "<name>.json" from the classpath and hands the stream to the
 * encoding along with the target class. The test then asserts on the result with one allOf
 * matcher. That matcher is built from accessor and iterableAccessor functions, which pick a getter
 * by its name as a string, plus private factory methods that build the expected value for each
 * nested type. Several factories are shared by more than one test, so the fixture files must agree
 * on shared values such as the plugin key, the vendor and the icons.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.impl.representations.PluginCategoriesByAppRepresentation;
import com.atlassian.marketplace.client.impl.representations.RootRepresentation;
import com.atlassian.marketplace.client.model.ActiveInstalls;
import com.atlassian.marketplace.client.model.Application;
import com.atlassian.marketplace.client.model.ApplicationSummary;
import com.atlassian.marketplace.client.model.ApplicationVersion;
import com.atlassian.marketplace.client.model.Banner;
import com.atlassian.marketplace.client.model.Icons;
import com.atlassian.marketplace.client.model.Image;
import com.atlassian.marketplace.client.model.LicenseType;
import com.atlassian.marketplace.client.model.Links;
import com.atlassian.marketplace.client.model.MarketplaceType;
import com.atlassian.marketplace.client.model.Modification;
import com.atlassian.marketplace.client.model.Plugin;
import com.atlassian.marketplace.client.model.PluginCategory;
import com.atlassian.marketplace.client.model.PluginMedia;
import com.atlassian.marketplace.client.model.PluginPermission;
import com.atlassian.marketplace.client.model.PluginSummary;
import com.atlassian.marketplace.client.model.PluginVersion;
import com.atlassian.marketplace.client.model.Pricing;
import com.atlassian.marketplace.client.model.PricingItem;
import com.atlassian.marketplace.client.model.Review;
import com.atlassian.marketplace.client.model.ReviewResponse;
import com.atlassian.marketplace.client.model.ReviewSummary;
import com.atlassian.marketplace.client.model.Reviews;
import com.atlassian.marketplace.client.model.Screenshot;
import com.atlassian.marketplace.client.model.UserSummary;
import com.atlassian.marketplace.client.model.Vendor;
import com.atlassian.marketplace.client.model.VersionCompatibility;
import com.atlassian.marketplace.client.model.VersionCompatibility.VersionAndBuildNumber;
import com.atlassian.marketplace.client.model.VersionDeployment;
import com.atlassian.test.NamedFunction;
import com.atlassian.upm.api.util.Option;
import com.google.common.base.Function;

import java.net.URI;
import java.util.Date;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.TestObjectsBase.utcDate;
import static com.atlassian.test.NamedFunction.namedFunction;
import static com.atlassian.test.ReflectionFunctions.accessor;
import static com.atlassian.test.ReflectionFunctions.iterableAccessor;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.notNullValue;

public class JsonEntityEncodingTest
{
    /**
     * Encoder under test, created before every test so no decoding state is carried from one test
     * to the next.
     */
    private JsonEntityEncoding encoding;

    @Before
    public void setUp()
    {
        // JUnit runs this before each test method, so every test starts with a fresh instance.
        encoding = new JsonEntityEncoding();
    }

    /**
     * The test passes only if decode throws InvalidResponseError; a successful decode or any other
     * exception type fails it.
     */
    @Test(expected=MpacException.InvalidResponseError.class)
    public void malformedJsonThrowsException() throws Exception
    {
        // The target type only needs to be a valid class; the expected failure must come from
        // parsing the content of "malformed.json".
        decode("malformed", RootRepresentation.class);
    }

    @Test
    public void canDecodeRootResourceLinksMap() throws Exception
    {
        // Reads v1/rootLinks.json. Expected hrefs are compared as URI objects built from the given
        // strings, so relative paths such as /rest/1.0/plugins must appear exactly like that in
        // the file.
        RootRepresentation r = decode("v1/rootLinks", RootRepresentation.class);
        // allOf checks only the listed relations, so extra links in the fixture do not make this
        // fail.
        assertThat(r.getLinks(), allOf(
            hasLink("plugins", "/rest/1.0/plugins"),
            hasLink("applications", "/rest/1.0/applications")
        ));
    }
    /**
     * Covers scalar fields, a list of category names, a typed link and nested application
     * versions.
     */
    @Test
    public void canDecodeApplication() throws Exception
    {
        Application a = decode("v1/application", Application.class);
        // Hamcrest contains requires exactly the listed items in the same order. The fixture must
        // therefore hold exactly two versions: version 1 published and version 2 unpublished, in
        // that order.
        assertThat(a, allOf(
            accessor(Application.class, String.class, "getName").is("MyApp"),
            accessor(Application.class, ApplicationKey.class, "getKey").is(ApplicationKey.valueOf("myapp")),
            accessor(Application.class, int.class, "getOrder").is(10),
            accessor(Application.class, int.class, "getPluginCount").is(100),
            iterableAccessor(Application.class, String.class, "getCategories").is(contains("Category1", "Category2")),
            links(Application.class).is(hasLinkForType("alternate", "text/html", "/plugins/app/myapp")),
            iterableAccessor(Application.class, ApplicationVersion.class, "getVersions").is(contains(
                testAppVersion(1, true),
                testAppVersion(2, false)))
        ));
    }
    
    /**
     * Exercises lookup of a link both by relation alone and by relation plus media type.
     */
    @Test
    public void canDecodeLink() throws Exception
    {
        Links links = decode("v1/links", Links.class);
        // rel1 carries two hrefs. An untyped lookup is expected to give uri1, the same as the
        // application/json lookup, while text/html gives uri2. For rel2, the untyped and the
        // application/json lookups must both give uri3.
        assertThat(links, allOf(
            hasLink("rel1", "uri1"),
            hasLinkForType("rel1", "application/json", "uri1"),
            hasLinkForType("rel1", "text/html", "uri2"),
            hasLink("rel2", "uri3"),
            hasLinkForType("rel2", "application/json", "uri3")
        ));
    }
    
    /**
     * Full plugin document; it reuses the shared factories for nested vendor, review, category,
     * version, media, application and pricing values.
     */
    @Test
    public void canDecodePlugin() throws Exception
    {
        Plugin p = decode("v1/plugin", Plugin.class);
        // Optional fields are read through iterableAccessor and checked either with contains,
        // which requires exactly one value, or against Option.some. getLastModified uses
        // contains(notNullValue), so it must hold exactly one non-null Modification; its contents
        // are not checked. Versions must appear as build 999 "0.9.9" and then build 1000 "1.0.0".
        assertThat(p, allOf(
            accessor(Plugin.class, Date.class, "getCreationDate").is(utcDate(2012, 4, 1, 1, 2, 3)),
            accessor(Plugin.class, String.class, "getName").is("Test Plugin"),
            accessor(Plugin.class, String.class, "getPluginKey").is("plugin.key"),
            iterableAccessor(Plugin.class, Vendor.class, "getVendor").is(contains(
                testVendor())),
            iterableAccessor(Plugin.class, String.class, "getSummary").is(contains(
                "a summary")),
            iterableAccessor(Plugin.class, String.class, "getDescription").is(
                Option.some("<p>a description</p>")),
            accessor(Plugin.class, ReviewSummary.class, "getReviewSummary").is(
                testReviewTally()),
            accessor(Plugin.class, Reviews.class, "getReviews").is(
                testReviews(testReview(1), testReview(2))),
            iterableAccessor(Plugin.class, PluginCategory.class, "getCategories").is(contains(
                testCategory(1), testCategory(2))),
            accessor(Plugin.class, ActiveInstalls.class, "getActiveInstalls").is(testActiveInstalls()),
            iterableAccessor(Plugin.class, Modification.class, "getLastModified").is(contains(
                notNullValue(Modification.class))),
            accessor(Plugin.class, int.class, "getVersionCount").is(2),
            iterableAccessor(Plugin.class, PluginVersion.class, "getVersions").is(contains(
                testVersionSummary(999, "0.9.9"),
                testVersionSummary(1000, "1.0.0")
            )),
            accessor(Plugin.class, PluginMedia.class, "getMedia").is(testMedia()),
            iterableAccessor(Plugin.class, ApplicationSummary.class, "getCompatibleApplications").is(contains(
                testApplication(1, "Confluence"),
                testApplication(2, "JIRA")
            )),
            iterableAccessor(Plugin.class, Pricing.class, "getPricing").is(contains(
                testPricing()))
        ));
    }
    
    /**
     * Decodes straight into an internal representation class rather than a public model type.
     */
    @Test
    public void canDecodePluginCategoriesByApp() throws Exception
    {
        PluginCategoriesByAppRepresentation pc =
            decode("v1/categoriesByApp", PluginCategoriesByAppRepresentation.class);
        // The name "JIRA" and the key "jira" are separate fields here, so both must be present in
        // the fixture.
        assertThat(pc, allOf(
            accessor(PluginCategoriesByAppRepresentation.class, String.class, "getName").is("JIRA"),
            accessor(PluginCategoriesByAppRepresentation.class, String.class, "getKey").is("jira"),
            iterableAccessor(PluginCategoriesByAppRepresentation.class, PluginCategory.class, "getCategories").is(contains(
                testCategory(1),
                testCategory(2)))
        ));
    }
    
    /**
     * Summary form of a plugin: a single version in place of a list, icons in place of full media,
     * and a last-released date.
     */
    @Test
    public void canDecodePluginSummary() throws Exception
    {
        PluginSummary p = decode("v1/pluginSummary", PluginSummary.class);
        // Unlike the full plugin test, getLastModified here is only required to be non-null as a
        // whole, so an empty optional would also pass. The single version must match build 1000
        // "1.0.0", which is the same factory used for the second entry of the full plugin's
        // version list.
        assertThat(p, allOf(
            accessor(PluginSummary.class, String.class, "getName").is("Test Plugin"),
            accessor(PluginSummary.class, String.class, "getPluginKey").is("plugin.key"),
            iterableAccessor(PluginSummary.class, Vendor.class, "getVendor").is(contains(
                testVendor())),
            accessor(PluginSummary.class, PluginVersion.class, "getVersion").is(
                testVersionSummary(1000, "1.0.0")),
            accessor(PluginSummary.class, Icons.class, "getIcons").is(testIcons()),
            iterableAccessor(PluginSummary.class, String.class, "getSummary").is(contains(
                "a summary")),
            accessor(PluginSummary.class, ReviewSummary.class, "getReviewSummary").is(
                testReviewTally()),
            iterableAccessor(PluginSummary.class, PluginCategory.class, "getCategories").is(contains(
                testCategory(1), testCategory(2))),
            accessor(PluginSummary.class, ActiveInstalls.class, "getActiveInstalls").is(testActiveInstalls()),
            iterableAccessor(PluginSummary.class, Modification.class, "getLastModified").is(notNullValue()),
            iterableAccessor(PluginSummary.class, Date.class, "getLastReleasedDate").is(contains(
                utcDate(2012, 6, 1, 1, 2, 3))),
            iterableAccessor(PluginSummary.class, ApplicationSummary.class, "getCompatibleApplications").is(contains(
                testApplication(1, "Confluence"),
                testApplication(2, "JIRA")
            )),
            iterableAccessor(PluginSummary.class, Pricing.class, "getPricing").is(contains(
                testPricing()))
        ));
    }

    /**
     * Expected application summary derived from n and name. For example, n=1 and "Confluence" give
     * the self link /rest/1.0/applications/confluence, the key
     * ApplicationKey.valueOf("Confluence"), order 1 and plugin count 101. The link uses the
     * lower-cased name, but the key is built from the name exactly as given.
     */
    private static Matcher<ApplicationSummary> testApplication(int n, String name)
    {
        return allOf(
            links(ApplicationSummary.class).is(
                hasLink("self", "/rest/1.0/applications/" + name.toLowerCase())),
            accessor(ApplicationSummary.class, ApplicationKey.class, "getKey").is(ApplicationKey.valueOf(name)),
            accessor(ApplicationSummary.class, String.class, "getName").is(name),
            accessor(ApplicationSummary.class, int.class, "getOrder").is(n),
            accessor(ApplicationSummary.class, int.class, "getPluginCount").is(100 + n)
        );
    }

    /**
     * For n=2 this expects build number 1002, version "1.0.2" and the link suffix "1002". The
     * suffix is the string "100" followed by n, so it matches the build number only while n is a
     * single digit.
     */
    private static Matcher<ApplicationVersion> testAppVersion(int n, boolean published)
    {
        return allOf(
            accessor(ApplicationVersion.class, long.class, "getBuildNumber").is(1000L + n),
            accessor(ApplicationVersion.class, String.class, "getVersion").is("1.0." + n),
            accessor(ApplicationVersion.class, Date.class, "getReleaseDate").is(utcDate(2012, 4, 1, 1, 2, 3)),
            accessor(ApplicationVersion.class, boolean.class, "isPublished").is(published),
            links(ApplicationVersion.class).is(
                hasLinkForType("alternate", "text/html", "/manage/applications/myapp/versions/100" + n))
        );
    }
    
    /**
     * The banner image is 1024x500 at path "banner", with exactly one 560x273 carousel image at
     * "banner/carousel".
     */
    private static Matcher<Banner> testBanner()
    {
        return allOf(
            accessor(Banner.class, Image.class, "getImage").is(
                testImage("banner", 1024, 500, "png")),
            iterableAccessor(Banner.class, Image.class, "getCarouselImage").is(contains(
                testImage("banner/carousel", 560, 273, "png")))
        );
    }

    /**
     * For n=2 this expects the name "Category2", the self link
     * /rest/1.0/plugins?category=Category2 and the alternate link /plugins?category=Category2.
     * Both link checks apply to the same Links object.
     */
    private static Matcher<PluginCategory> testCategory(int n)
    {
        return allOf(
            links(PluginCategory.class).is(hasLink("self", "/rest/1.0/plugins?category=Category" + n)),
            links(PluginCategory.class).is(hasLink("alternate", "/plugins?category=Category" + n)),
            accessor(PluginCategory.class, String.class, "getName").is("Category" + n)
        );
    }

    /**
     * Fixed Confluence range: 4.0 (build 3047) up to 4.2 (build 3273).
     */
    private static Matcher<VersionCompatibility> testConfluenceCompatibility()
    {
        return testCompatibility("Confluence", "4.0", 3047L, "4.2", 3273L);
    }

    /**
     * Fixed JIRA range: 5.0 (build 713) up to 5.1 (build 768).
     */
    private static Matcher<VersionCompatibility> testJiraCompatibility()
    {
        return testCompatibility("JIRA", "5.0", 713L, "5.1", 768L);
    }

    /**
     * Matches one compatibility entry by application name and by the version string and build
     * number of both its min and its max bound. All five values must match.
     */
    private static Matcher<VersionCompatibility> testCompatibility(
        String app, String minVersion, long minBuild, String maxVersion, long maxBuild)
    {
        return allOf(
            accessor(VersionCompatibility.class, String.class, "getApplicationName").is(app),
            accessor(VersionCompatibility.class, VersionAndBuildNumber.class, "getMin").is(
                allOf(
                    accessor(VersionAndBuildNumber.class, String.class, "getVersion").is(minVersion),
                    accessor(VersionAndBuildNumber.class, long.class, "getBuildNumber").is(minBuild)
                )
            ),
            accessor(VersionCompatibility.class, VersionAndBuildNumber.class, "getMax").is(
                allOf(
                    accessor(VersionAndBuildNumber.class, String.class, "getVersion").is(maxVersion),
                    accessor(VersionAndBuildNumber.class, long.class, "getBuildNumber").is(maxBuild)
                )
            )
        );
    }
    
    /**
     * The default icon must be a single 72x72 png at "logo" and the tiny icon a single 16x16 png
     * at "icon". The same matcher is used for both the plugin summary and the plugin media.
     */
    private static Matcher<Icons> testIcons()
    {
        return allOf(
            iterableAccessor(Icons.class, Image.class, "getDefaultIcon").is(contains(
                testImage("logo", 72, 72, "png"))),
            iterableAccessor(Icons.class, Image.class, "getTinyIcon").is(contains(
                testImage("icon", 16, 16, "png")))
        );
    }

    private static Matcher<Image> testImage(String kind, int width, int height, String imageType)
    {
        return allOf(
            links(Image.class).is(hasLink("self", "/rest/1.0/plugins/plugin.key/" + kind)),
            links(Image.class).is(hasLink("binary", "http://example.com/" + kind)),
            accessor(Image.class, URI.class, "getImageUri").is(URI.create("http://example.com/" + kind)),
            accessor(Image.class, int.class, "getWidth").is(width),
            accessor(Image.class, int.class, "getHeight").is(height),
            iterableAccessor(Image.class, String.class, "getImageContentType").is(contains(imageType))
        );
    }
    
    /**
     * License matcher shared by every plugin version: id "asl", name "Apache", with an alternate
     * link to the license page.
     */
    private static Matcher<LicenseType> testLicense()
    {
        return allOf(
            links(LicenseType.class).is(hasLink("alternate", "http://www.apache.org/licenses/LICENSE-2.0.html")),
            accessor(LicenseType.class, String.class, "getId").is("asl"),
            accessor(LicenseType.class, String.class, "getName").is("Apache")
        );
    }

    /**
     * Media combines the shared icons, exactly one banner, a YouTube id, and exactly two
     * screenshots in the order 1, 2.
     */
    private static Matcher<PluginMedia> testMedia()
    {
        return allOf(
            accessor(PluginMedia.class, Icons.class, "getIcons").is(testIcons()),
            iterableAccessor(PluginMedia.class, Banner.class, "getBanner").is(contains(
                testBanner())),
            iterableAccessor(PluginMedia.class, String.class, "getYoutubeId").is(Option.some("a-youtube-id")),
            iterableAccessor(PluginMedia.class, Screenshot.class, "getScreenshots").is(contains(
                testScreenshot(1), testScreenshot(2)))
        );
    }

    /**
     * Pricing must contain exactly one item, have the expert discount opt-out set to true, and
     * have the parent "Confluence".
     */
    private static Matcher<Pricing> testPricing()
    {
        return allOf(
            links(Pricing.class).is(hasLink("self", "/rest/1.0/plugins/plugin.key/pricing")),
            iterableAccessor(Pricing.class, PricingItem.class, "getItems").is(contains(
                testPricingItem())),
            accessor(Pricing.class, boolean.class, "isExpertDiscountOptOut").is(true),
            iterableAccessor(Pricing.class, String.class, "getParent").is(Option.some("Confluence")));
    }

    /**
     * The USD amount is a float compared for equality with 250f, so the fixture value must decode
     * to exactly that value. Sale type and license type are compared as plain strings, not enums.
     */
    private static Matcher<PricingItem> testPricingItem()
    {
        return allOf(
            accessor(PricingItem.class, long.class, "getId").is(10000L),
            iterableAccessor(PricingItem.class, String.class, "getDescription").is(Option.some("Commercial 25 Users")),
            iterableAccessor(PricingItem.class, String.class, "getUnitDescription").is(Option.some("Users")),
            accessor(PricingItem.class, int.class, "getUnitCount").is(25),
            accessor(PricingItem.class, float.class, "getUsdAmount").is(250f),
            accessor(PricingItem.class, boolean.class, "isEnterprise").is(true),
            accessor(PricingItem.class, boolean.class, "isStarter").is(true),
            accessor(PricingItem.class, String.class, "getSaleType").is("PURCHASE"),
            accessor(PricingItem.class, String.class, "getLicenseType").is("COMMERCIAL")
        );
    }
    
    /**
     * For n=1 this expects the self link .../reviews/1, author user 1, the text "review text 1"
     * and a response with the link .../reviews/1/response. Stars (4) and date are the same for
     * every n.
     */
    private static Matcher<Review> testReview(int n)
    {
        return allOf(
            links(Review.class).is(
                hasLink("self", "/rest/1.0/plugins/plugin.key/reviews/" + n)),
            accessor(Review.class, String.class, "getPluginName").is("Test Plugin"),
            iterableAccessor(Review.class, UserSummary.class, "getAuthor").is(contains(
                testUserSummary(n))),
            accessor(Review.class, int.class, "getStars").is(4),
            accessor(Review.class, Date.class, "getDate").is(utcDate(2012, 6, 1, 0, 0, 0)),
            iterableAccessor(Review.class, String.class, "getReview").is(
                Option.some("review text " + n)),
            iterableAccessor(Review.class, ReviewResponse.class, "getResponse").is(contains(
                testReviewResponse(n)))
        );
    }

    /**
     * Only the self link, which is derived from n, and the fixed text "thanks" are checked.
     */
    private static Matcher<ReviewResponse> testReviewResponse(int n)
    {
        return allOf(
            links(ReviewResponse.class).is(
                hasLink("self", "/rest/1.0/plugins/plugin.key/reviews/" + n + "/response")),
            accessor(ReviewResponse.class, String.class, "getResponse").is("thanks")
        );
    }

    /**
     * Expects a count of 10 while the plugin's review list is expected to hold two reviews, so the
     * count must be taken from the fixture as given rather than from the length of the list.
     */
    private static Matcher<ReviewSummary> testReviewTally()
    {
        return allOf(
            links(ReviewSummary.class).is(
                hasLink("self", "/rest/1.0/plugins/plugin.key/reviews")),
            links(ReviewSummary.class).is(
                hasLink("alternate", "/plugins/plugin.key/reviews")),
            accessor(ReviewSummary.class, float.class, "getAverageStars").is(4f),
            accessor(ReviewSummary.class, int.class, "getCount").is(10)
        );
    }

    /**
     * The generic varargs parameter makes Java create a generic array at each call site, which is
     * why the unchecked warning is suppressed. contains(items) requires the reviews in exactly the
     * order of the given matchers.
     */
    @SuppressWarnings("unchecked")
    private static Matcher<Reviews> testReviews(Matcher<Review>... items)
    {
        return allOf(
            links(Reviews.class).is(hasLink("self", "/rest/1.0/plugins/plugin.key/reviews")),
            iterableAccessor(Reviews.class, Review.class, "getReviews").is(contains(items))
        );
    }

    /**
     * Sizes are offset by n. For n=1, the main image is 1001x801 at "screenshot/1" and the
     * carousel image is 401x201 at "screenshot/1/carousel". These are shared by plugin media and
     * by plugin versions.
     */
    private static Matcher<Screenshot> testScreenshot(int n)
    {
        return allOf(
            accessor(Screenshot.class, String.class, "getName").is("screenshot " + n),
            accessor(Screenshot.class, Image.class, "getImage").is(testImage("screenshot/" + n, 1000 + n, 800 + n, "png")),
            iterableAccessor(Screenshot.class, Image.class, "getCarouselImage").is(contains(
                testImage("screenshot/" + n + "/carousel", 400 + n, 200 + n, "png")))
        );
    }
    
    private static Matcher<UserSummary> testUserSummary(int n)
    {
        return allOf(
            links(UserSummary.class)
                .is(hasLink("self", "/rest/1.0/users/" + n)),
            accessor(UserSummary.class, long.class, "getId").is(3000L + n),
            accessor(UserSummary.class, String.class, "getName").is("User " + n),
            iterableAccessor(UserSummary.class, String.class, "getEmail").is(
                Option.some(n + "@users.com"))
        );
    }

    /**
     * Only the vendor's id (2000) and optional email are checked; other vendor fields are not
     * asserted.
     */
    private static Matcher<Vendor> testVendor()
    {
        return allOf(
            accessor(Vendor.class, long.class, "getId").is(2000L),
            iterableAccessor(Vendor.class, String.class, "getEmail").is(
                Option.some("email@example.com"))
        );
    }

    /**
     * Only the build number and version string vary. Every other field is fixed, so every version
     * in every fixture must carry the same license, deployment, compatibility, screenshot and flag
     * values.
     */
    private static Matcher<PluginVersion> testVersionSummary(long buildNumber, String version)
    {
        return allOf(
            accessor(PluginVersion.class, long.class, "getBuildNumber").is(buildNumber),
            accessor(PluginVersion.class, String.class, "getVersion").is(version),
            iterableAccessor(PluginVersion.class, String.class, "getReleasedBy").is(Option.some("Some User")),
            accessor(PluginVersion.class, boolean.class, "isStable").is(true),
            accessor(PluginVersion.class, String.class, "getStatus").is("Public"),
            accessor(PluginVersion.class, LicenseType.class, "getLicense").is(testLicense()),
            accessor(PluginVersion.class, VersionDeployment.class, "getDeployment").is(testVersionDeployment()),
            accessor(PluginVersion.class, boolean.class, "isDeployable").is(true),
            accessor(PluginVersion.class, boolean.class, "isAutoUpdateAllowed").is(true),
            accessor(PluginVersion.class, String.class, "getSupportType").is("Vendor"),
            accessor(PluginVersion.class, String.class, "getPluginSystemVersion").is("Two"),
            iterableAccessor(PluginVersion.class, String.class, "getReleaseNotes").is(contains(
                "<p>release notes</p>")),
            iterableAccessor(PluginVersion.class, String.class, "getSummary").is(contains(
                "version summary")),
            iterableAccessor(PluginVersion.class, ApplicationSummary.class, "getCompatibleApplications").is(contains(
                testApplication(1, "Confluence"),
                testApplication(2, "JIRA")
            )),
            iterableAccessor(PluginVersion.class, VersionCompatibility.class, "getCompatibilities").is(contains(
                testConfluenceCompatibility(),
                testJiraCompatibility()
            )),
            accessor(PluginVersion.class, MarketplaceType.class, "getMarketplaceType").is(MarketplaceType.PAID_VIA_ATLASSIAN),
            iterableAccessor(PluginVersion.class, Screenshot.class, "getScreenshots").is(contains(
                testScreenshot(1), testScreenshot(2)))
        );
    }

    /**
     * The deployment must be neither remote nor Data Center compatible, and its permissions list
     * must be present but empty.
     */
    private static Matcher<VersionDeployment> testVersionDeployment()
    {
        return allOf(
            accessor(VersionDeployment.class, boolean.class, "isRemote").is(false),
            accessor(VersionDeployment.class, boolean.class, "isDataCenterCompatible").is(false),
            iterableAccessor(VersionDeployment.class, PluginPermission.class, "getPermissions").is(emptyIterable())
        );
    }

    /**
     * The download count is a primitive long, while total installs and total users are optional
     * Long values that must hold exactly one value each.
     */
    private static Matcher<ActiveInstalls> testActiveInstalls()
    {
        return allOf(
            accessor(ActiveInstalls.class, boolean.class, "isBundled").is(false),
            accessor(ActiveInstalls.class, long.class, "getDownloadCount").is(99999L),
            iterableAccessor(ActiveInstalls.class, Long.class, "getTotalInstalls").is(contains(999L)),
            iterableAccessor(ActiveInstalls.class, Long.class, "getTotalUsers").is(contains(9999L))
        );
    }
    
    /**
     * Wraps Links.get(rel) in a named function so that a failure message shows "getLink(rel)". rel
     * is final because the anonymous class captures it. The expected value is built with
     * URI.create, which throws IllegalArgumentException when the matcher is built if href is not a
     * valid URI.
     */
    private static Matcher<Links> hasLink(final String rel, String href)
    {
        return namedFunction("getLink(" + rel + ")",
            new Function<Links, Option<URI>>() {
                public Option<URI> apply(Links input)
                {
                    return input.get(rel);
                }
            }
        ).is(Option.some(URI.create(href)));
    }
    
    /**
     * Same as hasLink, but looks up by relation and media type through the two-argument get, and
     * labels failures "getLinkForType(rel,type)".
     */
    private static Matcher<Links> hasLinkForType(final String rel, final String type, String href)
    {
        return namedFunction("getLinkForType(" + rel + "," + type + ")",
            new Function<Links, Option<URI>>() {
                public Option<URI> apply(Links input)
                {
                    return input.get(rel, type);
                }
            }
        ).is(Option.some(URI.create(href)));
    }
    
    /**
     * Reads getLinks from any type by name, so link matchers can be applied to every model class
     * that exposes that getter.
     */
    private static <T> NamedFunction<T, Links> links(Class<T> type)
    {
        return accessor(type, Links.class, "getLinks");
    }

    /**
     * Class-loader lookup resolves the name from the classpath root, not from this class's
     * package. For example, "v1/plugin" loads v1/plugin.json.
     */
    private <T> T decode(String filename, Class<T> type) throws Exception
    {
        return encoding.decode(getClass().getClassLoader().getResourceAsStream(filename + ".json"), type);
    }
}
