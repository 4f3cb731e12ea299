/*
 * Static factories for the version 2 model. Links come from LinksBuilder, which copies its map on
 * build; products and versions come from a Builder that just returns the instance it was given;
 * compatibilities are set up in one step by a shared private helper.
 */
package com.atlassian.marketplace.client.v2.model;

import com.atlassian.marketplace.client.api.ApplicationKey;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders for the version 2 model objects.
 */
public final class ModelBuilders
{
    private ModelBuilders()
    {
    }

    public static LinksBuilder links() { return new LinksBuilder(); }

    /**
     * The builder holds the very Product it was created with, so every build() returns that same
     * object.
     */
    public static Builder<Product> product() { return new Builder<Product>(new Product()); }

    public static Builder<ProductVersion> productVersion() { return new Builder<ProductVersion>(new ProductVersion()); }

    /**
     * Server only: the build range is set and cloud is false.
     */
    public static VersionCompatibility versionCompatibilityForServer(ApplicationKey application, int minBuild, int maxBuild)
    {
        return versionCompatibility(application, minBuild, maxBuild, false);
    }

    public static VersionCompatibility versionCompatibilityForServerAndCloud(ApplicationKey application, int minBuild,
        int maxBuild)
    {
        return versionCompatibility(application, minBuild, maxBuild, true);
    }

    public static VersionCompatibility versionCompatibilityForCloud(ApplicationKey application)
    {
        // Both builds are null, so VersionCompatibility matches no server build, only cloud.
        return versionCompatibility(application, null, null, true);
    }

    private static VersionCompatibility versionCompatibility(ApplicationKey application, Integer minBuild, Integer maxBuild,
        boolean cloud)
    {
        VersionCompatibility c = new VersionCompatibility();
        c.application = application;
        c.minBuild = minBuild;
        c.maxBuild = maxBuild;
        c.cloud = cloud;
        return c;
    }

    public static final class Builder<T>
    {
        private final T t;

        Builder(T t)
        {
            this.t = t;
        }

        public T build()
        {
            return t;
        }
    }

    public static final class LinksBuilder
    {
        /**
         * Insertion order is kept; putting a rel again replaces its earlier link.
         */
        private final Map<String, Links.Link> links = new LinkedHashMap<String, Links.Link>();

        public LinksBuilder put(String rel, URI uri)
        {
            // Stored as not templated, so Links.get returns it and Links.expand gives none for it.
            return put(rel, uri.toString(), false);
        }

        /**
         * A URI template, with variables in braces.
         */
        public LinksBuilder putTemplate(String rel, String template)
        {
            // Stored as templated, so Links.get gives none for it and only expand yields a URI.
            return put(rel, template, true);
        }

        public LinksBuilder remove(String rel)
        {
            links.remove(rel);
            return this;
        }

        public Links build()
        {
            // Copies the map, so later put or remove calls leave Links already built unchanged.
            return new Links(new LinkedHashMap<String, Links.Link>(links));
        }

        private LinksBuilder put(String rel, String href, boolean templated)
        {
            Links.Link l = new Links.Link();
            l.href = href;
            l.templated = templated;
            links.put(rel, l);
            return this;
        }
    }
}
