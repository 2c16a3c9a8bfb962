/*
 * Opens a native file dialog filtered to *.jar when its button is selected, starting in the shared
 * start directory. A confirmed pick goes into the JAR box, the directory is saved on the plugin
 * and in the start-directory setting, and Install is enabled and made the default button so Enter
 * triggers it. The constructor keeps the dialog, shell, text box and button it is handed.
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

class JarFileSelectionListener extends SelectionAdapter {
    final Shell shell;
    final Text jarText;
    final Button installButton;
    final DEInstallDialog dialog;
    
    JarFileSelectionListener(final DEInstallDialog dialog, final Shell shell, final Text jarText, final Button installButton) {
        this.dialog = dialog;
        this.shell = shell;
        this.jarText = jarText;
        this.installButton = installButton;
    }
    
    public void widgetSelected(final SelectionEvent event) {
        final FileDialog fileDialog = new FileDialog(this.shell, SWT.OPEN);
        final String[] extensions = { "*.jar" };
        fileDialog.setFilterExtensions(extensions);
        // The shared start-directory setting is read with the plugin's last install directory as
        // the second argument.
        fileDialog.setFilterPath(Util.getSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir()));
        final String file = fileDialog.open();
        // A cancelled dialog returns null and leaves the box, setting and button as they were.
        if (file != null) {
            this.jarText.setText(file);
            this.jarText.setEnabled(true);
            // This directory is where the next JAD or JAR browse starts.
            SDKPlugin.getInstance().setLastInstallDir(fileDialog.getFilterPath());
            Util.setSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir());
            this.installButton.setEnabled(true);
            this.shell.setDefaultButton(this.installButton);
        }
    }
}
