/*
 * Reuses the base class's URIs but rebuilds the next and prev links with the version 2
 * ModelBuilders, since TestObjectsBase's links are of the other model's Links type.
 */
package com.atlassian.marketplace.client.v2;

import com.atlassian.marketplace.client.TestObjectsBase;
import com.atlassian.marketplace.client.v2.model.Links;

import java.net.URI;

import static com.atlassian.marketplace.client.v2.model.ModelBuilders.links;

/**
 * Page links for the version 2 tests.
 */
public class TestObjects
{
    public static final URI LINK_NEXT_URI = TestObjectsBase.LINK_NEXT_URI;
    public static final URI LINK_PREV_URI = TestObjectsBase.LINK_PREV_URI;
    public static final Links LINKS_WITH_NEXT = links().put("next", LINK_NEXT_URI).build();
    public static final Links LINKS_WITH_PREV = links().put("prev", LINK_PREV_URI).build();
}
