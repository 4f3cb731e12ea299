package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.net.URI;
import java.util.List;

/**
 * The links of a resource: each has a relation, a URI and an optional media type, and a relation may
 * have one link per type.
 */
public final class Links
{
    private final List<Link> items;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    Links(List<Link> items)
    {
        this.items = items;
    }

    /**
     * The link of this relation: the JSON one if there are several types.
     */
    public Option<URI> get(String rel)
    {
        Option<URI> json = get(rel, "application/json");
        return json.isDefined() ? json : find(rel, null);
    }

    public Option<URI> get(String rel, String type)
    {
        return find(rel, type);
    }

    private Option<URI> find(String rel, String type)
    {
        for (Link l : items)
        {
            if (l.rel.equals(rel) && (type == null || type.equals(l.type)))
            {
                return Option.some(l.href);
            }
        }
        return Option.none();
    }

    static final class Link
    {
        String rel;
        URI href;
        String type;
    }
}
