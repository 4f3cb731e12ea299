package com.atlassian.plugin.marketing.bean;

/**
 * Defines getter contract to use for an image bean
 */
public interface ImageBean extends ValidatingBean {
    /**
     * Path from the image attribute. AbstractImageBean accepts only jpg, png or gif suffixes.
     */
    String getImagePath();
}
