/*
 * A checked exception for serial proxy failures; its four constructors pass message and cause
 * straight through to Exception.
 */
package com.sonyericsson.sdkme.proxy;

public class SerialProxyException extends Exception
{

	private static final long serialVersionUID = 8283932698778915934L;

	public SerialProxyException()
	{
		super();
	}

	public SerialProxyException(String message)
	{
		super(message);
	}

	public SerialProxyException(Throwable cause)
	{
		super(cause);
	}

	public SerialProxyException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
