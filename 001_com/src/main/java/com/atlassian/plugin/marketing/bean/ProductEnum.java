/*
 * Products a compatibility entry may name; JAXB maps each lowercase XML value to its constant, so
 * name="jira" binds to JIRA.
 */
package com.atlassian.plugin.marketing.bean;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ProductEnum {
    @XmlEnumValue("jira")
    JIRA,

    @XmlEnumValue("confluence")
    CONFLUENCE,

    @XmlEnumValue("bamboo")
    BAMBOO,

    @XmlEnumValue("fisheye")
    FISHEYE,
	
    @XmlEnumValue("crucible")
    CRUCIBLE,
	
    @XmlEnumValue("crowd")
    CROWD
}
