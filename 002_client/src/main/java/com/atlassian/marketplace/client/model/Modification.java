package com.atlassian.marketplace.client.model;

/**
 * The last change to a plugin.
 */
public final class Modification
{
    Modification()
    {
    }
}
