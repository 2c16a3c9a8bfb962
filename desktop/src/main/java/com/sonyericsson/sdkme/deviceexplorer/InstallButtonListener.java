package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Selection listener which closes the install dialog and performs the install
 * task.
 * 
 */
final class InstallButtonListener extends SelectionAdapter {

	/** Reference to jad file location text box. */
	private Text jadText;
	/** Reference to jar file location text box. */
	private Text jarText;
	/** Reference to dialog. */
	private Shell shell;
	private DEInstallDialog dialog;

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *            install dialog
	 * @param jadText
	 *            jad file location text box
	 * @param jarText
	 *            jar file location text box
	 * @param shell
	 *            dialog reference
	 */
	InstallButtonListener(DEInstallDialog dialog, Text jadText, Text jarText, Shell shell) {
		this.dialog = dialog;
		this.jadText = jadText;
		this.jarText = jarText;
		this.shell = shell;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {
		// Saved even when empty, so clearing a field clears the remembered path.
		String jadFile = jadText.getText();
		Util.setSetting("setting.guitool.l-jad-itds", jadFile);
		if (jadFile.equals("")) {
			jadFile = null;
		}
		String jarFile = jarText.getText();
		Util.setSetting("setting.guitool.l-jar-itds", jarFile);
		if (jarFile.equals("")) {
			jarFile = null;
		}
		// At least one file is required. With both empty an error is shown and the dialog stays
		// open for correction.
		if (jadFile == null && jarFile == null) {
			dialog.plugin.showError(dialog.plugin.getAssistant().getResponseString("common.error.install.missingfile"));
		} else {
			// Install selected files
			String files[][] = { { jadFile, jarFile } };
			// The files array is a single row {jad, jar}. Either entry may be null, but never
			// both.
			SDKPlugin.getInstance().log("Install Action called with files: ", 3);
			if (jadFile != null) {
				SDKPlugin.getInstance().log(jadFile, 3);
			}
			if (jarFile != null) {
				SDKPlugin.getInstance().log(jarFile, 3);
			}

			SDKPlugin.getInstance().deployTask(files);
			// Closing happens only on the deploy path, after deployTask returns.
			shell.close();
		}
	}
}
