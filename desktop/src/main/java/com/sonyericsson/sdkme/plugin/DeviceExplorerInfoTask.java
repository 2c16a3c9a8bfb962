/*
 * Runnable that opens an information dialog titled "Device Explorer" with the stored message over
 * the workbench's active shell; the plugin argument is not kept.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

final class DeviceExplorerInfoTask implements Runnable {

    private String message;

    DeviceExplorerInfoTask(final SDKPlugin targetPlugin,
            final String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                "Device Explorer", this.message);
    }

}
