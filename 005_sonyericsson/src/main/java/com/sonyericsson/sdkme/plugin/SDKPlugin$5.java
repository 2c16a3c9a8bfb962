/*
 * Runnable that opens an information dialog titled "Device Explorer" on the active shell, showing
 * the captured message; it must run on the UI thread.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

class SDKPlugin$5 implements Runnable {
    final String val$message;

    final SDKPlugin this$0;

    SDKPlugin$5(SDKPlugin plugin, String s) {
        this$0 = plugin;
        val$message = s;
    }

    @Override
    public void run() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            "Device Explorer", val$message);
    }
}
