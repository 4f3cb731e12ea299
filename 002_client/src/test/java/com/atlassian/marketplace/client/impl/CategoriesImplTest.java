/*
 * Tests the categories part of the marketplace client the same way: a ClientTester answers only
 * the URI and method pairs that each test registers, so a passing test shows the client requested
 * exactly that resource. The accessor tests cover reading the root resource, failing when the root
 * returns 404, and returning a non-null object. The remaining tests cover listing all category
 * names and listing the categories for one application.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.impl.representations.PluginCategoriesByAppRepresentation;
import com.atlassian.marketplace.client.model.PluginCategory;
import com.atlassian.marketplace.client.util.UriBuilder;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.client.TestObjectsBase.BASE_URI;
import static com.atlassian.marketplace.client.model.ModelBuilders.pluginCategory;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.verify;

public class CategoriesImplTest
{
    private static final PluginCategory CATEGORY_1 = pluginCategory().build();
    /**
     * Categories for one application arrive wrapped with the application's name and key;
     * findForApplication must return the wrapped list, compared by identity.
     */
    private static final PluginCategoriesByAppRepresentation CATEGORIES_BY_APP_REP =
        new PluginCategoriesByAppRepresentation("JIRA", "jira", ImmutableList.of(CATEGORY_1));
    
    ClientTester tester;
    
    @Before
    public void setUp() throws Exception
    {
        tester = new ClientTester(BASE_URI);
        // The categories accessor reads the root resource, so the root is registered for every
        // test.
        tester.mockResource(tester.apiBase, ClientTester.defaultRootResource());
    }
    
    @Test
    public void categoriesAccessorQueriesRootResource() throws Exception
    {
        tester.client.categories();
        verify(tester.httpHelper).get(tester.apiBase);
    }
    
    @Test(expected=MpacException.class)
    public void categoriesAccessorThrowsExceptionIfRootResourceNotAvailable() throws Exception
    {
        tester.mockResourceError(tester.apiBase, 404);
        tester.client.categories();
    }
    
    @Test
    public void categoriesAccessorReturnsNonNullObject() throws Exception
    {
        assertThat(tester.client.categories(), not(nullValue()));
    }
    
    @Test
    public void findAllQueriesCategoriesResource() throws Exception
    {
        // Passing Collection.class makes the decode stub match a request for Collection, instead
        // of the list's concrete runtime class that the two-argument mockResource would use.
        tester.mockResource(categoriesApi().build(), ImmutableList.of("Category1", "Category2"), Collection.class);
        assertThat(tester.client.categories().findAll(), contains("Category1", "Category2"));
    }
    
    @Test
    public void findByAppQueriesByAppResource() throws Exception
    {
        URI uri = categoriesApi().path("app").path("jira").build();
        tester.mockResource(uri, CATEGORIES_BY_APP_REP);
        assertThat(tester.client.categories().findForApplication(ApplicationKey.JIRA),
                contains(sameInstance(CATEGORY_1)));
    }
    
    private UriBuilder categoriesApi()
    {
        return tester.apiUri("categories");
    }
}
