/*
 * Checks DefaultMarketplaceClient.isReachable through ClientTester, whose httpHelper is a Mockito
 * mock. setUp makes a GET of apiBase return the default root resource. Individual tests then
 * verify that call, or replace the reply with a 404 error and expect false.
 */
package com.atlassian.marketplace.client.impl;

import java.net.HttpURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.marketplace.client.TestObjectsBase.BASE_URI;
import static com.atlassian.marketplace.client.TestObjectsBase.BASE_URI_WITHOUT_SLASH;
import static com.atlassian.marketplace.client.impl.ClientTester.defaultRootResource;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

@RunWith(MockitoJUnitRunner.class)
public class DefaultMarketplaceClientTest
{
    ClientTester tester;
    
    @Before
    public void setUp() throws Exception
    {
        tester = new ClientTester(BASE_URI);
        tester.mockResource(tester.apiBase, defaultRootResource());
    }

    @Test
    public void isReachableQueriesRootResource() throws Exception
    {
        tester.client.isReachable();
        
        // verify with no count demands exactly one GET of apiBase.
        verify(tester.httpHelper).get(tester.apiBase);
    }

    @Test
    public void isReachableReturnsTrueIfRootQuerySucceeds() throws Exception
    {
        assertTrue(tester.client.isReachable());
    }
    
    @Test
    public void isReachableReturnsFalseIfRootQueryFails() throws Exception
    {
        tester.mockResourceError(tester.apiBase, HttpURLConnection.HTTP_NOT_FOUND);
        
        assertFalse(tester.client.isReachable());
    }
    
    @Test
    public void isReachableQueryIsNotCached() throws Exception
    {
        tester.client.isReachable();
        // The error is set up only after a successful first call, so a false result proves the
        // second call queried the server again instead of reusing the earlier answer.
        tester.mockResourceError(tester.apiBase, HttpURLConnection.HTTP_NOT_FOUND);
        
        assertFalse(tester.client.isReachable());
    }
    
    @Test
    public void baseUriWithoutTrailingSlashIsNormalized() throws Exception
    {
        // Replaces the tester built in setUp with one whose base URI lacks the trailing slash; the
        // root resource must be mocked again for it.
        tester = new ClientTester(BASE_URI_WITHOUT_SLASH);
        tester.mockResource(tester.apiBase, defaultRootResource());
        
        tester.client.isReachable();

        verify(tester.httpHelper).get(tester.apiBase); // we don't end up querying the URI without a slash
    }
}
