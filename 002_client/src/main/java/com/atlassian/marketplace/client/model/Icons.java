/*
 * Holds a plugin's default and tiny icon images, either of which may be absent.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * A plugin's icons.
 */
public final class Icons
{
    /**
     * Jackson also accepts the JSON name default_ for this field when deserializing.
     */
    @JsonAlias("default_")
    Image defaultIcon;
    /**
     * Jackson also accepts the shorter JSON name tiny here.
     */
    @JsonAlias("tiny")
    Image tinyIcon;

    Icons()
    {
    }

    public Option<Image> getDefaultIcon() { return Option.option(defaultIcon); }

    public Option<Image> getTinyIcon() { return Option.option(tinyIcon); }
}
