// Stand-in for the sign-in service client's principal attribute.
package com.atlassian.crowd.integration.soap;

public class SOAPAttribute {
    private final String name;
    private final String[] values;

    public SOAPAttribute(String name, String value) {
        this.name = name;
        this.values = new String[] {value};
    }

    public String getName() {
        return name;
    }

    public String[] getValues() {
        return values;
    }
}
