package com.sonyericsson.sdkme.io.eslip;

/**
 * Exception thrown to indicate that the COM port is already in use. The
 * PortInUseException has an additional member, <tt>holder</tt>, that can be
 * used to find out the owner of the port.
 * 
 */
public final class PortInUseException2 extends ESLIPException
{

	private String portName;
	private String holder;

	public PortInUseException2(String portName, String owner)
	{
		super("Open failed. " + portName + " is use by " + owner);
		this.portName = portName;
		// Only the holder gets double quotes: owner abc gives "abc", while the message shows abc
		// unquoted.
		holder = "\"" + owner + "\"";
	}

	/**
	 * Get the name of the port that failed to be opened.
	 */
	public final String getPortName()
	{
		return portName;
	}

	/**
	 * Get the name of the current owner of the port.
	 */
	public final String getHolder()
	{
		return holder;
	}
}
