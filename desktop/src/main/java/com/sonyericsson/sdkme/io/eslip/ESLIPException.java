package com.sonyericsson.sdkme.io.eslip;

/**
 * Exception class for exceptions in the ESLIP implementation.
 */
public class ESLIPException extends Exception
{
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public ESLIPException()
    {
        super();
    }

    public ESLIPException(String msg)
    {
        super(msg);
    }
}
