package com.atlassian.plugin.marketing.builder;

/** What the image beans read from their builders. */
public interface BeanWithImageBuilder {
    String getImagePath();
}
