/*
 * Exercises CommonsHttpHelper's GET, POST (raw stream and form parameters), PUT and DELETE against
 * a local TestHttpServer, mostly in pairs. In each pair, one test asserts what the server received
 * and the other programs a canned reply with respondIf and asserts the Response the helper
 * returned. Further tests check that a RequestDecorator's headers, and configured credentials,
 * appear on the outgoing requests. Each test builds its helper from an HttpConfiguration builder
 * through makeHttp, with SERVER_URI as base, so requests go straight to the server on SERVER_PORT.
 * setup starts the server before each test, and teardown stops it and releases the helper and the
 * response.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.HttpConfiguration;
import com.atlassian.marketplace.client.RequestDecorator;
import com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties;
import com.atlassian.upm.api.util.Option;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.Matcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.headers;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.method;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.requestBody;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.uri;
import static com.atlassian.marketplace.client.impl.TestHttpServer.header;
import static com.atlassian.marketplace.client.impl.TestHttpServer.requests;
import static com.atlassian.marketplace.client.impl.TestHttpServer.responseBody;
import static com.atlassian.marketplace.client.impl.TestHttpServer.responseStatus;
import static com.atlassian.marketplace.client.impl.TestHttpServer.status;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

public class CommonsHttpHelperTest
{
    private static final int SERVER_PORT = 8173;
    private static final URI SERVER_URI = URI.create("http://localhost:" + SERVER_PORT);
    private static final URI TEST_URI = URI.create("/test/request");
    private static final URI ABSOLUTE_TEST_URI = SERVER_URI.resolve(TEST_URI);
    /**
     * Every request body is built from this string, so the requestBody matchers compare against it
     * directly.
     */
    private static final String CONTENT_STRING = "a thing";
    
    private TestHttpServer server;
    private CommonsHttpHelper http;
    private HttpHelper.Response resp;
    
    @Before
    public void setup() throws Exception
    {
        server = TestHttpServer.create(SERVER_PORT);
        server.start();
    }
    
    @After
    public void teardown()
    {
        // The server always exists after setup, but http and resp may still be null if a test
        // failed before assigning them.
        server.stop();
        if (http != null)
        {
            http.destroy();            
        }
        if (resp != null)
        {
            resp.close();
        }
    }
    
    @Test
    public void simpleGetRequest() throws Exception
    {
        http = makeHttp(baseConfig());
        resp = http.get(ABSOLUTE_TEST_URI);
        // contains demands exactly one recorded request, so any extra request such as an auth
        // retry would fail the test.
        assertThat(server, requests().is(contains(
                allOf(
                        method().is(equalTo("GET")),
                        uri().is(equalTo(TEST_URI)))))); // should be relative because we're targeting the test server
    }

    @Test
    public void simpleGetResponse() throws Exception
    {
        http = makeHttp(baseConfig());
        // Only a GET to TEST_URI gets the 200 "foo" reply, so a wrong method or path shows up as a
        // different status or body in the assertion below.
        server.respondIf(
                allOf(
                        method().is(equalTo("GET")),
                        uri().is(equalTo(TEST_URI))),
                status(200).body("foo"));
        resp = http.get(ABSOLUTE_TEST_URI);
        assertThat(resp, allOf(
                responseStatus().is(equalTo(200)),
                responseBody().is(equalTo("foo"))));
    }
    
    @Test
    public void simplePostRequest() throws Exception
    {
        http = makeHttp(baseConfig());
        // The stream and the length come from separate makeContent calls; the length is 7 because
        // "a thing" has seven ASCII characters, one byte each in UTF-8.
        resp = http.post(ABSOLUTE_TEST_URI,
                new ByteArrayInputStream(makeContent()),
                makeContent().length,
                "application/thing",
                "application/reply");
        // The two type arguments must arrive as the Content-Type and Accept headers; contains on a
        // header means it has that single value and no other.
        assertThat(server, requests().is(contains(
                allOf(
                        method().is(equalTo("POST")),
                        uri().is(equalTo(TEST_URI)),
                        headers().is(allOf(
                                header("Content-Type").is(contains("application/thing")),
                                header("Accept").is(contains("application/reply")))),
                        requestBody().is(equalTo(CONTENT_STRING))))));
    }

    @Test
    public void simplePostResponse() throws Exception
    {
        http = makeHttp(baseConfig());
        server.respondIf(
                allOf(
                        method().is(equalTo("POST")),
                        uri().is(equalTo(TEST_URI))),
                status(200).body("foo"));
        resp = http.post(ABSOLUTE_TEST_URI,
                new ByteArrayInputStream(makeContent()),
                makeContent().length,
                "application/thing",
                "application/reply");
        assertThat(resp, allOf(
                responseStatus().is(equalTo(200)),
                responseBody().is(equalTo("foo"))));
    }

    @Test
    public void postParamsRequest() throws Exception
    {
        http = makeHttp(baseConfig());
        // The parameter multimap holds two values under foo, and both must arrive as repeated form
        // fields in the body.
        resp = http.postParams(ABSOLUTE_TEST_URI, makeParams());
        assertThat(server, requests().is(contains(
                allOf(
                        method().is(equalTo("POST")),
                        uri().is(equalTo(TEST_URI)),
                        hasPostParams()))));
    }

    @Test
    public void postParamsResponse() throws Exception
    {
        http = makeHttp(baseConfig());
        server.respondIf(
                allOf(
                        method().is(equalTo("POST")),
                        uri().is(equalTo(TEST_URI))),
                status(200).body("foo"));
        resp = http.postParams(ABSOLUTE_TEST_URI, makeParams());
        assertThat(resp, allOf(
                responseStatus().is(equalTo(200)),
                responseBody().is(equalTo("foo"))));
    }

    @Test
    public void simplePutRequest() throws Exception
    {
        http = makeHttp(baseConfig());
        resp = http.put(ABSOLUTE_TEST_URI, makeContent());
        // put is given no content type, so the JSON type with UTF-8 charset checked here is
        // supplied by the helper itself.
        assertThat(server, requests().is(contains(
                allOf(
                        method().is(equalTo("PUT")),
                        uri().is(equalTo(TEST_URI)),
                        headers().is(
                                header("Content-Type").is(contains("application/json; charset=UTF-8"))),
                        requestBody().is(equalTo(CONTENT_STRING))))));
    }
    
    @Test
    public void simplePutResponse() throws Exception
    {
        http = makeHttp(baseConfig());
        server.respondIf(
                allOf(
                        method().is(equalTo("PUT")),
                        uri().is(equalTo(TEST_URI))),
                status(200).body("foo"));
        resp = http.put(ABSOLUTE_TEST_URI, makeContent());
        assertThat(resp, allOf(
                responseStatus().is(equalTo(200)),
                responseBody().is(equalTo("foo"))));
    }

    @Test
    public void simpleDeleteRequest() throws Exception
    {
        http = makeHttp(baseConfig());
        resp = http.delete(ABSOLUTE_TEST_URI);
        assertThat(server, requests().is(contains(
                allOf(
                        method().is(equalTo("DELETE")),
                        uri().is(equalTo(TEST_URI))))));
    }

    @Test
    public void simpleDeleteResponse() throws Exception
    {
        http = makeHttp(baseConfig());
        // A 204 reply has no body, so only the status is asserted.
        server.respondIf(
                allOf(
                        method().is(equalTo("DELETE")),
                        uri().is(equalTo(TEST_URI))),
                status(204));
        resp = http.delete(ABSOLUTE_TEST_URI);
        assertThat(resp, responseStatus().is(equalTo(204)));
}

    /**
     * The decorator is checked on each request method in its own test, so a method that drops the
     * decorator's headers fails on its own.
     */
    @Test
    public void requestDecoratorCanAddHeadersForGet() throws Exception
    {
        http = makeHttp(withSimpleRequestDecorator(baseConfig()));
        resp = http.get(ABSOLUTE_TEST_URI);
        assertThat(server, requests().is(contains(hasRequestDecoratorHeaders())));
    }
    
    @Test
    public void requestDecoratorCanAddHeadersForSimplePost() throws Exception
    {
        http = makeHttp(withSimpleRequestDecorator(baseConfig()));
        resp = http.post(ABSOLUTE_TEST_URI,
                new ByteArrayInputStream(makeContent()),
                makeContent().length,
                "application/thing",
                "application/reply");
        assertThat(server, requests().is(contains(hasRequestDecoratorHeaders())));
    }
    
    @Test
    public void requestDecoratorCanAddHeadersForPostParams() throws Exception
    {
        http = makeHttp(withSimpleRequestDecorator(baseConfig()));
        resp = http.postParams(ABSOLUTE_TEST_URI, makeParams());
        assertThat(server, requests().is(contains(hasRequestDecoratorHeaders())));
    }
    
    @Test
    public void requestDecoratorCanAddHeadersForPut() throws Exception
    {
        http = makeHttp(withSimpleRequestDecorator(baseConfig()));
        resp = http.put(ABSOLUTE_TEST_URI, makeContent());
        assertThat(server, requests().is(contains(hasRequestDecoratorHeaders())));
    }

    @Test
    public void requestDecoratorCanAddHeadersForDelete() throws Exception
    {
        http = makeHttp(withSimpleRequestDecorator(baseConfig()));
        resp = http.delete(ABSOLUTE_TEST_URI);
        assertThat(server, requests().is(contains(hasRequestDecoratorHeaders())));
    }
    
    /**
     * Credentials with no proxy must yield an Authorization header on the very first request;
     * expecting a single request rules out a challenge-and-retry exchange.
     */
    @Test
    public void authenticatedRequestUsesPreemptiveBasicAuth() throws Exception
    {
        HttpConfiguration.Credentials creds = new HttpConfiguration.Credentials("user", "pass");
        http = makeHttp(baseConfig().credentials(Option.some(creds)));
        resp = http.get(ABSOLUTE_TEST_URI);
        assertThat(server, requests().is(contains(
                allOf(
                        method().is(equalTo("GET")),
                        uri().is(equalTo(TEST_URI)),
                        headers().is(
                                header("Authorization").is(contains("Basic dXNlcjpwYXNz")))))));
    }
    
    /**
     * Returns a fresh array on every call, so one call can feed the stream and another can supply
     * its length.
     */
    private byte[] makeContent() throws Exception
    {
        return CONTENT_STRING.getBytes("UTF-8");
    }
    
    private Multimap<String, String> makeParams() throws Exception
    {
        // A list-valued multimap keeps the duplicate key foo with both values in insertion order,
        // bar before baz, which is the order hasPostParams expects in the body.
        Multimap<String, String> params = Multimaps.newListMultimap(
                new HashMap<String, Collection<String>>(),
                new Supplier<ArrayList<String>>() {
                    public ArrayList<String> get() {
                        return new ArrayList<String>();
                    }
                });
       params.put("param", "value");
       params.put("foo", "bar");
       params.put("foo", "baz");
       return params;
    }

    private CommonsHttpHelper makeHttp(HttpConfiguration.Builder builder)
    {
        return new CommonsHttpHelper(builder.build(), SERVER_URI);
    }
    
    /**
     * A fresh default builder on each call, so a decorator or credentials added in one test never
     * carry over to another.
     */
    private HttpConfiguration.Builder baseConfig()
    {
        return HttpConfiguration.builder();
    }
    
    private HttpConfiguration.Builder withSimpleRequestDecorator(HttpConfiguration.Builder builder)
    {
        // Supplies one fixed header, foo: bar, which hasRequestDecoratorHeaders then looks for on
        // the recorded request.
        RequestDecorator rd = new RequestDecorator() {
            public Map<String, String> getRequestHeaders() {
                 return ImmutableMap.of("foo", "bar");
            }
        };
        
        return builder.requestDecorator(Option.some(rd));
    }
    
    private Matcher<RequestProperties> hasPostParams()
    {
        // Form parameters must be URL-encoded into the body, joined with ampersands, with a
        // repeated key written once per value.
        return allOf(
            headers().is(header("Content-Type").is(contains("application/x-www-form-urlencoded"))),
            requestBody().is(equalTo("param=value&foo=bar&foo=baz")));
    }

    private Matcher<RequestProperties> hasRequestDecoratorHeaders()
    {
        return headers().is(header("foo").is(contains("bar")));
    }
}
