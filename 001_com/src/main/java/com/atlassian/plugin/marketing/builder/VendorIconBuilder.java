/*
 * Gives vendor icon builders their own type, with only the inherited image path.
 */
package com.atlassian.plugin.marketing.builder;

public interface VendorIconBuilder extends BeanWithImageBuilder {
}
