package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads entities from response bodies and writes them into request bodies.
 */
public interface EntityEncoding
{
    <T> T decode(InputStream stream, Class<T> type) throws MpacException;

    void encode(OutputStream stream, Object entity) throws MpacException;
}
