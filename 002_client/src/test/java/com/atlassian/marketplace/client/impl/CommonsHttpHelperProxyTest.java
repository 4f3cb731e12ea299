/*
 * Runs CommonsHttpHelper against a local TestHttpServer that acts as an HTTP proxy, and checks
 * which requests reach that proxy with no proxy auth, with Basic auth and with Digest auth. Each
 * test builds a helper through makeHttp from a ProxyConfiguration builder. It may program the
 * proxy's replies with respondIf, then issues one GET for an absolute URI. Finally it asserts the
 * exact ordered list of requests the proxy recorded. No server is started on SERVER_PORT here: the
 * helper gets that address as its base URI, but the proxy host setting sends the connection to
 * PROXY_PORT.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.HttpConfiguration;
import com.atlassian.upm.api.util.Option;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.method;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.requestHasNoProxyAuth;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.requestHasProxyAuth;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.requestHasProxyBasicAuth;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.requestHasProxyDigestAuth;
import static com.atlassian.marketplace.client.impl.TestHttpServer.RequestProperties.uri;
import static com.atlassian.marketplace.client.impl.TestHttpServer.proxyAuthChallenge;
import static com.atlassian.marketplace.client.impl.TestHttpServer.requests;
import static com.atlassian.marketplace.client.impl.TestHttpServer.status;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;

public class CommonsHttpHelperProxyTest
{
    private static final int SERVER_PORT = 8173;
    private static final URI SERVER_URI = URI.create("http://localhost:" + SERVER_PORT);
    private static final int PROXY_PORT = 8174;
    private static final URI TEST_URI = URI.create("/test/request");
    private static final URI ABSOLUTE_TEST_URI = SERVER_URI.resolve(TEST_URI);
    private static final String AUTH_USERNAME = "user";
    private static final String AUTH_PASSWORD = "pass";
    private static final String AUTH_HASH = "dXNlcjpwYXNz"; // Base64.encode("user:pass")
    
    /**
     * The only live server in these tests; the assertions inspect the requests it recorded.
     */
    private TestHttpServer proxy;
    private CommonsHttpHelper http;
    private HttpHelper.Response resp;
    
    @Before
    public void setup() throws Exception
    {
        proxy = TestHttpServer.create(PROXY_PORT);
        proxy.start();
    }
    
    @After
    public void teardown()
    {
        // The proxy is always created in setup, but http and resp stay null if a test fails before
        // assigning them, hence the null checks.
        proxy.stop();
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
    public void unauthedProxyRequest() throws Exception
    {
        http = makeHttp(baseProxyConfig());
        resp = http.get(ABSOLUTE_TEST_URI);
        // contains requires exactly one recorded request, so a preemptive attempt followed by a
        // retry would also fail this assertion.
        assertThat(proxy, requests().is(contains(
                allOf(
                        method().is(equalTo("GET")),
                        uri().is(equalTo(ABSOLUTE_TEST_URI)),
                        requestHasNoProxyAuth())))); // makes sure we didn't do preemptive auth
    }
    
    @Test
    public void basicAuthProxyRequestUsesPreemptiveAuth() throws Exception
    {
        http = makeHttp(basicAuthProxyConfig());
        resp = http.get(ABSOLUTE_TEST_URI);
        // A single request that already carries the Basic header shows the credentials went out up
        // front rather than after a challenge.
        assertThat(proxy, requests().is(contains(
                allOf(
                        method().is(equalTo("GET")),
                        uri().is(equalTo(ABSOLUTE_TEST_URI)),
                        requestHasProxyBasicAuth(AUTH_HASH)))));
    }
    
    @Test
    public void digestAuthProxyRequestRespondsToChallenge() throws Exception
    {
        http = makeHttp(digestAuthProxyConfig());

        // Requests without proxy credentials get a Digest challenge and authenticated ones get 200
        // "ok", so the helper has to retry once with credentials to succeed.
        proxy.respondIf(requestHasNoProxyAuth(),
                proxyAuthChallenge("Digest realm=\"DigestRealm\", " +
                        "nonce=\"sjFvVgAAAABwilPqsX8AAPtpXzkAAAAA\", qop=\"auth\", stale=false"));
        proxy.respondIf(requestHasProxyAuth(), status(200).body("ok"));
        
        resp = http.get(ABSOLUTE_TEST_URI);

        // contains checks both order and count: exactly one unauthenticated attempt, then one
        // Digest-authenticated retry.
        assertThat(proxy, requests().is(contains(requestHasNoProxyAuth(), requestHasProxyDigestAuth())));
    }
    
    @Test
    public void multiAuthProxyRequestRespondsToChallenge() throws Exception
    {
        http = makeHttp(digestAuthProxyConfig());

        // The 407 offers Negotiate, Digest and Basic in that order; a helper configured for DIGEST
        // must answer with Digest, not with the first or the last scheme listed.
        proxy.respondIf(requestHasNoProxyAuth(),
                status(407)
                    .header("Proxy-Authenticate", "Negotiate")
                    .header("Proxy-Authenticate", "Digest realm=\"DigestRealm\", " +
                                "nonce=\"sjFvVgAAAABwilPqsX8AAPtpXzkAAAAA\", qop=\"auth\", stale=false")
                    .header("Proxy-Authenticate", "Basic realm=\"BasicRealm\""));
        proxy.respondIf(requestHasProxyAuth(), status(200).body("ok"));
        
        resp = http.get(ABSOLUTE_TEST_URI);

        assertThat(proxy, requests().is(contains(requestHasNoProxyAuth(), requestHasProxyDigestAuth())));
    }
    
    /**
     * Wraps the proxy settings in an otherwise default HttpConfiguration; SERVER_URI is passed as
     * the helper's base, while the proxy host in the builder decides where the connection actually
     * goes.
     */
    private CommonsHttpHelper makeHttp(HttpConfiguration.ProxyConfiguration.Builder builder)
    {
        return new CommonsHttpHelper(HttpConfiguration.builder()
                .proxyConfiguration(Option.some(builder.build()))
                .build(), SERVER_URI);
    }
    
    private HttpConfiguration.ProxyConfiguration.Builder baseProxyConfig()
    {
        return HttpConfiguration.ProxyConfiguration.builder()
                .proxyHost(Option.some(new HttpConfiguration.ProxyHost("localhost", PROXY_PORT)));
    }
    
    private HttpConfiguration.ProxyConfiguration.Builder basicAuthProxyConfig()
    {
        HttpConfiguration.ProxyAuthParams proxyAuth = new HttpConfiguration.ProxyAuthParams(
                new HttpConfiguration.Credentials(AUTH_USERNAME, AUTH_PASSWORD),
                HttpConfiguration.ProxyAuthMethod.BASIC);
        return baseProxyConfig().authParams(Option.some(proxyAuth));
    }

    /**
     * Identical to basicAuthProxyConfig except for the auth method, which is what makes the helper
     * answer the challenges with Digest.
     */
    private HttpConfiguration.ProxyConfiguration.Builder digestAuthProxyConfig()
    {
        HttpConfiguration.ProxyAuthParams proxyAuth = new HttpConfiguration.ProxyAuthParams(
                new HttpConfiguration.Credentials(AUTH_USERNAME, AUTH_PASSWORD),
                HttpConfiguration.ProxyAuthMethod.DIGEST);
        return baseProxyConfig().authParams(Option.some(proxyAuth));
    }
}
