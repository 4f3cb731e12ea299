/*
 * Reads and changes plugins through the shared ApiHelper: plugin details, paged searches and
 * banners, recommendations, and version updates. URIs start at the plugins resource URI, with some
 * found by first reading link sets (the plugins resource's own links, or a plugin's links). Static
 * helpers add the hosting, application and pricing query parameters that several requests share. A
 * version update may upload a local artifact first and deletes that upload if the update then
 * fails.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.BannerQuery;
import com.atlassian.marketplace.client.api.Page;
import com.atlassian.marketplace.client.api.PageReference;
import com.atlassian.marketplace.client.api.PluginDetailQuery;
import com.atlassian.marketplace.client.api.PluginQuery;
import com.atlassian.marketplace.client.api.PluginVersionUpdate;
import com.atlassian.marketplace.client.api.PricingQuery;
import com.atlassian.marketplace.client.api.RecommendedPluginsQuery;
import com.atlassian.marketplace.client.impl.representations.ArtifactSubmissionRepresentation;
import com.atlassian.marketplace.client.impl.representations.PluginBannersRepresentation;
import com.atlassian.marketplace.client.impl.representations.PluginRecommendationsRepresentation;
import com.atlassian.marketplace.client.impl.representations.PluginsRepresentation;
import com.atlassian.marketplace.client.model.Banner;
import com.atlassian.marketplace.client.model.Links;
import com.atlassian.marketplace.client.model.Plugin;
import com.atlassian.marketplace.client.model.PluginRecommendation;
import com.atlassian.marketplace.client.model.PluginSummary;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plugins: details, searches, banners, recommendations and version updates.
 */
public final class PluginsImpl
{
    private final ApiHelper api;
    private final URI plugins;

    PluginsImpl(ApiHelper api, URI plugins)
    {
        this.api = api;
        this.plugins = plugins;
    }

    public Option<Plugin> get(PluginDetailQuery query) throws MpacException
    {
        // Detail lookups always send onDemand=false and onPremise=false.
        UriBuilder uri = hosting(UriBuilder.fromUri(plugins), false, false).path(query.getPluginKey());
        for (PluginDetailQuery.Version v : query.getVersion())
        {
            // A version narrows the path. For example, key k with version 1.0 gives
            // .../k/version/1.0, and with isGreaterThan true it gives .../k/version/1.0/update.
            uri.path("version").path(v.getVersion());
            if (v.isGreaterThan())
            {
                uri.path("update");
            }
        }
        application(uri, query.getApplication(), query.getAppBuildNumber());
        pricing(uri, query.getIncludePricing());
        // eval=true is added only when an evaluation license is asked for; otherwise no eval
        // parameter is sent.
        if (query.isEvaluationLicense())
        {
            uri.queryParam("eval", true);
        }
        for (Integer n : query.getLimitVersions())
        {
            uri.queryParam("limit-versions", n);
        }
        for (Integer n : query.getLimitReviews())
        {
            uri.queryParam("limit-reviews", n);
        }
        return api.get(uri.build(), Plugin.class);
    }

    /**
     * A page of plugins; a view's list is found through the plugins resource's links.
     */
    public Page<PluginSummary> find(PluginQuery query) throws MpacException
    {
        // Without a view the search runs on the plugins resource itself.
        URI base = plugins;
        for (PluginQuery.View view : query.getView())
        {
            // A view costs an extra request. The plugins links are read, and the link named by the
            // view's key replaces the base URI.
            base = api.resolve(pluginsLinks().get(view.getKey()), view.getKey());
        }
        // Hosting flags and paging come first. The offset and limit are passed on again so the
        // returned Page can record them.
        UriBuilder uri = ApiHelper.pageParams(hosting(UriBuilder.fromUri(base), query.isOnDemand(), query.isOnPremise()),
            query.getOffset(), query.getLimit());
        application(uri, query.getApplication(), query.getAppBuildNumber());
        for (String category : query.getCategories())
        {
            uri.queryParam("category", category);
        }
        for (PluginQuery.Cost cost : query.getCost())
        {
            uri.queryParam("cost", cost.getKey());
        }
        for (PluginQuery.TreatPartlyFreeAs t : query.getTreatPartlyFreeAs())
        {
            uri.queryParam("treatPartlyFreeAs", t.getKey());
        }
        pricing(uri, query.getIncludePricing());
        return pluginsPage(uri.build(), query.getOffset(), query.getLimit());
    }

    public Page<PluginSummary> getMorePlugins(PageReference ref) throws MpacException
    {
        // Follows a page reference; its URI is resolved through api.resolve, and its own offset
        // and limit are used.
        return pluginsPage(api.resolve(ref.getUri()), ref.getOffset(), ref.getLimit());
    }

    public Page<Banner> findBanners(BannerQuery query) throws MpacException
    {
        // The banners URI comes from the plugins resource's links, so each banner search first
        // makes a limit=0 plugins request.
        URI banners = api.resolve(pluginsLinks().get("banners"), "banners");
        UriBuilder uri = ApiHelper.pageParams(hosting(UriBuilder.fromUri(banners), false, false), query.getOffset(), query.getLimit());
        application(uri, query.getApplication(), query.getAppBuildNumber());
        return bannersPage(uri.build(), query.getOffset(), query.getLimit());
    }

    public Page<Banner> getMoreBanners(PageReference ref) throws MpacException
    {
        return bannersPage(api.resolve(ref.getUri()), ref.getOffset(), ref.getLimit());
    }

