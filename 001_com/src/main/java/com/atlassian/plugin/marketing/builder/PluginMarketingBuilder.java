/*
 * Supplies all of a plugin's marketing data: single beans for icon, logo, banner and vendor
 * images, plus lists of screenshots, videos and product compatibility ranges.
 */
package com.atlassian.plugin.marketing.builder;

import com.atlassian.plugin.marketing.bean.*;

import java.util.List;

public interface PluginMarketingBuilder {
    Icon getIcon();

    Logo getLogo();

    Banner getBanner();

    VendorIcon getVendorIcon();

    VendorLogo getVendorLogo();

    List<Screenshot> getScreenshots();

    List<Video> getVideos();

    List<ProductCompatibility> getCompatibility();
}
