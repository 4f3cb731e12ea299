/*
 * Gives the resource clients their shared HTTP plumbing. It normalises the server's base URI, runs
 * GET, POST, PUT and DELETE through HttpHelper, and turns any status of 400 or more into
 * MpacException. Response bodies are decoded and request bodies encoded with EntityEncoding.
 * Relative links are resolved against the base URI, and Page objects with next and previous
 * references are built from a response's paging data. Each request method closes its response in a
 * finally block, whatever the outcome.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.Page;
import com.atlassian.marketplace.client.api.PageReference;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Option;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * What the resource clients share: the server's base URI, requests that decode their answer or fail
 * on an error status, and paging.
 */
public final class ApiHelper
{
    private final URI baseUri;
    public final URI apiBase;
    private final HttpHelper http;
    private final EntityEncoding encoding;

    public ApiHelper(URI baseUri, String apiPath, HttpHelper http, EntityEncoding encoding)
    {
        this.baseUri = baseUri.toString().endsWith("/") ? baseUri : URI.create(baseUri + "/");
        // apiPath is resolved against the normalised base, so a relative apiPath lands under the
        // base path.
        this.apiBase = this.baseUri.resolve(apiPath);
        this.http = http;
        this.encoding = encoding;
    }

    /**
     * The decoded resource, or none if it is not found or empty.
     */
    public <T> Option<T> get(URI uri, Class<T> type) throws MpacException
    {
        HttpHelper.Response r = http.get(uri);
        try
        {
            // A 404 is tested first, because check would otherwise throw for it as for any status
            // of 400 or more. A response that reports itself empty also gives none.
            if (r.getStatus() == 404 || check(uri, r).isEmpty())
            {
                return Option.none();
            }
            return Option.option(encoding.decode(r.getContentStream(), type));
        }
        finally
        {
            // Closing in finally releases the response even when check or decode throws.
            r.close();
        }
    }

    public <T> T getRequired(URI uri, Class<T> type) throws MpacException
    {
        // Iterating the Option runs the body zero or one times: it returns the value if present,
        // and otherwise falls through to the throw.
        for (T t : get(uri, type))
        {
            return t;
        }
        throw new MpacException("no resource at " + uri);
    }

    public <T> T post(URI uri, InputStream content, long length, String contentType, Class<T> type) throws MpacException
    {
        HttpHelper.Response r = http.post(uri, content, length, contentType, "application/json");
        try
        {
            // check throws before decoding, so an error body is never decoded as the expected
            // type.
            return encoding.decode(check(uri, r).getContentStream(), type);
        }
        finally
        {
            r.close();
        }
    }

    public void put(URI uri, Object entity) throws MpacException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The whole entity is encoded into memory first, and its bytes are then sent as the
        // request body.
        encoding.encode(body, entity);
        HttpHelper.Response r = http.put(uri, body.toByteArray());
        try
        {
            check(uri, r);
        }
        finally
        {
            r.close();
        }
    }

    public void delete(URI uri) throws MpacException
    {
        HttpHelper.Response r = http.delete(uri);
        try
        {
            check(uri, r);
        }
        finally
        {
            r.close();
        }
    }

    /**
     * The link resolved against the base URI.
     */
    public URI resolve(Option<URI> link, String rel) throws MpacException
    {
        // An absent link is reported with its relation name instead of returning a URI.
        if (!link.isDefined())
        {
            throw new MpacException("missing link: " + rel);
        }
        return resolve(link.get());
    }

    public URI resolve(URI uri)
    {
        // Relative URIs are placed under the normalised base; an absolute URI is returned
        // unchanged by URI.resolve.
        return baseUri.resolve(uri);
    }

    /**
     * A page read from uri with this offset and limit; the next and previous pages keep the limit,
     * or take the size of this page if there was none.
     */
    public <T> Page<T> page(URI uri, int offset, Option<Integer> limit, List<T> items, int totalSize,
        Option<URI> next, Option<URI> previous)
    {
        // For example, offset 40 with no limit and 25 items gives step 25: next is offset 65 with
        // limit 25, and previous is offset 15. Offset 10 with step 25 gives previous offset 0,
        // because of the Math.max clamp.
        int step = limit.getOrElse(items.size());
        return new Page<T>(items, totalSize, Option.some(new PageReference(uri, offset, limit)),
            next.isDefined() ? Option.some(new PageReference(next.get(), offset + step, Option.some(step))) : Option.<PageReference>none(),
            previous.isDefined() ? Option.some(new PageReference(previous.get(), Math.max(0, offset - step), Option.some(step)))
                : Option.<PageReference>none());
    }

    /**
     * Adds the offset (unless 0) and the limit (if any) of a page.
     */
    public static UriBuilder pageParams(UriBuilder uri, int offset, Option<Integer> limit)
    {
        // Zero and negative offsets are both omitted, so the server's default start applies.
        if (offset > 0)
        {
            uri.queryParam("offset", offset);
        }
        // The loop body runs only when a limit is present, adding it once.
        for (Integer n : limit)
        {
            uri.queryParam("limit", n);
        }
        return uri;
    }

    private static HttpHelper.Response check(URI uri, HttpHelper.Response r) throws MpacException
    {
        // Only 4xx and 5xx fail here; any status below 400, including redirects, passes through as
        // success.
        if (r.getStatus() >= 400)
        {
            throw new MpacException("status " + r.getStatus() + " from " + uri);
        }
        return r;
    }
}
