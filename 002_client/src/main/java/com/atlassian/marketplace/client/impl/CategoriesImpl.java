/*
 * Lists plugin category names, either all of them or those grouped under one application, through
 * the shared ApiHelper. The categories resource URI is given by the constructor.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.impl.representations.PluginCategoriesByAppRepresentation;
import com.atlassian.marketplace.client.model.PluginCategory;
import com.atlassian.marketplace.client.util.UriBuilder;

import java.net.URI;
import java.util.Collection;

/**
 * Plugin categories.
 */
public final class CategoriesImpl
{
    private final ApiHelper api;
    private final URI categories;

    CategoriesImpl(ApiHelper api, URI categories)
    {
        this.api = api;
        this.categories = categories;
    }

    @SuppressWarnings("unchecked")
    public Iterable<String> findAll() throws MpacException
    {
        // The body is decoded as a raw Collection and returned as Iterable<String>, which is why
        // the unchecked warning is suppressed. The element types are whatever the entity decoder
        // produced for the JSON array.
        return api.getRequired(categories, Collection.class);
    }

    public Iterable<PluginCategory> findForApplication(ApplicationKey application) throws MpacException
    {
        // The per-application categories live at <categories>/app/<key>; for example, key k gives
        // <categories>/app/k.
        URI uri = UriBuilder.fromUri(categories).path("app").path(application.getKey()).build();
        return api.getRequired(uri, PluginCategoriesByAppRepresentation.class).getCategories();
    }
}
