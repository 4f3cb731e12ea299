/*
 * Constants and a UTC date helper shared by tests; its links come from the other, non-version-2
 * model package.
 */
package com.atlassian.marketplace.client;

import com.atlassian.marketplace.client.model.Links;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.atlassian.marketplace.client.model.ModelBuilders.links;

/**
 * Shared test values: the fake server's base URI and page links.
 */
public class TestObjectsBase
{
    public static final URI BASE_URI = URI.create("http://fake.marketplace/");
    public static final URI BASE_URI_WITHOUT_SLASH = URI.create("http://fake.marketplace");
    /**
     * Relative URIs, without scheme or host.
     */
    public static final URI LINK_NEXT_URI = URI.create("/next/page");
    public static final URI LINK_PREV_URI = URI.create("/prev/page");
    public static final Links EMPTY_LINKS = links().build();
    public static final Links LINKS_WITH_NEXT = links().put("next", LINK_NEXT_URI).build();
    public static final Links LINKS_WITH_PREV = links().put("prev", LINK_PREV_URI).build();

    /**
     * A UTC time; the month counts from 1.
     */
    public static Date utcDate(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, so equal arguments always give equal
        // Dates.
        c.clear();
        // Calendar counts months from 0, so month 1 becomes 0.
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }
}
