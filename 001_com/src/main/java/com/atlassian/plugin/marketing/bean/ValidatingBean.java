package com.atlassian.plugin.marketing.bean;

/**
 * Interface for beans that are validatable.
 */
public interface ValidatingBean {
    /**
     * Perform business logic validation.  This should be invoked automatically after unmarshalling and also available
     * to be called manually.
     */
    void validate();
}
