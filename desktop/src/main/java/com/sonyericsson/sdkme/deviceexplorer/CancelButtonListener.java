package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Selection listener which closes the dialog.
 * 
 */
final class CancelButtonListener extends SelectionAdapter {

	/** Reference to dialog. */
	private Shell shell;

	/**
	 * Constructor.
	 * 
	 * @param shell
	 *            dialog reference
	 */
	CancelButtonListener(DEInstallDialog dialog, Shell shell) {
		this.shell = shell;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {
		// Closing disposes the shell, which ends the event loop in DEInstallDialog.open. The path
		// fields are not saved.
		shell.close();
	}
}
