/*
 * Holds one page of banners as the server returns it: the page's links, the banners on that page
 * and a total count. All three are passed in together through the public constructor and read back
 * unchanged through the getters.
 */
package com.atlassian.marketplace.client.impl.representations;

import com.atlassian.marketplace.client.model.Banner;
import com.atlassian.marketplace.client.model.Links;

import java.util.List;

/**
 * A page of plugin banners and their total count.
 */
public final class PluginBannersRepresentation
{
    private Links links;
    private List<Banner> banners;
    /**
     * This is the total over all pages, so it can be larger than the size of the banners list.
     */
    private int count;

    private PluginBannersRepresentation()
    {
    }

    public PluginBannersRepresentation(Links links, List<Banner> banners, int count)
    {
        this.links = links;
        this.banners = banners;
        this.count = count;
    }

    public Links getLinks() { return links; }

    public List<Banner> getBanners() { return banners; }

    public int getCount() { return count; }
}
