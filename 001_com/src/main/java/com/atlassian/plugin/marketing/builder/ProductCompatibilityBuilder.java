/*
 * Gives a product and the minimum and maximum version strings of its compatibility range.
 */
package com.atlassian.plugin.marketing.builder;

import com.atlassian.plugin.marketing.bean.ProductEnum;

public interface ProductCompatibilityBuilder {
    ProductEnum getName();

    String getMin();

    String getMax();
}
