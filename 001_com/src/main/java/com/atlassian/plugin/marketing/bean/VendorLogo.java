/*
 * Binds the vendor-logo element; it adds no rules of its own, so its image path only has to pass
 * the base checks for the required attribute and a jpg, png or gif ending.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.VendorLogoBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean describing the vendor logo.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "vendor-logo")
public class VendorLogo extends AbstractImageBean {
    public VendorLogo() {
    }

	public VendorLogo(VendorLogoBuilder builder) {
		super(builder);
	}
}
