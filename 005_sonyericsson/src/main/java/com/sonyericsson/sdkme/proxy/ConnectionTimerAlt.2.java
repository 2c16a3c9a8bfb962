/*
 * DelayedUpdate, built with the given delay and 200, that drives the GUI's receive indicator: each
 * update sets it to state 2 and going idle sets it back to 1.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.DelayedUpdate;

final class ConnectionTimerAlt extends DelayedUpdate {
    private GUI gui;

    ConnectionTimerAlt(GUI gui, long delay, int unused) {
        super(delay, 200);
        this.gui = gui;
    }

    @Override
    public final void onUpdate(Object value) {
        this.gui.setIndicatorState(this.gui.receiveIndicator, 2);
    }

    @Override
    public final void onIdle() {
        this.gui.setIndicatorState(this.gui.receiveIndicator, 1);
    }
}
