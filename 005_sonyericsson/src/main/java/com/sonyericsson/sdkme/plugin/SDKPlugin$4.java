/*
 * Runnable that opens an error dialog on the active shell, titled by the plugin's
 * "guitool.error.name" string; like any SWT dialog it must run on the UI thread.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

class SDKPlugin$4 implements Runnable {
    final String val$message;

    final SDKPlugin this$0;

    SDKPlugin$4(SDKPlugin plugin, String s) {
        this$0 = plugin;
        val$message = s;
    }

    @Override
    public void run() {
        MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            this$0.getResourceString("guitool.error.name"), val$message);
    }
}
