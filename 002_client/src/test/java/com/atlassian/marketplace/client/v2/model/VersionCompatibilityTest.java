/*
 * Checks whether a version compatibility entry accepts a given application, hosting type and build
 * number. Each test builds an entry with one of three ModelBuilders helpers (server-only with a
 * build range, cloud-only, or server-and-cloud with a build range) and asserts what
 * isCompatibleWith returns. The tests share no state and need no call order. Together they fix
 * that both ends of the range are inclusive, that cloud hosting ignores the build, and that a
 * different application key fails.
 */
package com.atlassian.marketplace.client.v2.model;

import com.atlassian.marketplace.client.api.ApplicationKey;

import org.junit.Test;

import static com.atlassian.marketplace.client.v2.model.HostingType.CLOUD;
import static com.atlassian.marketplace.client.v2.model.HostingType.SERVER;
import static com.atlassian.marketplace.client.v2.model.ModelBuilders.versionCompatibilityForCloud;
import static com.atlassian.marketplace.client.v2.model.ModelBuilders.versionCompatibilityForServer;
import static com.atlassian.marketplace.client.v2.model.ModelBuilders.versionCompatibilityForServerAndCloud;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionCompatibilityTest
{
    /**
     * A build of exactly 100 against a minimum of 100 must pass, so a strict less-than comparison
     * on the lower end would break this test.
     */
    @Test
    public void compatibleWithServerInServerWithBuildEqualToMinimum()
    {
        assertTrue(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.JIRA, SERVER, 100));
    }

    /**
     * The upper end is inclusive too: build 200 against a maximum of 200 is expected to pass.
     */
    @Test
    public void compatibleWithServerInServerWithBuildEqualToMaximum()
    {
        assertTrue(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.JIRA, SERVER, 200));
    }

    @Test
    public void compatibleWithServerInServerWithBuildInsideRange()
    {
        assertTrue(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.JIRA, SERVER, 150));
    }

    /**
     * The server-and-cloud entry repeats the server cases, showing that adding cloud support
     * leaves the server range check unchanged.
     */
    @Test
    public void compatibleWithServerAndCloudInServerWithBuildEqualToMinimum()
    {
        assertTrue(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.JIRA, SERVER, 100));
    }

    @Test
    public void compatibleWithServerAndCloudInServerWithBuildEqualToMaximum()
    {
        assertTrue(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.JIRA, SERVER, 200));
    }

    @Test
    public void compatibleWithServerAndCloudInServerWithBuildInsideRange()
    {
        assertTrue(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.JIRA, SERVER, 150));
    }

    /**
     * The cloud-only builder takes no build bounds, so the 150 passed here is not checked against
     * any range.
     */
    @Test
    public void compatibleWithCloudInCloud()
    {
        assertTrue(versionCompatibilityForCloud(ApplicationKey.JIRA).isCompatibleWith(ApplicationKey.JIRA, CLOUD, 150));
    }

    /**
     * Build 450 is above the maximum of 200, yet cloud hosting passes, so the range is not
     * consulted for cloud.
     */
    @Test
    public void compatibleWithCloudAndServerInCloudRegardlessOfBuild()
    {
        assertTrue(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.JIRA, CLOUD, 450));
    }

    /**
     * A server-only entry rejects cloud hosting even with build 150, which lies inside its range.
     */
    @Test
    public void incompatibleWithServerInCloud()
    {
        assertFalse(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.JIRA, CLOUD, 150));
    }

    @Test
    public void incompatibleWithCloudInServer()
    {
        assertFalse(versionCompatibilityForCloud(ApplicationKey.JIRA).isCompatibleWith(ApplicationKey.JIRA, SERVER, 150));
    }

    /**
     * Build 50 is below the minimum of 100 and must fail.
     */
    @Test
    public void incompatibleWithServerInServerWithBuildLessThanMinimum()
    {
        assertFalse(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.JIRA, SERVER, 50));
    }

    @Test
    public void incompatibleWithServerInServerWithBuildGreaterThanMaximum()
    {
        assertFalse(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.JIRA, SERVER, 2550));
    }

    /**
     * Build 150 lies inside the range, so the failure here comes from the application key,
     * CONFLUENCE against JIRA.
     */
    @Test
    public void incompatibleWithServerInServerWithWrongApplication()
    {
        assertFalse(
            versionCompatibilityForServer(ApplicationKey.JIRA, 100, 200).isCompatibleWith(
                ApplicationKey.CONFLUENCE, SERVER, 150));
    }

    /**
     * For the server-and-cloud entry, builds outside 100 to 200 still fail in server hosting, so
     * cloud support relaxes nothing there.
     */
    @Test
    public void incompatibleWithServerAndCloudInServerWithBuildLessThanMinimum()
    {
        assertFalse(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.JIRA, SERVER, 50));
    }

    @Test
    public void incompatibleWithServerAndCloudInServerWithBuildGreaterThanMaximum()
    {
        assertFalse(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.JIRA, SERVER, 2550));
    }

    /**
     * The application key is checked for the server-and-cloud entry as well.
     */
    @Test
    public void incompatibleWithServerAndCloudInServerWithWrongApplication()
    {
        assertFalse(
            versionCompatibilityForServerAndCloud(
                ApplicationKey.JIRA, 100, 200).isCompatibleWith(ApplicationKey.CONFLUENCE, SERVER, 150));
    }
}
