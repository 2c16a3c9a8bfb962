/*
 * Runnable that the controller hands to Display.syncExec when the monitor command fails, so the
 * warning box opens on the UI thread.
 */
package com.sonyericsson.sdkme.resourcemonitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

final class MonitorErrorDialog implements Runnable {
	private Display display_;

	MonitorErrorDialog(ResourceMonitorController rm, Display display) {
		this.display_ = display;
	}

	@Override
	public void run() {
		// Display a popup, saying that the connected device
		// is not supported
		Shell shell = new Shell(this.display_);
		// The warning icon has only an OK button, and open blocks until the user dismisses it.
		MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);

		mb.setText(Messages
				.getString("ResourceMonitorControllerImpl.ResourceMonitor"));
		mb
				.setMessage(Messages
						.getString("ResourceMonitorControllerImpl.DeviceNotSupported"));

		mb.open();

		// The temporary shell only parents the box, so it is disposed once the box closes.
		shell.dispose();
	}
}
