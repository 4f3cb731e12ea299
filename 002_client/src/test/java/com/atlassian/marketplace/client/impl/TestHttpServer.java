/*
 * Tests call create, add rules with respondIf, start the server, make calls against it and then
 * inspect what it recorded. The handler runs on the server's threads while the test thread adds
 * rules and reads requests, hence the copy-on-write lists. Rules are two parallel lists, so
 * condition i goes with response i. The static NamedFunctions turn the server, recorded requests,
 * their headers and HttpHelper responses into values Hamcrest matchers can check.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.test.NamedFunction;
import com.google.common.base.Function;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hamcrest.Matcher;

import static com.atlassian.test.NamedFunction.namedFunction;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;

/**
 * An HTTP server on the loopback interface that records each request and answers by the first rule
 * it matches (200 with no body if none). It also serves as a proxy, since it keeps the request
 * target as sent.
 */
public class TestHttpServer
{
    private final HttpServer server;
    /**
     * Grows with every request and is never cleared; requests() exposes this live list.
     */
    private final List<RequestProperties> requests = new CopyOnWriteArrayList<RequestProperties>();
    private final List<Matcher<? super RequestProperties>> conditions = new CopyOnWriteArrayList<Matcher<? super RequestProperties>>();
    private final List<ResponseSpec> responses = new CopyOnWriteArrayList<ResponseSpec>();

    private TestHttpServer(int port) throws IOException
    {
        // Binds only to the loopback address; a backlog of 0 lets the system choose its default,
        // and port 0 takes any free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context receives every path.
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                // The whole request body is read before choosing a response and kept as UTF-8
                // text; headers are kept as the exchange's own Headers object.
                RequestProperties request = new RequestProperties(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders(), new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
                requests.add(request);
                ResponseSpec response = status(200);
                // Rules are tried in the order respondIf added them and the first match wins; with
                // a rule for any request followed by one for GET, a GET still gets the first
                // response.
                for (int i = 0; i < conditions.size(); i++)
                {
                    if (conditions.get(i).matches(request))
                    {
                        response = responses.get(i);
                        break;
                    }
                }
                for (String[] h : response.headers)
                {
                    exchange.getResponseHeaders().add(h[0], h[1]);
                }
                byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body; passing 0 would mean a chunked
                // body of unknown length.
                exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
                // Closing the response stream completes the exchange.
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        });
    }

    /**
     * The server is bound but not started; call start() after adding any rules needed from the
     * first request.
     */
    public static TestHttpServer create(int port) throws IOException
    {
        return new TestHttpServer(port);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * Appends a rule; earlier rules take priority, and no rule can be removed.
     */
    public void respondIf(Matcher<? super RequestProperties> condition, ResponseSpec response)
    {
        conditions.add(condition);
        responses.add(response);
    }

    public static ResponseSpec status(int status)
    {
        return new ResponseSpec(status);
    }

    public static ResponseSpec proxyAuthChallenge(String challenge)
    {
        // A 407 with Proxy-Authenticate, the HTTP challenge a proxy sends when it requires
        // credentials in Proxy-Authorization.
        return status(407).header("Proxy-Authenticate", challenge);
    }

    public static NamedFunction<TestHttpServer, List<RequestProperties>> requests()
    {
        return namedFunction("requests", new Function<TestHttpServer, List<RequestProperties>>()
        {
            public List<RequestProperties> apply(TestHttpServer server)
            {
                return server.requests;
            }
        });
    }

    /**
     * A header that was not sent gives an empty list instead of null, so emptyIterable can match
     * it; Headers looks names up without regard to case.
     */
    public static NamedFunction<Headers, Iterable<String>> header(final String name)
    {
        return namedFunction("header " + name, new Function<Headers, Iterable<String>>()
        {
            public Iterable<String> apply(Headers headers)
            {
                List<String> values = headers.get(name);
                return values == null ? new ArrayList<String>() : values;
            }
        });
    }

    public static NamedFunction<HttpHelper.Response, Integer> responseStatus()
    {
        return namedFunction("status", new Function<HttpHelper.Response, Integer>()
        {
            public Integer apply(HttpHelper.Response response)
            {
                return response.getStatus();
            }
        });
    }

    /**
     * Reads the response's content stream to its end, so apply it once per response; any failure
     * is rethrown unchecked.
     */
    public static NamedFunction<HttpHelper.Response, String> responseBody()
    {
        return namedFunction("body", new Function<HttpHelper.Response, String>()
        {
            public String apply(HttpHelper.Response response)
            {
                try
                {
                    return new String(ByteStreams.toByteArray(response.getContentStream()), StandardCharsets.UTF_8);
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static final class ResponseSpec
    {
        private final int status;
        /**
         * An empty body by default, which the handler sends as no content.
         */
        private String body = "";
        private final List<String[]> headers = new ArrayList<String[]>();

        private ResponseSpec(int status)
        {
            this.status = status;
        }

        public ResponseSpec body(String body)
        {
            this.body = body;
            return this;
        }

        /**
         * Headers accumulate, so the same name can be added more than once and each value is sent.
         */
        public ResponseSpec header(String name, String value)
        {
            headers.add(new String[] { name, value });
            return this;
        }
    }

    public static final class RequestProperties
    {
        private final String method;
        private final URI uri;
        private final Headers headers;
        private final String body;

        RequestProperties(String method, URI uri, Headers headers, String body)
        {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public static NamedFunction<RequestProperties, String> method()
        {
            return namedFunction("method", new Function<RequestProperties, String>()
            {
                public String apply(RequestProperties r)
                {
                    return r.method;
                }
            });
        }

        public static NamedFunction<RequestProperties, URI> uri()
        {
            return namedFunction("uri", new Function<RequestProperties, URI>()
            {
                public URI apply(RequestProperties r)
                {
                    return r.uri;
                }
            });
        }

        public static NamedFunction<RequestProperties, Headers> headers()
        {
            return namedFunction("headers", new Function<RequestProperties, Headers>()
            {
                public Headers apply(RequestProperties r)
                {
                    return r.headers;
                }
            });
        }

        public static NamedFunction<RequestProperties, String> requestBody()
        {
            return namedFunction("body", new Function<RequestProperties, String>()
            {
                public String apply(RequestProperties r)
                {
                    return r.body;
                }
            });
        }

        /**
         * Matches when the request had no Proxy-Authorization header at all.
         */
        public static Matcher<RequestProperties> requestHasNoProxyAuth()
        {
            return headers().is(header("Proxy-Authorization").is(emptyIterable()));
        }

        public static Matcher<RequestProperties> requestHasProxyAuth()
        {
            return headers().is(header("Proxy-Authorization").is(not(emptyIterable())));
        }

        public static Matcher<RequestProperties> requestHasProxyBasicAuth(String hash)
        {
            // contains needs exactly one Proxy-Authorization value, equal to Basic, a space and
            // the given hash.
            return headers().is(header("Proxy-Authorization").is(contains("Basic " + hash)));
        }

        public static Matcher<RequestProperties> requestHasProxyDigestAuth()
        {
            // Exactly one Proxy-Authorization value, which must start with Digest and a space.
            return headers().is(header("Proxy-Authorization").is(contains(startsWith("Digest "))));
        }
    }
}
