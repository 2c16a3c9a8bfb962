/*
 * Runnable that shows the captured text on the owning plugin's status line, passing true as the
 * flag.
 */
package com.sonyericsson.sdkme.plugin;

class SDKPlugin$3 implements Runnable {
    final String val$s;

    final SDKPlugin this$0;

    SDKPlugin$3(SDKPlugin plugin, String s) {
        this$0 = plugin;
        val$s = s;
    }

    @Override
    public void run() {
        this$0.statusLine.showMessage(val$s, true, null);
    }
}
