/*
 * A lighter form of Plugin used in listings: it carries the current version and icons directly
 * instead of full media, versions and reviews, and adds a last-released date. The getters for
 * vendor, summary, last modification, release date and pricing wrap their fields in Option; the
 * rest return fields as stored.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.Date;
import java.util.List;

/**
 * A plugin as listed in search results.
 */
public final class PluginSummary
{
    String name;
    String pluginKey;
    Vendor vendor;
    PluginVersion version;
    Icons icons;
    String summary;
    ReviewSummary reviewSummary;
    List<PluginCategory> categories;
    /**
     * As in Plugin, Jackson also accepts downloadCount as the JSON name here, and ActiveInstalls
     * provides a creator that takes just that count.
     */
    @JsonAlias("downloadCount")
    ActiveInstalls activeInstalls;
    Modification lastModified;
    Date lastReleasedDate;
    List<ApplicationSummary> compatibleApplications;
    Pricing pricing;

    PluginSummary()
    {
    }

    public String getName() { return name; }

    public String getPluginKey() { return pluginKey; }

    public Option<Vendor> getVendor() { return Option.option(vendor); }

    public PluginVersion getVersion() { return version; }

    public Icons getIcons() { return icons; }

    public Option<String> getSummary() { return Option.option(summary); }

    public ReviewSummary getReviewSummary() { return reviewSummary; }

    public List<PluginCategory> getCategories() { return categories; }

    public ActiveInstalls getActiveInstalls() { return activeInstalls; }

    public Option<Modification> getLastModified() { return Option.option(lastModified); }

    public Option<Date> getLastReleasedDate() { return Option.option(lastReleasedDate); }

    public List<ApplicationSummary> getCompatibleApplications() { return compatibleApplications; }

    public Option<Pricing> getPricing() { return Option.option(pricing); }
}
