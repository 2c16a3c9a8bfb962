package com.sonyericsson.sdkme.proxy;

/* Invoked to display the pending message in the gui */
class SerialInfoTask implements Runnable {
	final SerialProxy proxy;
	SerialInfoTask(SerialProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Reads the static fields when run, so it shows whatever guiShowMessage stored last.
	 */
	public void run() {
		proxy.gui.showMessage(SerialProxy.messageName, SerialProxy.additionalInfo, SerialProxy.messageType);
	}
}
