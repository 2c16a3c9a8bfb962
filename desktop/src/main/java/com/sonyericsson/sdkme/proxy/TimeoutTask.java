package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SWTTemporaryIndicator;

class TimeoutTask extends SWTTemporaryIndicator {

    final GUI gui;

    TimeoutTask(GUI ctl, long i, int n) {
        super(i, n);
        this.gui = ctl;
    }

    @Override
    public void turnOnCallback(Object data) {
        // data is the tray style to show. Turn-off restores the connected icon.
        gui.tray.setIcon(
                ((Integer) data).intValue());
    }

    @Override
    public void turnOffCallback() {
        gui.tray.setIcon(
                gui.tray.TRAY_STYLE_CONNECTED);
    }
}
