/*
 * The dialog title comes from the plugin's resource string "guitool.error.name", and its parent is
 * the active shell of the workbench display. Like any SWT dialog, it has to run on the display
 * thread.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Shows an error dialog with the given message. Runnable for async use.
 */
final class ErrorDialogTask implements Runnable {

    private SDKPlugin plugin;

    private String message;

    ErrorDialogTask(final SDKPlugin targetPlugin, final String message) {
        this.plugin = targetPlugin;
        this.message = message;
    }

    @Override
    public final void run() {
        MessageDialog.openError(
                PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                this.plugin.getResourceString("guitool.error.name"), this.message);
    }
}
