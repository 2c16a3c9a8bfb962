/*
 * DelayedUpdate, built with the given delay and 200, that passes each update to the GUI's tray
 * controller through SystemTrayController.access$2500, and passes 1 when idle.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.DelayedUpdate;

final class TimeoutTask extends DelayedUpdate {
    private GUI gui;

    TimeoutTask(GUI gui, long delay, int unused) {
        super(delay, 200);
        this.gui = gui;
    }

    @Override
    public final void onUpdate(Object value) {
        // The update value must be an Integer; any other type fails with ClassCastException.
        SystemTrayController.access$2500(this.gui.trayController,
                ((Integer) value).intValue());
    }

    @Override
    public final void onIdle() {
        SystemTrayController tray = this.gui.trayController;
        SystemTrayController.access$2500(tray, 1);
    }
}
