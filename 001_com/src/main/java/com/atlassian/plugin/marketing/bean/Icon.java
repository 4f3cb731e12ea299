/*
 * Binds the icon element; it adds no rules, so its image path is validated only by the base checks
 * for the required attribute and a jpg, png or gif ending.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.IconBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean describing the plugin icon.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "icon")
public class Icon extends AbstractImageBean {
    public Icon() {
    }

    public Icon(IconBuilder builder) {
        super(builder);
    }
}
