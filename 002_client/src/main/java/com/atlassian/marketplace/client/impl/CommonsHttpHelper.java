/*
 * Carries out the client's HTTP requests with Apache HttpClient. The constructor builds one client
 * from the configuration: credentials for the base URI's server, an optional proxy with Basic or
 * Digest authentication, and a header interceptor for each request decorator. Every request runs
 * through execute with a fresh context that shares one auth cache, so the cached Basic schemes are
 * sent without waiting for a challenge. Responses are wrapped in CommonsResponse, which holds the
 * connection until close is called.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.HttpConfiguration;
import com.atlassian.marketplace.client.HttpConfiguration.Credentials;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyAuthMethod;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyAuthParams;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyConfiguration;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyHost;
import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.RequestDecorator;
import com.google.common.collect.Multimap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * HttpHelper over Apache HttpClient. Basic credentials for the server at the base URI, and for a
 * proxy, are sent with the first request; a Digest proxy is answered when it challenges.
 */
public class CommonsHttpHelper implements HttpHelper
{
    private final CloseableHttpClient client;
    /**
     * Shared by every request's context; a host with a BasicScheme entry here gets Basic
     * credentials on its first request.
     */
    private final AuthCache authCache = new BasicAuthCache();

    public CommonsHttpHelper(HttpConfiguration config, URI baseUri)
    {
        HttpClientBuilder builder = HttpClients.custom();
        CredentialsProvider credentials = new BasicCredentialsProvider();
        for (Credentials c : config.getCredentials())
        {
            // The credential scope is the base URI's scheme, host and port. A URI with no explicit
            // port gives -1, which AuthScope treats as any port.
            HttpHost server = new HttpHost(baseUri.getHost(), baseUri.getPort(), baseUri.getScheme());
            credentials.setCredentials(new AuthScope(server), new UsernamePasswordCredentials(c.getUsername(), c.getPassword()));
            // Caching a BasicScheme for the server makes credentials go out before any 401
            // challenge.
            authCache.put(server, new BasicScheme());
        }
        for (ProxyConfiguration p : config.getProxyConfiguration())
        {
            for (ProxyHost h : p.getProxyHost())
            {
                // The proxy host is built without a scheme, so HttpHost uses its default of http.
                // If more than one proxy host is configured, each setProxy call replaces the one
                // before it.
                HttpHost proxy = new HttpHost(h.getHostname(), h.getPort());
                builder.setProxy(proxy);
                for (ProxyAuthParams a : p.getAuthParams())
                {
                    boolean basic = a.getMethod() == ProxyAuthMethod.BASIC;
                    credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(a.getCredentials().getUsername(), a.getCredentials().getPassword()));
                    // This limits proxy authentication to the single chosen scheme. Each auth
                    // entry replaces the default request config, so the last entry's method wins.
                    builder.setDefaultRequestConfig(RequestConfig.custom()
                        .setProxyPreferredAuthSchemes(Collections.singletonList(basic ? AuthSchemes.BASIC : AuthSchemes.DIGEST)).build());
                    // Only Basic is cached ahead of time. A Digest proxy needs the nonce from its
                    // 407 challenge, so it is answered only after it challenges.
                    if (basic)
                    {
                        authCache.put(proxy, new BasicScheme(ChallengeState.PROXY));
                    }
                }
            }
        }
        for (final RequestDecorator d : config.getRequestDecorator())
        {
            // The decorator is asked for its headers on every request, so the headers can change
            // between requests. setHeader replaces any header of the same name already on the
            // request.
            builder.addInterceptorLast((HttpRequestInterceptor) (request, context) -> {
                for (Map.Entry<String, String> e : d.getRequestHeaders().entrySet())
                {
                    request.setHeader(e.getKey(), e.getValue());
                }
            });
        }
        client = builder.setDefaultCredentialsProvider(credentials).build();
    }

    public Response get(URI uri) throws MpacException
    {
        return execute(new HttpGet(uri));
    }

    public Response post(URI uri, InputStream content, long length, String contentType, String acceptContentType)
        throws MpacException
    {
        HttpPost post = new HttpPost(uri);
        // The entity streams the caller's InputStream with the declared length and does not close
        // it here.
        InputStreamEntity entity = new InputStreamEntity(content, length);
        entity.setContentType(contentType);
        post.setEntity(entity);
        post.setHeader("Accept", acceptContentType);
        return execute(post);
    }

    public Response postParams(URI uri, Multimap<String, String> params) throws MpacException
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Multimap entries keep repeated keys, so each value becomes its own form field. For
        // example, tag=a and tag=b give tag=a&tag=b.
        for (Map.Entry<String, String> e : params.entries())
        {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        HttpPost post = new HttpPost(uri);
        try
        {
            // UrlEncodedFormEntity without a charset uses HttpClient's default of ISO-8859-1. The
            // checked encoding exception is wrapped so callers see only MpacException.
            post.setEntity(new UrlEncodedFormEntity(pairs));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new MpacException(e);
        }
        return execute(post);
    }

    public Response put(URI uri, byte[] content) throws MpacException
    {
        HttpPut put = new HttpPut(uri);
        // The content type is fixed as application/json, whatever the bytes hold.
        put.setEntity(new ByteArrayEntity(content, ContentType.APPLICATION_JSON));
        return execute(put);
    }

    public Response delete(URI uri) throws MpacException
    {
        return execute(new HttpDelete(uri));
    }

    /**
     * Closes the connections.
     */
    public void destroy()
    {
        try
        {
            // Closing the client releases its pooled connections. Requests made after this call
            // fail.
            client.close();
        }
        catch (IOException e)
        {
            // nothing left to release
        }
    }

    private Response execute(HttpUriRequest request) throws MpacException
    {
        // A new context for each call keeps per-request auth state apart, while the shared cache
        // carries the preemptive schemes.
        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        try
        {
            // Error statuses are returned as responses. Only I/O failures such as timeouts or
            // refused connections become MpacException.
            return new CommonsResponse(client.execute(request, context));
        }
        catch (IOException e)
        {
            throw new MpacException(e);
        }
    }

    private static final class CommonsResponse implements Response
    {
        private final CloseableHttpResponse response;

        CommonsResponse(CloseableHttpResponse response)
        {
            this.response = response;
        }

        public int getStatus()
        {
            return response.getStatusLine().getStatusCode();
        }

        public boolean isEmpty()
        {
            HttpEntity entity = response.getEntity();
            // A body of unknown length (-1, as with chunked transfer) counts as not empty; only a
            // missing entity or an explicit length of 0 does.
            return entity == null || entity.getContentLength() == 0;
        }

        public InputStream getContentStream() throws MpacException
        {
            try
            {
                // An empty response yields a zero-length stream instead of null, so callers can
                // always read from it.
                return isEmpty() ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
            }
            catch (IOException e)
            {
                throw new MpacException(e);
            }
        }

        public void close()
        {
            try
            {
                // Closing the response releases its connection back to the client.
                response.close();
            }
            catch (IOException e)
            {
                // the connection is dropped either way
            }
        }
    }
}
