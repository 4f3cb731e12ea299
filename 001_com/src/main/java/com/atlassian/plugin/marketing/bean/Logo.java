/*
 * Binds the logo element; it adds no rules, so its image path only has to pass the base checks for
 * the required attribute and a jpg, png or gif ending.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.LogoBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean describing the plugin logo.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "logo")
public class Logo extends AbstractImageBean {
    public Logo() {
    }
	
	public Logo(LogoBuilder builder) {
		super(builder);
	}
}
