/*
 * Lets client code build model objects whose fields and constructors are package-private. Each
 * factory method returns a builder that wraps one new instance; setter methods write straight into
 * that instance and return the builder for chaining. build hands back that same instance, not a
 * copy. Plain Builder has no setters, so application, banner and the others like them yield
 * objects with every field unset.
 */
package com.atlassian.marketplace.client.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builders for the model objects that a client creates itself rather than reads from the server.
 */
public final class ModelBuilders
{
    private ModelBuilders()
    {
    }

    public static LinksBuilder links() { return new LinksBuilder(); }

    public static Builder<Application> application() { return new Builder<Application>(new Application()); }

    public static Builder<ApplicationSummary> applicationSummary()
    {
        return new Builder<ApplicationSummary>(new ApplicationSummary());
    }

    public static ApplicationVersionBuilder applicationVersion() { return new ApplicationVersionBuilder(); }

    public static Builder<Banner> banner() { return new Builder<Banner>(new Banner()); }

    public static PluginBuilder plugin() { return new PluginBuilder(); }

    public static Builder<PluginCategory> pluginCategory() { return new Builder<PluginCategory>(new PluginCategory()); }

    public static Builder<PluginRecommendation> pluginRecommendation()
    {
        return new Builder<PluginRecommendation>(new PluginRecommendation());
    }

    public static Builder<PluginSummary> pluginSummary() { return new Builder<PluginSummary>(new PluginSummary()); }

    public static PluginVersionBuilder pluginVersion() { return new PluginVersionBuilder(); }

    /**
     * Holds the one object being built. Calling build twice returns the same instance, and a
     * subclass setter called after build still changes it.
     */
    public static class Builder<T>
    {
        final T t;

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
         * LinkedHashMap keeps insertion order, so build emits links in the order they were first
         * put. Putting an existing relation again replaces its URI without moving it.
         */
        private final Map<String, URI> links = new LinkedHashMap<String, URI>();

        public LinksBuilder put(String rel, URI uri)
        {
            links.put(rel, uri);
            return this;
        }

        public LinksBuilder remove(String rel)
        {
            links.remove(rel);
            return this;
        }

        /**
         * Makes a new Link list on each call, one Link per relation with no media type. As a
         * result, Links.get(rel, "application/json") finds none of them, while Links.get(rel)
         * falls back to the untyped link.
         */
        public Links build()
        {
            List<Links.Link> items = new ArrayList<Links.Link>();
            for (Map.Entry<String, URI> e : links.entrySet())
            {
                Links.Link l = new Links.Link();
                l.rel = e.getKey();
                l.href = e.getValue();
                items.add(l);
            }
            return new Links(items);
        }
    }

    public static final class ApplicationVersionBuilder extends Builder<ApplicationVersion>
    {
        ApplicationVersionBuilder()
        {
            super(new ApplicationVersion());
        }

        public ApplicationVersionBuilder buildNumber(long buildNumber)
        {
            t.buildNumber = buildNumber;
            return this;
        }

        public ApplicationVersionBuilder version(String version)
        {
            t.version = version;
            return this;
        }

        public ApplicationVersionBuilder releaseDate(Date releaseDate)
        {
            t.releaseDate = releaseDate;
            return this;
        }

        /**
         * Writes the status text that ApplicationVersion.isPublished compares against. true gives
         * published, so isPublished returns true; false gives unpublished.
         */
        public ApplicationVersionBuilder published(boolean published)
        {
            t.status = published ? "published" : "unpublished";
            return this;
        }
    }

    public static final class PluginBuilder extends Builder<Plugin>
    {
        private final LinksBuilder links = links();

        PluginBuilder()
        {
            super(new Plugin());
        }

        public PluginBuilder pluginKey(String pluginKey)
        {
            t.pluginKey = pluginKey;
            return this;
        }

        /**
         * Follows LinksBuilder.put, so a second call with the same rel replaces the first URI.
         */
        public PluginBuilder addLink(String rel, URI uri)
        {
            links.put(rel, uri);
            return this;
        }

        /**
         * Rebuilds links from the collected entries on each call and overwrites the plugin's
         * links, so links added after an earlier build appear on the next one.
         */
        @Override
        public Plugin build()
        {
            t.links = links.build();
            return t;
        }
    }

    /**
     * Sets only the deployable flag, the version string and the build number; every other
     * PluginVersion field keeps its default.
     */
    public static final class PluginVersionBuilder extends Builder<PluginVersion>
    {
        PluginVersionBuilder()
        {
            super(new PluginVersion());
        }

        public PluginVersionBuilder deployable(boolean deployable)
        {
            t.deployable = deployable;
            return this;
        }

        public PluginVersionBuilder version(String version)
        {
            t.version = version;
            return this;
        }

        public PluginVersionBuilder buildNumber(long buildNumber)
        {
            t.buildNumber = buildNumber;
            return this;
        }
    }
}
