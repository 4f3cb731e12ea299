package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * A plugin's banner image, with an optional smaller one for carousels.
 */
public final class Banner
{
    Image image;
    Image carouselImage;

    Banner()
    {
    }

    public Image getImage() { return image; }

    public Option<Image> getCarouselImage() { return Option.option(carouselImage); }
}
