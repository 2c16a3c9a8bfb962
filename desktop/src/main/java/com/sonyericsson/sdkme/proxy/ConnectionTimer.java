package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SWTTemporaryIndicator;

/**
 * Flashes the CTP arrow: active image on turn-on, connected image on turn-off.
 */
class ConnectionTimer extends SWTTemporaryIndicator {

    final GUI gui;

    ConnectionTimer(GUI ctl, long i, int n) {
        super(i, n);
        this.gui = ctl;
    }

    @Override
    public void turnOnCallback(Object data) {
        gui.setArrowLabelIcon(gui.arrowCTPLabel, 2);
    }

    @Override
    public void turnOffCallback() {
        gui.setArrowLabelIcon(gui.arrowCTPLabel, 1);
    }
}
