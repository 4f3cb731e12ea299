/*
 * Value object that names a page by URI, offset and optional limit. equals and hashCode both use
 * all three parts, so two references to the same URI with different offsets or limits are
 * different keys.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.util.Objects;

/**
 * Where a page is fetched from, and the offset and limit it stands for.
 */
public final class PageReference
{
    private final URI uri;
    private final int offset;
    private final Option<Integer> limit;

    public PageReference(URI uri, int offset, Option<Integer> limit)
    {
        this.uri = uri;
        this.offset = offset;
        this.limit = limit;
    }

    public URI getUri() { return uri; }

    public int getOffset() { return offset; }

    public Option<Integer> getLimit() { return limit; }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PageReference))
        {
            return false;
        }
        PageReference r = (PageReference) o;
        // All three parts must match; a PageReference is never equal to an object of another
        // class.
        return uri.equals(r.uri) && offset == r.offset && limit.equals(r.limit);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, offset, limit);
    }

    @Override
    public String toString()
    {
        // Readable form for messages: the URI, then the offset and the limit Option in that order.
        return uri + " offset " + offset + " limit " + limit;
    }
}
