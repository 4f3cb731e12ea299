/*
 * Binds a screenshot element: an image path from the base class plus an optional title with
 * whitespace collapsed. Validation runs the base image checks, then replaces a missing title with
 * an empty string, so a validated screenshot has a non-null title.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.ScreenshotBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Bean describing a screenshot.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "screenshot")
public class Screenshot extends AbstractImageBean {
	@XmlAttribute
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	private String title;
	
	public Screenshot() {
    }
	
	public Screenshot(ScreenshotBuilder builder) {
		super(builder);
		this.title = builder.getTitle();
	}
	
    public String getTitle() {
        return title;
    }

    @Override
    public void validate() {
        // Runs first, so a bad image path throws before the title default is applied.
        super.validate();
        
        if (null == title) {
            this.title = "";
        }
    }
}
