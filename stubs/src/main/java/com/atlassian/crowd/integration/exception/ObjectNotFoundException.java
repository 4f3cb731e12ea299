// Stand-in for the sign-in service client's exception of this name (see SecurityServerClient).
package com.atlassian.crowd.integration.exception;

public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
