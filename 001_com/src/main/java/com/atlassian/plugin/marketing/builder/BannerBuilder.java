/*
 * Gives banner builders their own type; a banner bean reads only the inherited image path.
 */
package com.atlassian.plugin.marketing.builder;

public interface BannerBuilder extends BeanWithImageBuilder {
}
