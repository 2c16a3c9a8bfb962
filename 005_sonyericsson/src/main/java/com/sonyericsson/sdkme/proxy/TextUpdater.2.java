/*
 * DelayedAsyncTask built with 200 that writes the toString() of each handled value into the GUI's
 * status label.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.DelayedAsyncTask;

final class TextUpdater extends DelayedAsyncTask {
    private GUI gui;

    TextUpdater(GUI gui, int unused) {
        super(200);
        this.gui = gui;
    }

    @Override
    public final void handle(Object value) {
        this.gui.statusLabel.setText(value.toString());
    }
}
