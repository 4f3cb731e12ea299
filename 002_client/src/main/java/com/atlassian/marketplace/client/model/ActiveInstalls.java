package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;

/**
 * How many installs and users a plugin has, and whether it comes bundled.
 */
public final class ActiveInstalls
{
    boolean bundled;
    long downloadCount;
    Long totalInstalls;
    Long totalUsers;

    ActiveInstalls()
    {
    }

    public boolean isBundled() { return bundled; }

    public long getDownloadCount() { return downloadCount; }

    public Option<Long> getTotalInstalls() { return Option.option(totalInstalls); }

    public Option<Long> getTotalUsers() { return Option.option(totalUsers); }
}
