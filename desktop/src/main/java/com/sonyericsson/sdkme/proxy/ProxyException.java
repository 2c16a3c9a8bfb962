/*
 * A checked exception with an optional detail message and no extra fields.
 */
package com.sonyericsson.sdkme.proxy;

public final class ProxyException extends Exception
{
    public ProxyException()
    {
        super();
    }
    
    public ProxyException(String detailMessage)
    {
        super(detailMessage);
    }
}
