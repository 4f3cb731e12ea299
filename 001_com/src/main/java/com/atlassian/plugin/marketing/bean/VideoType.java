/*
 * Single video kind, bound from "youtube" and used as Video's default.
 */
package com.atlassian.plugin.marketing.bean;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VideoType {
	@XmlEnumValue("youtube")
	YOUTUBE
}
