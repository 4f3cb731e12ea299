package com.atlassian.marketplace.client.v2.model;

import com.atlassian.marketplace.client.util.UriBuilder;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.net.URI;
import java.util.Map;

/**
 * The links of a resource by relation; a link may be a URI template.
 */
public final class Links
{
    private final Map<String, Link> links;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    Links(Map<String, Link> links)
    {
        this.links = links;
    }

    public Option<URI> get(String rel)
    {
        Link l = links.get(rel);
        return l == null || l.templated ? Option.<URI>none() : Option.some(URI.create(l.href));
    }

    /**
     * The template of this relation with the values put in for its variables.
     */
    public Option<URI> expand(String rel, Map<String, String> values)
    {
        Link l = links.get(rel);
        if (l == null || !l.templated)
        {
            return Option.none();
        }
        String uri = l.href;
        for (Map.Entry<String, String> e : values.entrySet())
        {
            uri = uri.replace("{" + e.getKey() + "}", UriBuilder.encode(e.getValue()));
        }
        return Option.some(URI.create(uri));
    }

    static final class Link
    {
        String href;
        boolean templated;
    }
}
