/*
 * Checked exception with an optional message and no fields of its own.
 */
package com.sonyericsson.sdkme.io.tcpip;

public class RemoteDeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 5573193785445024535L;

	public RemoteDeviceNotFoundException() {
        super();
    }

    public RemoteDeviceNotFoundException(String message) {
        super(message);
    }

}
