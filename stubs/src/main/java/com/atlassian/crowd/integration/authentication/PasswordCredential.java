// Stand-in for the sign-in service client's password credential.
package com.atlassian.crowd.integration.authentication;

public class PasswordCredential {
    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
