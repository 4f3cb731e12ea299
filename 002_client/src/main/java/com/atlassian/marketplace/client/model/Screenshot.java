package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * A screenshot, with an optional smaller image for carousels.
 */
public final class Screenshot
{
    String name;
    Image image;
    Image carouselImage;

    Screenshot()
    {
    }

    public String getName() { return name; }

    public Image getImage() { return image; }

    public Option<Image> getCarouselImage() { return Option.option(carouselImage); }
}
