package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.builder.VideoBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Bean describing a video.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "video")
public class Video extends AbstractValidatingBean {
	/**
	 * VideoType has only youtube, so any other value maps to no constant.
	 */
	@XmlAttribute
	private VideoType type;
	
	@XmlAttribute
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	private String title;
	
	/**
	 * Only url is required. Its content is not checked here.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	private String url;
	
	/**
	 * YOUTUBE is set here and again in validate, because the builder constructor may pass a null
	 * type.
	 */
	public Video() {
		this.type = VideoType.YOUTUBE;
    }
	
	public Video(VideoBuilder builder) {
		this.url = builder.getUrl();
		this.title = builder.getTitle();
		this.type = builder.getType();
	}

    /**
     * Validates the bean and fills in defaults for a missing type or title.
     */
    public void validate() {
        super.validate();

        if (null == type) {
            this.type = VideoType.YOUTUBE;
        }

        if (null == title) {
            this.title = "";
        }
    }
	
    /**
     * Get the type of video.
     *
     * @return Enum of type {@link VideoType}
     */
    public VideoType getType() {
        return type;
    }

    /**
     * Get the title of the video.
     *
     * @return obj of type {@link String}
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the URL for the video.
     *
     * @return obj of type {@link String}
     */
    public String getUrl() {
        return url;
    }
}
