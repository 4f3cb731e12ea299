/*
 * Adds a title to the image path that a screenshot bean reads from its builder.
 */
package com.atlassian.plugin.marketing.builder;

public interface ScreenshotBuilder extends BeanWithImageBuilder {
    String getTitle();
}
