/*
 * Models one plugin in full: identity, vendor, text, reviews, categories, install counts,
 * versions, media, compatible applications and pricing. Most getters return fields as stored. The
 * getters for vendor, summary, description, last modification and pricing wrap their field in
 * Option, and the version list and count are read through the nested Versions object.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.Date;
import java.util.List;

/**
 * A plugin with its details, reviews and versions.
 */
public final class Plugin
{
    Links links;
    Date creationDate;
    String name;
    String pluginKey;
    Vendor vendor;
    String summary;
    String description;
    ReviewSummary reviewSummary;
    Reviews reviews;
    List<PluginCategory> categories;
    /**
     * Jackson also accepts downloadCount as the JSON name of this field, and ActiveInstalls has a
     * creator that takes just that count.
     */
    @JsonAlias("downloadCount")
    ActiveInstalls activeInstalls;
    Modification lastModified;
    PluginVersion version;
    Versions versions;
    PluginMedia media;
    List<ApplicationSummary> compatibleApplications;
    Pricing pricing;

    Plugin()
    {
    }

    /**
     * The count is stored separately from the list and is not derived from the list's size.
     */
    static final class Versions
    {
        List<PluginVersion> versions;
        int count;
    }

    public Links getLinks() { return links; }

    public Date getCreationDate() { return creationDate; }

    public String getName() { return name; }

    public String getPluginKey() { return pluginKey; }

    public Option<Vendor> getVendor() { return Option.option(vendor); }

    public Option<String> getSummary() { return Option.option(summary); }

    public Option<String> getDescription() { return Option.option(description); }

    public ReviewSummary getReviewSummary() { return reviewSummary; }

    public Reviews getReviews() { return reviews; }

    public List<PluginCategory> getCategories() { return categories; }

    public ActiveInstalls getActiveInstalls() { return activeInstalls; }

    public Option<Modification> getLastModified() { return Option.option(lastModified); }

    /**
     * The version asked for, else the latest one the server shows.
     */
    public PluginVersion getVersion() { return version; }

    /**
     * Throws NullPointerException when versions was never set, as for a plugin made by
     * PluginBuilder. getVersions below does the same.
     */
    public int getVersionCount() { return versions.count; }

    public List<PluginVersion> getVersions() { return versions.versions; }

    public PluginMedia getMedia() { return media; }

    public List<ApplicationSummary> getCompatibleApplications() { return compatibleApplications; }

    public Option<Pricing> getPricing() { return Option.option(pricing); }
}
