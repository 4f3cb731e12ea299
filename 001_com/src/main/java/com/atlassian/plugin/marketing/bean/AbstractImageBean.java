/*
 * Shared base for the image beans: it keeps one image path, bound from the required image
 * attribute with whitespace collapsed, or copied from a builder. Validation checks the required
 * fields first, then the path's ending.
 */
package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.BeanWithImageBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;

@XmlAccessorType(XmlAccessType.NONE)
public class AbstractImageBean extends AbstractValidatingBean implements ImageBean {
    @XmlAttribute(name = "image", required = true)
    @XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
    private String imagePath;

    public AbstractImageBean() {
        // An empty default fails the extension check in validate.
        imagePath = "";
    }

    public AbstractImageBean(BeanWithImageBuilder builder) {
        this.imagePath = builder.getImagePath();
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public void validate() {
        super.validate();
        
        // The check is case-sensitive and null-safe: "shot.png" passes, while "shot.PNG", "" or
        // null throw.
        if (!StringUtils.endsWith(getImagePath(), ".jpg") && !StringUtils.endsWith(getImagePath(), ".png") && !StringUtils.endsWith(getImagePath(), ".gif")) {
            throw new IllegalArgumentException("Banner image MUST be a JPG, PNG, or GIF");
        }
    }
}
