/*
 * One review of a plugin: its star rating, date, plugin name and links. The author, the text and
 * the vendor response are each optional, and their getters wrap them in Option.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

import java.util.Date;

/**
 * A user's review of a plugin, with the vendor's response if any.
 */
public final class Review
{
    Links links;
    String pluginName;
    UserSummary author;
    /**
     * A plain int with no range check here; a review with no stars set reads as zero.
     */
    int stars;
    Date date;
    String review;
    ReviewResponse response;

    Review()
    {
    }

    public Links getLinks() { return links; }

    public String getPluginName() { return pluginName; }

    public Option<UserSummary> getAuthor() { return Option.option(author); }

    public int getStars() { return stars; }

    public Date getDate() { return date; }

    public Option<String> getReview() { return Option.option(review); }

    public Option<ReviewResponse> getResponse() { return Option.option(response); }
}
