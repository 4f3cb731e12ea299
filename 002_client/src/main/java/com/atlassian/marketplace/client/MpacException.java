package com.atlassian.marketplace.client;

/**
 * A failed request to the server: an error status, a missing resource or link, or an I/O error.
 */
public class MpacException extends Exception
{
    public MpacException(String message)
    {
        super(message);
    }

    public MpacException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The server's answer could not be read as the expected entity.
     */
    public static class InvalidResponseError extends MpacException
    {
        public InvalidResponseError(Throwable cause)
        {
            super(cause);
        }
    }
}
