package com.atlassian.plugin.marketing.bean;

import com.atlassian.plugin.marketing.util.BeanUtils;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class AbstractValidatingBean implements ValidatingBean {
    /**
     * Validation method called automatically by JAXB after unmarshalling occurs.
     */
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB finds this private callback by name and signature and calls it after filling each
        // instance, so renaming it disables validation.
        this.validate();
    }

    @Override
    public void validate() {
        // Check the fields marked as required by their annotations.
        BeanUtils.validateRequiredFieldsByAnnotation(this);
    }
}
