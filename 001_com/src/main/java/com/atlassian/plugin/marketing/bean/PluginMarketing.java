package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.PluginMarketingBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of plugin marketing bean.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "atlassian-plugin-marketing")
public class PluginMarketing extends AbstractValidatingBean {
    @XmlElement(name = "icon")
    private Icon icon;

    @XmlElement(name = "logo")
    private Logo logo;
	
    @XmlElement(name = "banner")
    private Banner banner;
	
	@XmlElement(name = "vendor-icon")
	private VendorIcon vendorIcon;
    
	@XmlElement(name = "vendor-logo")
    private VendorLogo vendorLogo;
	
	/**
	 * Screenshots and videos are optional. When a wrapper is absent, the empty list set in the
	 * constructor stays in place.
	 */
	@XmlElementWrapper(name = "screenshots")
	@XmlElement(name = "screenshot")
	private List<Screenshot> screenshots;
	
	@XmlElementWrapper(name = "videos")
	@XmlElement(name = "video")
    private List<Video> videos;

    /**
     * Required wrapper. validate also rejects a document whose wrapper holds no product entries.
     */
    @XmlElementWrapper(name = "compatibility", required = true)
    @XmlElement(name = "product")
    private List<ProductCompatibility> compatibility;

    /**
     * Every field starts non-null, so an empty bean returned after a read failure has empty lists
     * and blank images. It still fails validate because it has no compatibility entries.
     */
    public PluginMarketing() {
		screenshots = new ArrayList<Screenshot>();
		videos = new ArrayList<Video>();
        compatibility = new ArrayList<ProductCompatibility>();

        icon = new Icon();
        logo = new Logo();
        banner = new Banner();
		vendorIcon = new VendorIcon();
		vendorLogo = new VendorLogo();
    }
	
	/**
	 * Uses the builder's values as given. validate replaces null images with blank ones but leaves
	 * null screenshots or videos as null.
	 */
	public PluginMarketing(PluginMarketingBuilder builder) {
		this.icon = builder.getIcon();
		this.logo = builder.getLogo();
		this.banner = builder.getBanner();
		this.vendorIcon = builder.getVendorIcon();
		this.vendorLogo = builder.getVendorLogo();
		this.screenshots = builder.getScreenshots();
		this.videos = builder.getVideos();
		this.compatibility = builder.getCompatibility();
	}

    @Override
    public void validate() {
        // Required-field checks run first, so a missing required field throws before the
        // compatibility check.
        super.validate();

        // Force at least 1 product compatibility to exist.
        if ((null == compatibility) || compatibility.isEmpty()) {
            throw new IllegalArgumentException("Plugin Marketing must contain at least 1 product compatibility.");
        }

        // If any of the images are null, instantiate them here.
        if (null == icon) {
            this.icon = new Icon();
        }

        if (null == logo) {
            this.logo = new Logo();
        }

        if (null == banner) {
            this.banner = new Banner();
        }
		
        if (null == vendorIcon) {
            this.vendorIcon = new VendorIcon();
        }

        if (null == vendorLogo) {
            this.vendorLogo = new VendorLogo();
        }
    }
	
    /**
     * Returns the value of the icon property.
     *
     * @return obj of type {@link Icon}
     */
    public Icon getIcon() {
        return icon;
    }

	/**
     * Returns the value of the logo property.
     *
     * @return obj of type {@link Logo}
     */
	public Logo getLogo() {
		return logo;
	}

    /**
     * Returns the value of the banner property.
     *
     * @return obj of type {@link Banner}
     */
	public Banner getBanner() {
		return banner;
	}
	
    /**
     * Returns the value of the vendor-icon property.
     *
     * @return obj of type {@link VendorIcon}
     */
	public VendorIcon getVendorIcon() {
		return vendorIcon;
	}

    /**
     * Returns the value of the vendor-logo property.
     *
     * @return obj of type {@link VendorLogo}
     */
	public VendorLogo getVendorLogo() {
		return vendorLogo;
	}
	
	/**
	 * Returns the screenshots.
	 */
	public List<Screenshot> getScreenshots() {
		// Null only when a builder supplied null; validate does not replace it.
		return screenshots;
	}
	
	/**
	 * Returns the videos.
	 */
	public List<Video> getVideos() {
		return videos;
	}

    public List<ProductCompatibility> getCompatibility() {
        return compatibility;
    }
}
