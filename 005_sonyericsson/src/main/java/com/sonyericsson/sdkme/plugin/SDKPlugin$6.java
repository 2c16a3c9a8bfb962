/*
 * Runnable that opens an information dialog on the active shell, using the first captured string
 * as the title and the second as the body; it must run on the UI thread.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

class SDKPlugin$6 implements Runnable {
    final String val$header;

    final String val$message;

    final SDKPlugin this$0;

    SDKPlugin$6(SDKPlugin plugin, String s, String s1) {
        this$0 = plugin;
        val$header = s;
        val$message = s1;
    }

    @Override
    public void run() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            val$header, val$message);

    }
}
