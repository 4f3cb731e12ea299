// Stand-in for the sign-in service client: instead of calling the server, it keeps the
// principals and their passwords in memory for this JVM. Groups are never assigned here.
package com.atlassian.crowd.integration.service.soap.client;

import com.atlassian.crowd.integration.authentication.PasswordCredential;
import com.atlassian.crowd.integration.exception.InvalidAuthenticationException;
import com.atlassian.crowd.integration.exception.ObjectNotFoundException;
import com.atlassian.crowd.integration.soap.SOAPPrincipal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SecurityServerClient {
    private final ConcurrentMap<String, SOAPPrincipal> principals = new ConcurrentHashMap<String, SOAPPrincipal>();
    private final ConcurrentMap<String, String> passwords = new ConcurrentHashMap<String, String>();

    SecurityServerClient() {
    }

    public void authenticatePrincipalSimple(String name, String password) throws InvalidAuthenticationException {
        SOAPPrincipal p = principals.get(name);
        if (p == null || !p.isActive() || !password.equals(passwords.get(name))) {
            throw new InvalidAuthenticationException("Invalid user or password: " + name);
        }
    }

    public String[] findGroupMemberships(String name) throws ObjectNotFoundException {
        findPrincipalByName(name);
        // Always an empty array in this stub once the principal exists; the real client gets the
        // principal's group memberships from the server.
        return new String[0];
    }

    public SOAPPrincipal findPrincipalByName(String name) throws ObjectNotFoundException {
        SOAPPrincipal p = principals.get(name);
        if (p == null) {
            throw new ObjectNotFoundException("No principal " + name);
        }
        return p;
    }

    public void addPrincipal(SOAPPrincipal principal, PasswordCredential credential) {
        if (principals.putIfAbsent(principal.getName(), principal) != null) {
            throw new IllegalArgumentException("Principal exists: " + principal.getName());
        }
        passwords.put(principal.getName(), credential.getCredential());
    }

    public void updatePrincipalCredential(String name, PasswordCredential credential) throws ObjectNotFoundException {
        findPrincipalByName(name);
        passwords.put(name, credential.getCredential());
    }
}
