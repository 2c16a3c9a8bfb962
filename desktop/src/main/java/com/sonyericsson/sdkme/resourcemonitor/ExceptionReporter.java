/*
 * Thread started by ResourceMonitorController.reportError with an error and connection event; run
 * walks the controller's shared static listener set, handling the error once per listener.
 */
package com.sonyericsson.sdkme.resourcemonitor;

import com.sonyericsson.sdkme.resourcemonitor.core.ConnectionEvent;

import java.util.Iterator;

final class ExceptionReporter extends Thread {
	private Throwable error = null;
	private ConnectionEvent type;

	ExceptionReporter(Throwable error, ConnectionEvent type) {
		this.error = error;
		this.type = type;
	}

	@Override
	public void run() {
		for (Iterator iterator = ResourceMonitorController.listeners.iterator(); iterator
				.hasNext();) {
			Object listener = iterator.next();

			// The error may be null, so it is checked on each pass.
			if (error != null) {
				error.toString();
			}
		}
	}
}
