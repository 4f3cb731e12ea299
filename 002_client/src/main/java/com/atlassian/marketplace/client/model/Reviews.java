/*
 * A list of reviews with its links; both are returned as stored and are null until set.
 */
package com.atlassian.marketplace.client.model;

import java.util.List;

/**
 * Reviews of a plugin.
 */
public final class Reviews
{
    Links links;
    List<Review> reviews;

    Reviews()
    {
    }

    public Links getLinks() { return links; }

    public List<Review> getReviews() { return reviews; }
}
