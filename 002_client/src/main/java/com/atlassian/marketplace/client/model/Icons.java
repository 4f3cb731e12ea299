package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * A plugin's icons.
 */
public final class Icons
{
    Image defaultIcon;
    Image tinyIcon;

    Icons()
    {
    }

    public Option<Image> getDefaultIcon() { return Option.option(defaultIcon); }

    public Option<Image> getTinyIcon() { return Option.option(tinyIcon); }
}
