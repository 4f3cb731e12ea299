/*
 * Answers the client's HTTP calls from a map keyed by URI and method name, which the mock* methods
 * fill before the client runs, and records any request body so that tests can read it back
 * afterwards. Each registered response carries its own mock content stream, and its decode stub is
 * tied to that stream, so one test can register several resources without their bodies mixing.
 * Registering the same URI and method twice keeps only the later response. Encoding runs through a
 * real JSON encoder, while decoding only returns stubbed objects.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.impl.HttpHelper.Response;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static com.atlassian.upm.api.util.Pair.pair;
import static com.google.common.base.Preconditions.checkState;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.when;

/**
 * Test data objects are passed to mock {@link HttpHelper} and {@link EntityEncoding} implementations; when the
 * client code calls HTTP or encoding methods, the mock returns the appropriate object. This allows the tests to
 * exercise the real API client code and to verify which URIs it calls.
 */
public class ClientTesterBase
{
    public final URI apiBase;
    /**
     * Public so that tests can verify calls on it directly, as the accessor tests do with
     * get(apiBase).
     */
    public final HttpHelper httpHelper;
    
    protected final EntityEncoding encoding;
    /**
     * Filled by the mock* methods; a call whose URI and method are not in this map makes the mock
     * throw.
     */
    protected final Map<Pair<URI, String>, Response> responses;
    /**
     * Holds the second argument of the last matching call: a byte array for put, a stream for
     * post, a multimap for postParams. A later call to the same key overwrites the earlier value.
     */
    protected final Map<Pair<URI, String>, Object> receivedData;
    /**
     * The real encoder that the encode stub delegates to.
     */
    protected final JsonEntityEncoding jsonEncoding = new JsonEntityEncoding();
    
    protected ClientTesterBase(String apiBasePath) throws Exception
    {
        apiBase = URI.create("http://fake.marketplace" + apiBasePath + "/");
        httpHelper = mock(HttpHelper.class);
        encoding = mock(EntityEncoding.class);
        responses = new HashMap<>();
        receivedData = new HashMap<>();
        
        // When the client code calls encode(OutputStream, entityObject), the real entity is encoded into the stream.
        doAnswer(mockEncode()).when(encoding).encode(any(OutputStream.class), any(Object.class));
        // When an HttpHelper method is called, we verify that we're expecting this URI with this HTTP method, and
        // then return the corresponding mock response that the test code has previously set up.
        doAnswer(mockHttpAnswer("DELETE")).when(httpHelper).delete(any(URI.class));
        doAnswer(mockHttpAnswer("GET")).when(httpHelper).get(any(URI.class));
        // post and postParams share the POST key, so a test cannot register different responses
        // for the two forms on the same URI.
        doAnswer(mockHttpAnswer("POST")).when(httpHelper).post(any(URI.class), any(InputStream.class), anyLong(),
                anyString(), anyString());
        doAnswer(mockHttpAnswer("POST")).when(httpHelper).postParams(any(URI.class), any(Multimap.class));
        // Only put carries a byte array, which is why getReceivedData can read PUT bodies as text.
        doAnswer(mockHttpAnswer("PUT")).when(httpHelper).put(any(URI.class), any(byte[].class));
    }
    
    private Answer<Response> mockHttpAnswer(final String method)
    {
        return new Answer<Response>() {
            @Override
            public Response answer(InvocationOnMock invocation) throws Throwable
            {
                // Every stubbed HttpHelper method takes the URI as its first argument.
                URI uri = (URI) invocation.getArguments()[0];
                Pair<URI, String> key = Pair.pair(uri, method);
                if (!responses.containsKey(key))
                {
                    // The message lists the registered keys, so a wrong path or query string in
                    // the client is easy to spot.
                    throw new IllegalStateException("unexpected " + method + ": " + uri + " (expected: "
                        + Joiner.on(", ").join(responses.keySet()) + ")");
                }
                // delete and get take only the URI; the other methods record their body argument.
                if (invocation.getArguments().length > 1)
                {
                    receivedData.put(key, invocation.getArguments()[1]);
                }
                // Returns the same Response object on each call, so repeated calls to one URI all
                // see the same status and stream.
                return responses.get(key);
            }
        };
    }

