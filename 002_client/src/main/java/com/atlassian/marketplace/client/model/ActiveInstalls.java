package com.atlassian.marketplace.client.model;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.annotation.JsonCreator;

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

    /**
     * The server sends only the download count, as the plugin's {@code downloadCount}.
     */
    @JsonCreator
    static ActiveInstalls fromDownloadCount(long downloadCount)
    {
        ActiveInstalls a = new ActiveInstalls();
        a.downloadCount = downloadCount;
        return a;
    }

    public boolean isBundled() { return bundled; }

    public long getDownloadCount() { return downloadCount; }

    public Option<Long> getTotalInstalls() { return Option.option(totalInstalls); }

    public Option<Long> getTotalUsers() { return Option.option(totalUsers); }
}
