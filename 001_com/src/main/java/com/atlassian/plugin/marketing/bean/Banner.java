/*
 * Binds the banner element and narrows the allowed image types: the base check accepts jpg, png or
 * gif, then this class rejects anything not ending in ".jpg", so "banner.png" passes the first
 * check and throws here.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.BannerBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Bean describing the plugin banner.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "banner")
public class Banner extends AbstractImageBean {
    public Banner() {
    }

    public Banner(BannerBuilder builder) {
        super(builder);
    }

    @Override
    public void validate() {
        super.validate();

        if (!StringUtils.endsWith(getImagePath(), ".jpg")) {
            throw new IllegalArgumentException("Banner image MUST be a JPG");
        }
    }
}
