/*
 * Handles the JAR choose button the same way the JAD one is handled, but filters the native open
 * dialog to *.jar and fills the JAR box. A confirmed pick stores the chosen directory on the
 * plugin and under the start-directory setting that both browse buttons share. It then enables
 * Install and sets it as the default button. When the user cancels, open returns null and nothing
 * is touched.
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

final class BrowseJarListener extends SelectionAdapter {

	private Shell shell;
	private Text jarText;
	private Button installButton;

	/**
	 * Constructor.
	 * 
	 * @param shell
	 *            dialog reference
	 * @param jarText
	 *            text box displaying the selected file location
	 * @param b
	 *            installButton
	 */
	BrowseJarListener(DEInstallDialog dialog, Shell shell, Text jarText, Button b) {
		this.shell = shell;
		this.jarText = jarText;
		this.installButton = b;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {
		final FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
		final String[] extensions = new String[] { "*.jar" }; //$NON-NLS-1$
		fileDialog.setFilterExtensions(extensions);
		// The start directory setting is read with the plugin's last install directory as the
		// second argument.
		fileDialog.setFilterPath(Util.getSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir()));

		final String file = fileDialog.open();
		if (file != null) {
			jarText.setText(file);
			jarText.setEnabled(true);
			// getFilterPath after open gives the directory the file was picked from, which becomes
			// the next starting point.
			SDKPlugin.getInstance().setLastInstallDir(fileDialog.getFilterPath());
			Util.setSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir());
			installButton.setEnabled(true);
			shell.setDefaultButton(installButton);
		}
	}
}
