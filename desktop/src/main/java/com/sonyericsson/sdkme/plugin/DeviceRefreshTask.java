package com.sonyericsson.sdkme.plugin;

final class DeviceRefreshTask implements Runnable {

    private SDKPlugin plugin;

    DeviceRefreshTask(final SDKPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Synchronized on this task, so two threads running the same instance refresh one after
     * another, never at once.
     */
    @Override
    public final synchronized void run() {
        if (!this.plugin.isWorkbenchRunning()) {
            /* Do not attempt automatic refresh if workbench is not running */
        } else {
            /* Check if Dex is visible and only refresh if this is the case */
            if (this.plugin.getWorkbench().getActiveWorkbenchWindow().getActivePage().getLabel()
                    .endsWith("Device Explorer")) {
                SDKPlugin.getInstance().refreshDevice(true);
            }
        }

    }

}
