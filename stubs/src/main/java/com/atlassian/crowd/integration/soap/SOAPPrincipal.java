// Stand-in for the sign-in service client's principal (a user with attributes).
package com.atlassian.crowd.integration.soap;

public class SOAPPrincipal {
    private boolean active;
    private String name;
    private SOAPAttribute[] attributes = new SOAPAttribute[0];

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAttributes(SOAPAttribute[] attributes) {
        this.attributes = attributes;
    }

    /** The attribute of this name, or null. */
    public SOAPAttribute getAttribute(String name) {
        for (SOAPAttribute a : attributes) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
