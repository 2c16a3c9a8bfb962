package com.sonyericsson.sdkme.plugin;

/**
 * Shows an information message on the status line. Runnable for async use.
 */
final class InfoStatusTask implements Runnable {
    private SDKPlugin plugin;

    private String message;

    /**
     * Creates a new InfoStatusTask
     */
    InfoStatusTask(final SDKPlugin targetPlugin, final String text) {
        this.plugin = targetPlugin;
        this.message = text;
    }

    @Override
    public final void run() {
        // The false flag requests a plain information message rather than an error, and no token
        // is given.
        this.plugin.statusLine.showMessage(this.message, false, null);
    }
}
