/*
 * Groups a plugin's visual media. The banner and YouTube id are optional and wrapped in Option,
 * while icons and screenshots are returned as stored and are null when unset.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

import java.util.List;

/**
 * A plugin's icons, banner, video and screenshots.
 */
public final class PluginMedia
{
    Icons icons;
    Banner banner;
    String youtubeId;
    List<Screenshot> screenshots;

    PluginMedia()
    {
    }

    public Icons getIcons() { return icons; }

    public Option<Banner> getBanner() { return Option.option(banner); }

    public Option<String> getYoutubeId() { return Option.option(youtubeId); }

    public List<Screenshot> getScreenshots() { return screenshots; }
}
