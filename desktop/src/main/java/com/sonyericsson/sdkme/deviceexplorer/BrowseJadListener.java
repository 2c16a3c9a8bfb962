/*
 * Handles the JAD choose button by opening a native open-file dialog filtered to *.jad, starting
 * in the stored start directory. On a confirmed pick it puts the full path into the JAD box and
 * saves the directory the user ended in, both on the plugin and in the start-directory setting. It
 * also enables Install and makes it the shell's default, so Enter starts the install. Cancelling
 * the file dialog leaves everything unchanged.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

final class BrowseJadListener extends SelectionAdapter {

	private Shell shell;
	private Text jadText;
	private Button installButton;

	/**
	 * Constructor.
	 * 
	 * @param shell
	 *            dialog reference
	 * @param jadText
	 *            text box displaying the selected file location
	 * @param b
	 *            installButton
	 */
	BrowseJadListener(DEInstallDialog dialog, Shell shell, Text jadText, Button b) {
		this.shell = shell;
		this.jadText = jadText;
		this.installButton = b;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {
		final FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
		final String[] extensions = new String[] { "*.jad" }; //$NON-NLS-1$
		fileDialog.setFilterExtensions(extensions);
		// The start directory is read by key, with the plugin's last install directory passed as
		// the second argument.
		fileDialog.setFilterPath(Util.getSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir()));

		final String file = fileDialog.open();
		if (file != null) {
			jadText.setText(file);
			jadText.setEnabled(true);
			SDKPlugin.getInstance().setLastInstallDir(fileDialog.getFilterPath());
			// The JAR listener uses the same key, so each browse starts where the last JAD or JAR
			// choice was made.
			Util.setSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir());
			installButton.setEnabled(true);
			shell.setDefaultButton(installButton);
		}
	}
}
