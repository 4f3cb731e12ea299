package com.atlassian.marketplace.client.model;

/**
 * The vendor's response to a review.
 */
public final class ReviewResponse
{
    Links links;
    String response;

    ReviewResponse()
    {
    }

    public Links getLinks() { return links; }

    public String getResponse() { return response; }
}
