package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Install handler. The fields are saved, then one deploy task is started with the jad and jar
 * paths.
 */
class InstallSelectionListener extends SelectionAdapter {
    final Text jadText;
    final Text jarText;
    final Shell shell;
    final DEInstallDialog dialog;
    
    InstallSelectionListener(final DEInstallDialog dialog2, final Text jadText, final Text jarText, final Shell shell) {
        this.dialog = dialog2;
        this.jadText = jadText;
        this.jarText = jarText;
        this.shell = shell;
    }
    
    public void widgetSelected(final SelectionEvent event) {
        String temp = this.jadText.getText();
        // Saved before the empty check, so an empty field is stored as empty and the next dialog
        // opens blank.
        Util.setSetting("setting.guitool.l-jad-itds", temp);
        if (temp.equals("")) {
            temp = null;
        }
        String temp2 = this.jarText.getText();
        Util.setSetting("setting.guitool.l-jar-itds", temp2);
        if (temp2.equals("")) {
            temp2 = null;
        }
        // At least one path is required. With both empty an error is shown and the dialog stays
        // open.
        if (temp == null && temp2 == null) {
            this.dialog.plugin.showError(this.dialog.plugin.getAssistant().getResponseString("common.error.install.missingfile"));
        } else {

            // One row of {jad, jar}. A missing file is passed as null.
            final String[][] files = { { temp, temp2 } };
            SDKPlugin.getInstance().log("Install Action called with files: ", 3);
            if (temp != null) {
                SDKPlugin.getInstance().log(temp, 3);
            }
            if (temp2 != null) {
                SDKPlugin.getInstance().log(temp2, 3);
            }

            SDKPlugin.getInstance().deployTask(files);
            // The shell is closed only after deployTask returns.
            this.shell.close();
        }
    }
}
