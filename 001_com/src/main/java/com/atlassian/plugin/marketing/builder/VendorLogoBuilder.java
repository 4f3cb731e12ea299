/*
 * Gives vendor logo builders their own type, with only the inherited image path.
 */
package com.atlassian.plugin.marketing.builder;

public interface VendorLogoBuilder extends BeanWithImageBuilder {
}
