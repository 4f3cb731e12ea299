/*
 * Splits the base URI into a scheme-and-authority prefix, a raw path and a raw query. path and
 * queryParam append to the last two, and build joins the three parts again. Any fragment of the
 * base is dropped.
 */
package com.atlassian.marketplace.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Builds a URI from a base (whose query it keeps) by adding path segments and query parameters, in
 * the order they are given.
 */
public final class UriBuilder
{
    private final String prefix;
    private final StringBuilder path;
    private final StringBuilder query;

    private UriBuilder(URI uri)
    {
        // Raw forms keep the base's existing percent-escapes instead of decoding them and later
        // encoding them a second time.
        prefix = (uri.getScheme() == null ? "" : uri.getScheme() + ":")
            + (uri.getRawAuthority() == null ? "" : "//" + uri.getRawAuthority());
        path = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
        query = new StringBuilder(uri.getRawQuery() == null ? "" : uri.getRawQuery());
    }

    public static UriBuilder fromUri(URI uri)
    {
        return new UriBuilder(uri);
    }

    public static UriBuilder fromUri(String uri)
    {
        return new UriBuilder(URI.create(uri));
    }

    /**
     * Adds one path segment, encoded.
     */
    public UriBuilder path(String segment)
    {
        if (path.length() == 0 || path.charAt(path.length() - 1) != '/')
        {
            path.append('/');
        }
        path.append(encode(segment));
        return this;
    }

    /**
     * Adds name=value for each value.
     */
    public UriBuilder queryParam(String name, Object... values)
    {
        for (Object value : values)
        {
            // Each value makes its own pair joined by &, so queryParam("k", 1, 2) adds k=1&k=2. A
            // null value becomes the text null.
            query.append(query.length() == 0 ? "" : "&").append(encode(name)).append('=').append(encode(String.valueOf(value)));
        }
        return this;
    }

    public URI build()
    {
        return URI.create(prefix + path + (query.length() == 0 ? "" : "?" + query));
    }

    public static String encode(String s)
    {
        try
        {
            // URLEncoder turns spaces into +, and this replaces them with %20; a literal plus is
            // already %2B. For example, "a b+c" becomes a%20b%2Bc.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
