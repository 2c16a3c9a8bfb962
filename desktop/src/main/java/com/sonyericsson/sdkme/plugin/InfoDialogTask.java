/*
 * Runnable that opens an information dialog with the stored title and message over the workbench's
 * active shell. The constructor's plugin argument is not stored or used.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

final class InfoDialogTask implements Runnable {

    private String message;

    private String title;

    InfoDialogTask(final SDKPlugin plugin, final String dialogTitle, final String dialogMessage) {
        this.title = dialogTitle;
        this.message = dialogMessage;
    }

    @Override
    public final void run() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                this.title, this.message);
    }

}
