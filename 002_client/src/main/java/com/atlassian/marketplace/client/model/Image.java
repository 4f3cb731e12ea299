/*
 * Describes an image by its size, optional content type and links; the image's own URI is the link
 * with relation binary.
 */
package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

import java.net.URI;

/**
 * An image; its links hold the image itself ("binary").
 */
public final class Image
{
    Links links;
    int width;
    int height;
    String imageContentType;

    Image()
    {
    }

    public Links getLinks() { return links; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Option<String> getImageContentType() { return Option.option(imageContentType); }

    /**
     * Goes through Links.get, so a JSON-typed binary link wins over others. It returns null when
     * there is no binary link, and throws NullPointerException if links itself is null.
     */
    public URI getImageUri() { return links.get("binary").getOrElse(null); }
}