    /**
     * Follows the plugin's recommendations link.
     */
    public Iterable<PluginRecommendation> getPluginRecommendations(RecommendedPluginsQuery query) throws MpacException
    {
        // Both limits are set to 0 so the lookup returns the plugin's links without its versions
        // or reviews.
        PluginDetailQuery linksOnly = PluginDetailQuery.builder(query.getPluginKey())
            .limitVersions(Option.some(0)).limitReviews(Option.some(0)).build();
        // The loop body runs at most once and returns from inside it. Reaching the throw below
        // means get found no plugin.
        for (Plugin plugin : get(linksOnly))
        {
            UriBuilder uri = UriBuilder.fromUri(api.resolve(plugin.getLinks().get("bayesian-recommendations"), "bayesian-recommendations"));
            application(uri, query.getApplication(), query.getAppBuildNumber());
            return api.getRequired(uri.build(), PluginRecommendationsRepresentation.class).getRecommendations();
        }
        throw new MpacException("no plugin " + query.getPluginKey());
    }

    /**
     * Uploads the artifact first if it is a local file; if the update then fails, the upload is deleted.
     */
    public void putVersion(PluginVersionUpdate update) throws MpacException
    {
        // Both maps are copied, so adding deployment entries never changes the update's own maps.
        Map<String, Object> body = new LinkedHashMap<String, Object>(update.getFields());
        Map<String, URI> links = new LinkedHashMap<String, URI>(update.getLinks());
        Option<Long> artifactId = Option.none();
        // A deployment can set the binary link, an uploaded artifact id, or both. The upload
        // happens before the PUT so its id can go into the body.
        for (PluginVersionUpdate.Deployment d : update.getDeployment())
        {
            body.put("deployable", d.isDeployable());
            for (URI binary : d.getUri())
            {
                links.put("binary", binary);
            }
            for (File file : d.getFile())
            {
                artifactId = Option.some(upload(file));
                body.put("artifactId", artifactId.get());
            }
        }
        // The links key is sent only when there is at least one link.
        if (!links.isEmpty())
        {
            body.put("links", links);
        }
        // The update goes to <plugins>/<key>/build-number/<n>; for example, key k and build 42
        // give <plugins>/k/build-number/42.
        URI uri = UriBuilder.fromUri(plugins).path(update.getPluginKey()).path("build-number")
            .path(String.valueOf(update.getBuildNumber())).build();
        try
        {
            api.put(uri, body);
        }
        catch (MpacException e)
        {
            // Only an upload made by this call is deleted. Any failure during that delete is
            // swallowed so the original exception is the one rethrown.
            for (Long id : artifactId)
            {
                try
                {
                    api.delete(uploadsUri().path(String.valueOf(id)).build());
                }
                catch (Exception cleanupFailure)
                {
                    // best effort: the failed update is what the caller hears about
                }
            }
            throw e;
        }
    }

    private long upload(File file) throws MpacException
    {
        // The file's name is passed as the file query parameter. The body is the raw bytes with
        // the file's length as the content length.
        URI uri = uploadsUri().queryParam("file", file.getName()).build();
        // try-with-resources closes the file stream whether or not the upload succeeds. A missing
        // file raises FileNotFoundException, an IOException, and becomes MpacException.
        try (InputStream in = new FileInputStream(file))
        {
            return api.post(uri, in, file.length(), "application/octet-stream", ArtifactSubmissionRepresentation.class)
                .getFileInfo().getId();
        }
        catch (IOException e)
        {
            throw new MpacException(e);
        }
    }

    private UriBuilder uploadsUri()
    {
        // Uploads live under the API base at uploads/artifact, not under the plugins resource.
        return UriBuilder.fromUri(api.apiBase).path("uploads").path("artifact");
    }

    /**
     * The plugins resource's links, read without any plugins.
     */
    private Links pluginsLinks() throws MpacException
    {
        // limit=0 asks for the plugins resource with no entries, so only its links matter.
        return api.getRequired(UriBuilder.fromUri(plugins).queryParam("limit", 0).build(), PluginsRepresentation.class).getLinks();
    }

    private Page<PluginSummary> pluginsPage(URI uri, int offset, Option<Integer> limit) throws MpacException
    {
        PluginsRepresentation r = api.getRequired(uri, PluginsRepresentation.class);
        // The next and prev links from the response are handed to api.page along with the count,
        // the offset and the limit.
        return api.page(uri, offset, limit, r.getPlugins(), r.getCount(), r.getLinks().get("next"), r.getLinks().get("prev"));
    }

    private Page<Banner> bannersPage(URI uri, int offset, Option<Integer> limit) throws MpacException
    {
        PluginBannersRepresentation r = api.getRequired(uri, PluginBannersRepresentation.class);
        return api.page(uri, offset, limit, r.getBanners(), r.getCount(), r.getLinks().get("next"), r.getLinks().get("prev"));
    }

    private static UriBuilder hosting(UriBuilder uri, boolean onDemand, boolean onPremise)
    {
        // Both flags are always sent, including as false.
        return uri.queryParam("onDemand", onDemand).queryParam("onPremise", onPremise);
    }

    private static void application(UriBuilder uri, Option<ApplicationKey> application, Option<Long> buildNumber)
    {
        // Each parameter is added only when its Option holds a value; an empty Option adds
        // nothing.
        for (ApplicationKey a : application)
        {
            uri.queryParam("application", a.getKey());
        }
        for (Long b : buildNumber)
        {
            uri.queryParam("buildNumber", b);
        }
    }

    private static void pricing(UriBuilder uri, Option<PricingQuery> pricing)
    {
        for (PricingQuery p : pricing)
        {
            // pricing=true is sent whenever a pricing query is present. licenseType and annual are
            // added only when set.
            uri.queryParam("pricing", true);
            for (String licenseType : p.getLicenseType())
            {
                uri.queryParam("licenseType", licenseType);
            }
            for (Boolean annual : p.getAnnual())
            {
                uri.queryParam("annual", annual);
            }
        }
    }
}
