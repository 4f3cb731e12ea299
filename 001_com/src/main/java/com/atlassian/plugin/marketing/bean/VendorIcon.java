/*
 * Binds the vendor-icon element; it adds no rules of its own, so its image path only has to pass
 * the base checks for the required attribute and a jpg, png or gif ending.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.VendorIconBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean describing the vendor icon.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "vendor-icon")
public class VendorIcon extends AbstractImageBean {
    public VendorIcon() {
    }

	public VendorIcon(VendorIconBuilder builder) {
		super(builder);
	}
}
