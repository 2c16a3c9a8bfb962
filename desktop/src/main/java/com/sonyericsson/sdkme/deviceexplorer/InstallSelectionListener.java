/*
 * Runs when Install is pressed: it reads both path boxes, stores their raw text as the remembered
 * JAD and JAR paths, and turns empty strings into null. If both are null, it shows the plugin's
 * missing-file error and leaves the dialog open for another try. Otherwise it logs the paths at
 * level 3 and hands them to deployTask as one pair, then closes the shell.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class InstallSelectionListener extends SelectionAdapter {
    final Text jadText;
    final Text jarText;
    final Shell shell;
    final DEInstallDialog dialog;
    
    InstallSelectionListener(final DEInstallDialog dialog, final Text jadText, final Text jarText, final Shell shell) {
        this.dialog = dialog;
        this.jadText = jadText;
        this.jarText = jarText;
        this.shell = shell;
    }
    
    public void widgetSelected(final SelectionEvent event) {
        String jadFile = this.jadText.getText();
        // Saved before the empty check, so clearing a box also clears the path pre-filled next
        // time the dialog opens.
        Util.setSetting("setting.guitool.l-jad-itds", jadFile);
        if (jadFile.equals("")) {
            jadFile = null;
        }
        String jarFile = this.jarText.getText();
        Util.setSetting("setting.guitool.l-jar-itds", jarFile);
        if (jarFile.equals("")) {
            jarFile = null;
        }
        // Only both empty is rejected; a JAD alone or a JAR alone is accepted.
        if (jadFile == null && jarFile == null) {
            this.dialog.plugin.showError(this.dialog.plugin.getAssistant().getResponseString("common.error.install.missingfile"));
        } else {

            // A single {jad, jar} row where either may be null; for example, choosing only a JAR
            // gives {{null, jarPath}}.
            final String[][] files = { { jadFile, jarFile } };
            SDKPlugin.getInstance().log("Install Action called with files: ", 3);
            if (jadFile != null) {
                SDKPlugin.getInstance().log(jadFile, 3);
            }
            if (jarFile != null) {
                SDKPlugin.getInstance().log(jarFile, 3);
            }

            SDKPlugin.getInstance().deployTask(files);
            // The shell closes only after deployTask has returned.
            this.shell.close();
        }
    }
}
