package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.ProductCompatibilityBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Bean describing product compatibility information and version selection.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "product")
public class ProductCompatibility extends AbstractValidatingBean {
	/**
	 * Binds only from ProductEnum's XML values such as "jira"; other text maps to no constant.
	 */
	@XmlAttribute(required = true)
	private ProductEnum name;
	
	/**
	 * Versions stay collapsed strings and are never parsed here, so min is not checked against
	 * max.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	private String min;
	
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	private String max;
    
    public ProductCompatibility() {
    }
	
	public ProductCompatibility(ProductCompatibilityBuilder builder) {
		this.name = builder.getName();
		this.min = builder.getMin();
		this.max = builder.getMax();
	}

    /**
     * Get the name of the product.
     *
     * @return product name
     */
    public ProductEnum getProduct() {
	    // The XML attribute is name; this getter exposes it as the product.
	    return name;
    }

	/**
	 * Returns the value of the min property.
	 *
	 * @return minimum version
	 */
	public String getMin() {
		return min;
	}

    /**
     * Returns the value of the max property.
     *
     * @return maximum version
     */
    public String getMax() {
        return max;
    }
}
