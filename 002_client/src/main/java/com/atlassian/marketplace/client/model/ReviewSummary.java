package com.atlassian.marketplace.client.model;

/**
 * The average rating of a plugin and how many reviews it has.
 */
public final class ReviewSummary
{
    Links links;
    float averageStars;
    int count;

    ReviewSummary()
    {
    }

    public Links getLinks() { return links; }

    public float getAverageStars() { return averageStars; }

    public int getCount() { return count; }
}
