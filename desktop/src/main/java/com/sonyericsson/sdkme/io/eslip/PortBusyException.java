package com.sonyericsson.sdkme.io.eslip;

/**
 * PortBusyException signals that opening a com port failed because the port is in use by another
 * application.
 */
public final class PortBusyException extends EslipException
{
    private String portName;
    private String owner;

    /**
     * Called to create the exception object.
     *
     * @param portName is the name of the port that was attempted to open.
     * @param owner is the name of the application that currently has the port open.
     */
    public PortBusyException(String portName,
                             String owner)
    {
        super("Open failed. " + portName + " is use by " + owner);
        this.portName = portName;
        this.owner = "\"" + owner + "\"";
    }

    /** Returns the name of the port that was to be opened. */
    public final String getPortName ()
    {
        return portName;
    }

    /** Returns the quoted name of the owner (application holding the port open). */
    public final String getOwner ()
    {
        return owner;
    }
}
