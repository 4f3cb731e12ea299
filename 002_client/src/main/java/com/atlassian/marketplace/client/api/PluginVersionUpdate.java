/*
 * Describes changes to one plugin version, identified by plugin key and build number, for a later
 * request. Body fields go into an ordered map under their wire names, mapping typed choices such
 * as AddonType or SupportStatus to their keys. Links and the deployment are kept outside that map.
 * updateVersion seeds the version name and deployable flag from the existing version, and the
 * Builder then writes into that same instance, which build returns. Deployment says whether the
 * artifact sits at a URI or in a local file that must be uploaded.
 */
package com.atlassian.marketplace.client.api;

import com.atlassian.marketplace.client.model.AddonType;
import com.atlassian.marketplace.client.model.LicenseIdentifier;
import com.atlassian.marketplace.client.model.MarketplaceType;
import com.atlassian.marketplace.client.model.Plugin;
import com.atlassian.marketplace.client.model.PluginVersion;
import com.atlassian.marketplace.client.model.SupportStatus;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Changes to one version of a plugin. The fields are kept under their names in the request body;
 * the deployment (which may need an upload first) and the links are kept apart.
 */
public final class PluginVersionUpdate
{
    private final String pluginKey;
    /**
     * Taken from the existing version, and kept apart from the body fields to identify which
     * version is changed.
     */
    private final long buildNumber;
    /**
     * LinkedHashMap keeps fields in insertion order; setting a key again replaces its value but
     * keeps its first position.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    private final Map<String, URI> links = new LinkedHashMap<String, URI>();
    /**
     * Accumulates one map per compatibility call; the same list object is what appears under
     * "compatibilities".
     */
    private final List<Map<String, String>> compatibilities = new ArrayList<Map<String, String>>();
    private Option<Deployment> deployment = Option.none();

    private PluginVersionUpdate(String pluginKey, long buildNumber)
    {
        this.pluginKey = pluginKey;
        this.buildNumber = buildNumber;
    }

    /**
     * Starts from the current version name and deployable flag so that they are present even if no
     * other setter is called.
     */
    public static Builder updateVersion(Plugin plugin, PluginVersion version)
    {
        PluginVersionUpdate u = new PluginVersionUpdate(plugin.getPluginKey(), version.getBuildNumber());
        u.fields.put("version", version.getVersion());
        u.fields.put("deployable", version.isDeployable());
        return new Builder(u);
    }

    public String getPluginKey() { return pluginKey; }

    public long getBuildNumber() { return buildNumber; }

    /**
     * Read-only views: callers see later builder changes but cannot modify the maps through them.
     */
    public Map<String, Object> getFields() { return Collections.unmodifiableMap(fields); }

    public Map<String, URI> getLinks() { return Collections.unmodifiableMap(links); }

    public Option<Deployment> getDeployment() { return deployment; }

    public static final class Builder
    {
        private final PluginVersionUpdate u;

        private Builder(PluginVersionUpdate u)
        {
            this.u = u;
        }

        public Builder addonType(AddonType addonType)
        {
            u.fields.put("pluginSystemVersion", addonType.getKey());
            return this;
        }

        public Builder compatibility(ApplicationKey application, String min, String max)
        {
            // ImmutableMap.of throws NullPointerException if the application name, min or max is
            // null. The application is written by its name, not by its lower-case key.
            u.compatibilities.add(ImmutableMap.of("applicationName", application.getName(), "min", min, "max", max));
            // Re-puts the shared list, so after two calls the field holds a two-element list
            // covering both ranges.
            u.fields.put("compatibilities", u.compatibilities);
            return this;
        }

        public Builder deployment(Deployment deployment)
        {
            // Replaces any earlier deployment; only the last one set is kept.
            u.deployment = Option.some(deployment);
            return this;
        }

        public Builder license(LicenseIdentifier license)
        {
            u.fields.put("license", license.getKey());
            return this;
        }

        public Builder addLink(String rel, URI uri)
        {
            u.links.put(rel, uri);
            return this;
        }

        public Builder marketplaceType(MarketplaceType marketplaceType)
        {
            u.fields.put("marketplaceType", marketplaceType.getKey());
            return this;
        }

        public Builder releaseDate(Date releaseDate)
        {
            // Stores the Date object itself and leaves its text form to whatever encodes the
            // fields.
            u.fields.put("releaseDate", releaseDate);
            return this;
        }

        public Builder stable(boolean stable)
        {
            u.fields.put("stable", stable);
            return this;
        }

        public Builder published(boolean published)
        {
            // The boolean is mapped to a status string: true becomes "Public" and false becomes
            // "Private".
            u.fields.put("status", published ? "Public" : "Private");
            return this;
        }

        public Builder supportStatus(SupportStatus supportStatus)
        {
            u.fields.put("supportType", supportStatus.getKey());
            return this;
        }

        public Builder youtubeId(Option<String> youtubeId)
        {
            // A none stores null under "youtubeId", so the key is still present in the fields,
            // with a null value.
            u.fields.put("youtubeId", youtubeId.getOrElse(null));
            return this;
        }

        public PluginVersionUpdate build()
        {
            return u;
        }
    }

    /**
     * Where the version's artifact is: at a URI (deployable or not) or in a local file to upload.
     */
    public static final class Deployment
    {
        /**
         * Which factory was used: nonDeployable gives false, and both deployable factories give
         * true.
         */
        private final boolean deployable;
        /**
         * Exactly one of uri and file is defined; the URI factories set uri and deployableFromFile
         * sets file.
         */
        private final Option<URI> uri;
        private final Option<File> file;

        private Deployment(boolean deployable, Option<URI> uri, Option<File> file)
        {
            this.deployable = deployable;
            this.uri = uri;
            this.file = file;
        }

        public static Deployment nonDeployable(URI uri)
        {
            return new Deployment(false, Option.some(uri), Option.<File>none());
        }

        public static Deployment deployableFromUri(URI uri)
        {
            return new Deployment(true, Option.some(uri), Option.<File>none());
        }

        public static Deployment deployableFromFile(File file)
        {
            return new Deployment(true, Option.<URI>none(), Option.some(file));
        }

        public boolean isDeployable() { return deployable; }

        public Option<URI> getUri() { return uri; }

        public Option<File> getFile() { return file; }
    }
}
