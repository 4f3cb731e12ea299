/*
 * Tests the applications part of the marketplace client against a ClientTester whose mocked HTTP
 * layer answers only URI and method pairs that a test has registered. Each test registers the URI
 * it expects the client to call, makes one client call, and then checks either the returned value
 * or, for PUTs, the JSON bytes that reached the mock. An unregistered URI makes the mock throw, so
 * a passing test also shows that the client built exactly that path and query string. setUp
 * registers the root resource first because the applications() accessor fetches it.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationDetailQuery;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.impl.representations.ApplicationsRepresentation;
import com.atlassian.marketplace.client.model.Application;
import com.atlassian.marketplace.client.model.ApplicationSummary;
import com.atlassian.marketplace.client.model.ApplicationVersion;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.TestObjectsBase.BASE_URI;
import static com.atlassian.marketplace.client.TestObjectsBase.EMPTY_LINKS;
import static com.atlassian.marketplace.client.model.ModelBuilders.application;
import static com.atlassian.marketplace.client.model.ModelBuilders.applicationSummary;
import static com.atlassian.marketplace.client.model.ModelBuilders.applicationVersion;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.verify;

public class ApplicationsImplTest
{
    /**
     * Shared fixtures built from default builder values; the tests compare results by identity, so
     * the client must hand back the very object that the mock decoded.
     */
    private static final ApplicationSummary APPLICATION = applicationSummary().build();
    private static final Application APP_DETAIL = application().build();  
    /**
     * Wraps the single summary in the form that the applications list resource is decoded into;
     * the links are empty.
     */
    private static final ApplicationsRepresentation APPS_REP =
        new ApplicationsRepresentation(EMPTY_LINKS, ImmutableList.of(APPLICATION));
    private static final ApplicationVersion APP_VERSION = applicationVersion().build();
    
    /**
     * Recreated before each test, so mocks and registered responses never carry over from one test
     * to the next.
     */
    ClientTester tester;
    
    @Before
    public void setUp() throws Exception
    {
        tester = new ClientTester(BASE_URI);
        // Registers the default root links at apiBase. Registrations live in a map keyed by URI
        // and method, so a test that needs the root to fail simply overwrites this entry.
        tester.mockResource(tester.apiBase, ClientTester.defaultRootResource());
    }
    
    @Test
    public void applicationsAccessorQueriesRootResource() throws Exception
    {
        tester.client.applications();
        verify(tester.httpHelper).get(tester.apiBase);
    }
    
    @Test(expected=MpacException.class)
    public void applicationsAccessorThrowsExceptionIfRootResourceNotAvailable() throws Exception
    {
        // Replaces the root GET from setUp with a 404, so the accessor itself must fail with
        // MpacException instead of returning an object.
        tester.mockResourceError(tester.apiBase, 404);
        tester.client.applications();
    }
    
    @Test
    public void applicationsAccessorReturnsNonNullObject() throws Exception
    {
        assertThat(tester.client.applications(), not(nullValue()));
    }

    @Test
    public void getQueriesApplicationResource() throws Exception
    {
        URI appUri = applicationsApi().path("jira").build();
        tester.mockResource(appUri, APP_DETAIL);
        
        ApplicationDetailQuery q = ApplicationDetailQuery.builder(ApplicationKey.JIRA)
            .limitVersions(Option.none(Integer.class)).build();
        // contains with one matcher asserts that the returned Option iterates as exactly one
        // element, the decoded detail object itself.
        assertThat(tester.client.applications().get(q), contains(sameInstance(APP_DETAIL)));
    }
    
    @Test
    public void getPassesBuildNumberEqualToInQueryString() throws Exception
    {
        // The equalTo form of a build number must become the build-number parameter; the URI has
        // to match exactly, so any extra parameter would make the mock throw.
        URI appUri = applicationsApi().path("jira").queryParam("build-number", "1000").build();
        tester.mockResource(appUri, APP_DETAIL);
        
        ApplicationDetailQuery q = ApplicationDetailQuery.builder(ApplicationKey.JIRA)
            .limitVersions(Option.none(Integer.class))
            .buildNumber(Option.some(ApplicationDetailQuery.BuildNumber.equalTo(1000L)))
            .build();
        assertThat(tester.client.applications().get(q), contains(sameInstance(APP_DETAIL)));
    }
    
    @Test
    public void getPassesBuildNumberGreaterThanInQueryString() throws Exception
    {
        // greaterThan maps to a different parameter name, build-number-after, carrying the same
        // value 1000.
        URI appUri = applicationsApi().path("jira").queryParam("build-number-after", "1000").build();
        tester.mockResource(appUri, APP_DETAIL);
        
        ApplicationDetailQuery q = ApplicationDetailQuery.builder(ApplicationKey.JIRA)
            .limitVersions(Option.none(Integer.class))
            .buildNumber(Option.some(ApplicationDetailQuery.BuildNumber.greaterThan(1000L)))
            .build();
        assertThat(tester.client.applications().get(q), contains(sameInstance(APP_DETAIL)));
    }
    
    @Test
    public void getPassesLimitVersionsInQueryString() throws Exception
    {
        // limitVersions some(5) becomes limit-versions=5; the other get tests set it to none so
        // that this parameter stays out of their URIs.
        URI appUri = applicationsApi().path("jira").queryParam("limit-versions", "5").build();
        tester.mockResource(appUri, APP_DETAIL);
        
        ApplicationDetailQuery q = ApplicationDetailQuery.builder(ApplicationKey.JIRA)
            .limitVersions(Option.some(5))
            .build();
        assertThat(tester.client.applications().get(q), contains(sameInstance(APP_DETAIL)));
    }

    @Test
    public void getReturnsNoneIf404() throws Exception
    {
        URI appUri = applicationsApi().path("jira").build();
        // A 404 on the detail resource must yield an empty Option, not the exception that a 404 on
        // the root resource causes.
        tester.mockResourceError(appUri, 404);
        
        ApplicationDetailQuery q = ApplicationDetailQuery.builder(ApplicationKey.JIRA)
            .limitVersions(Option.none(Integer.class)).build();
        assertThat(tester.client.applications().get(q), equalTo(Option.none(Application.class)));
    }
    
    @Test
    public void findAllQueriesApplicationsResource() throws Exception
    {
        tester.mockResource(applicationsApi().build(), APPS_REP);
        // The list resource is decoded as ApplicationsRepresentation, and findAll must unwrap it
        // to its summaries.
        assertThat(tester.client.applications().findAll(), contains(new ApplicationSummary[] { APPLICATION }));
    }

    @Test
    public void putVersionPassesVersionString() throws Exception
    {
        // Versions are addressed by build number, giving applications/jira/1000; the mock records
        // the PUT body so it can be read back as text.
        URI uri = applicationsApi().path("jira").path("1000").build();
        tester.mockPutResource(uri, 200);
        ApplicationVersion version = applicationVersion().buildNumber(1000L).version("5.0").build();
        tester.client.applications().putVersion(ApplicationKey.JIRA, version);
        // Checks only a fragment of the JSON written by the real encoder, so field order and any
        // other fields don't affect the result.
        assertThat(tester.getReceivedData(uri, "PUT"), containsString("\"version\":\"5.0\""));
    }
    
    @Test
    public void putVersionPassesReleaseDate() throws Exception
    {
        URI uri = applicationsApi().path("jira").path("1000").build();
        tester.mockPutResource(uri, 200);
        Date releaseDate = new Date(249782400000L); // 1977-12-01
        ApplicationVersion version = applicationVersion().buildNumber(1000L).releaseDate(releaseDate).build();
        tester.client.applications().putVersion(ApplicationKey.JIRA, version);
        // The release date must appear in the JSON as a year-month-day string, not as a numeric
        // timestamp.
        assertThat(tester.getReceivedData(uri, "PUT"), containsString("\"releaseDate\":\"1977-12-01\""));
    }
    
    @Test
    public void putVersionPassesDraftStatus() throws Exception
    {
        URI uri = applicationsApi().path("jira").path("1000").build();
        tester.mockPutResource(uri, 200);
        ApplicationVersion version = applicationVersion().buildNumber(1000L).published(false).build();
        tester.client.applications().putVersion(ApplicationKey.JIRA, version);
        // published false must be written as the status value unpublished rather than as a boolean
        // field.
        assertThat(tester.getReceivedData(uri, "PUT"), containsString("\"status\":\"unpublished\""));
    }
    
    @Test
    public void putVersionPassesPublishedStatus() throws Exception
    {
        URI uri = applicationsApi().path("jira").path("1000").build();
        tester.mockPutResource(uri, 200);
        ApplicationVersion version = applicationVersion().buildNumber(1000L).published(true).build();
        tester.client.applications().putVersion(ApplicationKey.JIRA, version);
        assertThat(tester.getReceivedData(uri, "PUT"), containsString("\"status\":\"published\""));
    }

    @Test
    public void getVersionQueriesApplicationVersionResource() throws Exception
    {
        // getVersion reads the same URI that the putVersion tests write to.
        URI versionUri = applicationsApi().path("jira").path("1000").build();
        tester.mockResource(versionUri, APP_VERSION);
        assertThat(tester.client.applications().getVersion(ApplicationKey.JIRA, 1000L),
                contains(sameInstance(APP_VERSION)));
    }
    
    @Test
    public void getVersionReturnsNoneIf404() throws Exception
    {
        URI versionUri = applicationsApi().path("jira").path("1000").build();
        tester.mockResourceError(versionUri, 404);
        // As with get, a 404 on a version resource gives an empty Option.
        assertThat(tester.client.applications().getVersion(ApplicationKey.JIRA, 1000L),
                equalTo(Option.none(ApplicationVersion.class)));
    }
    
    private UriBuilder applicationsApi()
    {
        return tester.apiUri("applications");
    }
}
