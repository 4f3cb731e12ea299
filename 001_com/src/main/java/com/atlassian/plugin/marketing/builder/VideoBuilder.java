/*
 * Gives a video's URL, title and type; unlike the image builders, it carries no image path.
 */
package com.atlassian.plugin.marketing.builder;

import com.atlassian.plugin.marketing.bean.VideoType;

public interface VideoBuilder {
    String getUrl();

    String getTitle();

    VideoType getType();
}
