// Stand-in for the sign-in service client factory: every caller shares one in-memory directory.
package com.atlassian.crowd.integration.service.soap.client;

public final class SecurityServerClientFactory {
    private static final SecurityServerClient CLIENT = new SecurityServerClient();

    private SecurityServerClientFactory() {
    }

    public static SecurityServerClient getSecurityServerClient() {
        return CLIENT;
    }
}
