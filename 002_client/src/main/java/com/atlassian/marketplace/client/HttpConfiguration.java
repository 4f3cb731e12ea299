/*
 * Holds the client's HTTP settings: server credentials, a request decorator and a proxy
 * configuration, each an Option that starts as none. Both this class and ProxyConfiguration are
 * filled only through their Builders, which write into one instance and return that same instance
 * from build. A proxy pairs an optional host with optional auth parameters, and the auth
 * parameters combine Credentials with a BASIC or DIGEST method. Credentials, ProxyHost and
 * ProxyAuthParams are immutable once constructed.
 */
package com.atlassian.marketplace.client;

import com.atlassian.upm.api.util.Option;

/**
 * How the client talks HTTP: server credentials, extra headers and an optional proxy.
 */
public final class HttpConfiguration
{
    /**
     * Every setting defaults to none, so a configuration built with no builder calls has no
     * credentials, no extra headers and no proxy.
     */
    private Option<Credentials> credentials = Option.none();
    private Option<RequestDecorator> requestDecorator = Option.none();
    private Option<ProxyConfiguration> proxyConfiguration = Option.none();

    public static Builder builder()
    {
        return new Builder();
    }

    public Option<Credentials> getCredentials() { return credentials; }

    public Option<RequestDecorator> getRequestDecorator() { return requestDecorator; }

    public Option<ProxyConfiguration> getProxyConfiguration() { return proxyConfiguration; }

    public static final class Builder
    {
        /**
         * The single instance this builder fills; build returns it rather than a copy, so every
         * build call on one builder yields the same object.
         */
        private final HttpConfiguration c = new HttpConfiguration();

        public Builder credentials(Option<Credentials> credentials)
        {
            c.credentials = credentials;
            return this;
        }

        public Builder requestDecorator(Option<RequestDecorator> requestDecorator)
        {
            c.requestDecorator = requestDecorator;
            return this;
        }

        public Builder proxyConfiguration(Option<ProxyConfiguration> proxyConfiguration)
        {
            c.proxyConfiguration = proxyConfiguration;
            return this;
        }

        public HttpConfiguration build()
        {
            return c;
        }
    }

    /**
     * An immutable username and password pair, used for the server and also inside
     * ProxyAuthParams.
     */
    public static final class Credentials
    {
        private final String username;
        private final String password;

        public Credentials(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        public String getUsername() { return username; }

        public String getPassword() { return password; }
    }

    /**
     * Optional proxy host and optional proxy authentication; built the same way as the outer
     * class, with its Builder returning its one instance from build.
     */
    public static final class ProxyConfiguration
    {
        private Option<ProxyHost> proxyHost = Option.none();
        private Option<ProxyAuthParams> authParams = Option.none();

        public static Builder builder()
        {
            return new Builder();
        }

        public Option<ProxyHost> getProxyHost() { return proxyHost; }

        public Option<ProxyAuthParams> getAuthParams() { return authParams; }

        public static final class Builder
        {
            /**
             * Filled by the setters and returned as is from build, so two builds from this builder
             * share one object.
             */
            private final ProxyConfiguration p = new ProxyConfiguration();

            public Builder proxyHost(Option<ProxyHost> proxyHost)
            {
                p.proxyHost = proxyHost;
                return this;
            }

            public Builder authParams(Option<ProxyAuthParams> authParams)
            {
                p.authParams = authParams;
                return this;
            }

            public ProxyConfiguration build()
            {
                return p;
            }
        }
    }

    /**
     * Proxy host name and port, stored without any check on either value.
     */
    public static final class ProxyHost
    {
        private final String hostname;
        private final int port;

        public ProxyHost(String hostname, int port)
        {
            this.hostname = hostname;
            this.port = port;
        }

        public String getHostname() { return hostname; }

        public int getPort() { return port; }
    }

    /**
     * The credentials to send to the proxy and the method used to send them.
     */
    public static final class ProxyAuthParams
    {
        private final Credentials credentials;
        private final ProxyAuthMethod method;

        public ProxyAuthParams(Credentials credentials, ProxyAuthMethod method)
        {
            this.credentials = credentials;
            this.method = method;
        }

        public Credentials getCredentials() { return credentials; }

        public ProxyAuthMethod getMethod() { return method; }
    }

    /**
     * The two proxy authentication schemes a ProxyAuthParams can name.
     */
    public enum ProxyAuthMethod
    {
        BASIC, DIGEST
    }
}
