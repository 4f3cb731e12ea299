package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.net.URI;

/**
 * The HTTP requests the client makes. Error statuses come back as responses, not as exceptions.
 */
public interface HttpHelper
{
    Response get(URI uri) throws MpacException;

    Response post(URI uri, InputStream content, long length, String contentType, String acceptContentType)
        throws MpacException;

    /**
     * Posts the parameters as a form.
     */
    Response postParams(URI uri, Multimap<String, String> params) throws MpacException;

    /**
     * Puts a JSON body.
     */
    Response put(URI uri, byte[] content) throws MpacException;

    Response delete(URI uri) throws MpacException;

    interface Response
    {
        int getStatus();

        boolean isEmpty();

        InputStream getContentStream() throws MpacException;

        void close();
    }
}
