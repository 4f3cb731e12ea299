package com.atlassian.marketplace.client;

import java.util.Map;

/**
 * Supplies headers that are added to every request.
 */
public interface RequestDecorator
{
    Map<String, String> getRequestHeaders();
}
