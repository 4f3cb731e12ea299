/*
 * Wraps one page of items together with the total count over all pages and Option references to
 * this page, the next page and the previous page. A caller can follow getNext until it is none to
 * walk the whole result.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.upm.api.util.Option;

import java.util.Iterator;
import java.util.List;

/**
 * One page of a result list, with references to itself and to the pages around it.
 */
public final class Page<T> implements Iterable<T>
{
    private final List<T> items;
    /**
     * Counts every matching item across all pages, while size counts only the items held on this
     * page.
     */
    private final int totalSize;
    /**
     * The reference that fetches this same page again.
     */
    private final Option<PageReference> reference;
    private final Option<PageReference> next;
    private final Option<PageReference> previous;

    public Page(List<T> items, int totalSize, Option<PageReference> reference, Option<PageReference> next,
        Option<PageReference> previous)
    {
        this.items = items;
        this.totalSize = totalSize;
        this.reference = reference;
        this.next = next;
        this.previous = previous;
    }

    public Iterator<T> iterator()
    {
        // Iterates the list passed to the constructor directly; it is neither copied nor wrapped
        // here.
        return items.iterator();
    }

    public int size() { return items.size(); }

    public int totalSize() { return totalSize; }

    public Option<PageReference> getReference() { return reference; }

    public Option<PageReference> getNext() { return next; }

    public Option<PageReference> getPrevious() { return previous; }
}
