/*
 * Runnable that shows the stored text as an error on the plugin's statusLine, with a null token.
 */
package com.sonyericsson.sdkme.plugin;

final class ErrorStatusTask implements Runnable {

    private SDKPlugin plugin;

    private String message;

    ErrorStatusTask(final SDKPlugin targetPlugin, final String text) {
        this.plugin = targetPlugin;
        this.message = text;
    }

    @Override
    public final void run() {
        this.plugin.statusLine.showMessage(this.message, true, null);
    }
}
