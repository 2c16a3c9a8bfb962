package com.sonyericsson.sdkme.io;

/**
 * The disconnect method should be called when a socket (or other connection)
 * is shut down.
 * 
 */
public interface DisconnectListener {
	/**
	 * Invoked after a socket or other connection has been shut down.
	 */
	void socketDisconnect();
}