    private Answer<Void> mockEncode()
    {
        return new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable
            {
                OutputStream os = (OutputStream) invocation.getArguments()[0];
                Object entity = invocation.getArguments()[1];
                // Writes real JSON into the client's stream, so tests can assert on the fields as
                // they are actually serialized.
                jsonEncoding.encode(os, entity);
                return null;
            }            
        };
    }
    
    public UriBuilder apiUri(String path)
    {
        return UriBuilder.fromUri(apiBase).path(path);
    }

    static String relativeApiPath(URI uri)
    {
        String s = uri.toString();
        checkState(s.startsWith("http://fake.marketplace"));
        return s.substring("http://fake.marketplace".length());
    }
    
    /**
     * Only status, isEmpty and getContentStream are stubbed; the other Response methods return
     * Mockito defaults.
     */
    Response mockResponse(int status, boolean isEmpty, InputStream mockStream) throws Exception
    {
        Response ret = mock(Response.class);
        when(ret.getStatus()).thenReturn(status);
        when(ret.isEmpty()).thenReturn(isEmpty);
        when(ret.getContentStream()).thenReturn(mockStream);
        return ret;
    }
    
    /**
     * Causes an HTTP GET to the specified URI to return a response whose content is decoded into the given entity.
     */
    @SuppressWarnings("unchecked")
    public <T> void mockResource(URI uri, T rep) throws Exception
    {
        // Uses the object's runtime class as the decode type, so the stub only matches when the
        // client decodes with that exact class; otherwise call the three-argument overload.
        mockResource(uri, rep, (Class<T>) rep.getClass());
    }
    
    @SuppressWarnings("unchecked")
    public <T> void mockResource(URI uri, T rep, Class<T> type) throws Exception
    {
        mockResourceInternal(uri, rep, type, "GET");
    }
    
    /**
     * Sets no decode stub, so if the client decodes anyway, the mocked encoding returns Mockito's
     * default of null.
     */
    public <T> void mockEmptyResponse(URI uri) throws Exception
    {
        final InputStream mockStream = mock(InputStream.class);
        responses.put(pair(uri, "GET"), mockResponse(200, true, mockStream));
    }
    
    public <T> void mockDeleteResource(URI uri, int status) throws Exception
    {
        mockResourceStatusInternal(uri, status, "DELETE");
    }
    
    public <T> void mockPostResource(URI uri, int status) throws Exception
    {
        mockResourceStatusInternal(uri, status, "POST");
    }
    
    @SuppressWarnings("unchecked")
    public <T> void mockPostResourceResponse(URI uri, T responseRep) throws Exception
    {
        mockResourceInternal(uri, responseRep, (Class<T>) responseRep.getClass(), "POST");
    }
    
    public <T> void mockPutResource(URI uri, int status) throws Exception
    {
        mockResourceStatusInternal(uri, status, "PUT");
    }
    
    @SuppressWarnings("unchecked")
    <T> void mockPutResourceResponse(URI uri, T responseRep) throws Exception
    {
        mockResourceInternal(uri, responseRep, (Class<T>) responseRep.getClass(), "PUT");
    }
    
    @SuppressWarnings("unchecked")
    private <T> void mockResourceInternal(URI uri, T rep, Class<T> type, String method) throws Exception
    {
        // A fresh stream for each registration ties this decode stub to this one response.
        final InputStream mockStream = mock(InputStream.class);
        responses.put(pair(uri, method), mockResponse(200, false, mockStream));
        // Matches on this stream and the exact Class, so a decode of the same stream with another
        // class returns null instead of rep.
        when(encoding.decode(mockStream, type)).thenReturn(rep);
    }
    
    public void mockResourceError(URI uri, int status) throws Exception
    {
        // Also replaces an earlier GET registration, as the accessor tests do when they turn the
        // root resource into a 404.
        mockResourceStatusInternal(uri, status, "GET");
    }
    
    public void mockPostResourceError(URI uri, int status) throws Exception
    {
        mockResourceStatusInternal(uri, status, "POST");
    }

    @SuppressWarnings("unchecked")
    void mockResourceStatusInternal(URI uri, int status, String method) throws Exception
    {
        final InputStream mockStream = mock(InputStream.class);
        responses.put(pair(uri, method), mockResponse(status, false, mockStream));
        // Any decode of this response's stream throws, so the test fails if the client parses the
        // body of a status-only response, including the 200s that mockPutResource registers.
        when(encoding.decode(same(mockStream), any(Class.class))).
            thenThrow(new IllegalStateException("encoding.decode should not have been called for this response"));
    }

    public Object getReceivedObject(URI uri, String method) throws Exception
    {
        Pair<URI, String> key = pair(uri, method);
        // Fails with IllegalStateException if no call to this URI and method carried a body.
        checkState(receivedData.containsKey(key));
        return receivedData.get(key);
    }

    public String getReceivedData(URI uri, String method) throws Exception
    {
        // Casts to byte array, so this only works for PUT bodies; String turns the bytes into text
        // using the platform default charset.
        return new String((byte[]) getReceivedObject(uri, method));
    }
}
