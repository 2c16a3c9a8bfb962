/*
 * Closes the shell it was given when the attached button is selected; disposing that shell ends
 * the event loop in DEInstallDialog.open.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CancelSelectionListener extends SelectionAdapter {
    final Shell shell;
    final DEInstallDialog dialog;
    
    CancelSelectionListener(final DEInstallDialog dialog, final Shell shell) {
        this.dialog = dialog;
        this.shell = shell;
    }
    
    public void widgetSelected(final SelectionEvent event) {
        this.shell.close();
    }
}
