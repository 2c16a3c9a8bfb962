/*
 * Runnable that asks the shared plugin instance for a forced device refresh. It does so only while
 * the workbench runs and the active window's active page has a label ending in "Device Explorer".
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

class SDKPlugin$1 implements Runnable {
    final SDKPlugin this$0;

    SDKPlugin$1(SDKPlugin plugin) {
        this$0 = plugin;
    }

    @Override
    public synchronized void run() {
        if (this$0.isWorkbenchRunning()) {
            IWorkbench workbench = this$0.getWorkbench();
            IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
            IWorkbenchPage page = activeWorkbenchWindow == null ? null : activeWorkbenchWindow.getActivePage();
            // A missing window or page gives an empty label, so the suffix test below fails and
            // nothing is refreshed.
            String label = page == null ? "" : page.getLabel();
            // Only refresh when your showing me.
            if (label.endsWith("Device Explorer")) {
                SDKPlugin.getInstance().refreshDevice(true);
            }
        }
    }
}
