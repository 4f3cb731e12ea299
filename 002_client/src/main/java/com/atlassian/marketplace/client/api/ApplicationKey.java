package com.atlassian.marketplace.client.api;

/**
 * Identifies an application. The key is lower case in URIs and compares ignoring case; the name is
 * how the application is written in request bodies.
 */
public final class ApplicationKey
{
    public static final ApplicationKey JIRA = new ApplicationKey("jira", "JIRA");
    public static final ApplicationKey CONFLUENCE = new ApplicationKey("confluence", "Confluence");

    private final String key;
    private final String name;

    private ApplicationKey(String key, String name)
    {
        this.key = key;
        this.name = name;
    }

    public static ApplicationKey valueOf(String key)
    {
        for (ApplicationKey k : new ApplicationKey[] { JIRA, CONFLUENCE })
        {
            if (k.key.equalsIgnoreCase(key))
            {
                return k;
            }
        }
        return new ApplicationKey(key.toLowerCase(), key);
    }

    public String getKey() { return key; }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ApplicationKey && key.equals(((ApplicationKey) o).key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
