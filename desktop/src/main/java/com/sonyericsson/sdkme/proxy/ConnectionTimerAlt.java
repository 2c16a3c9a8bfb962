package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SWTTemporaryIndicator;

/**
 * Like ConnectionTimer, but for the PTC arrow: active image, then connected image.
 */
class ConnectionTimerAlt extends SWTTemporaryIndicator {

    final GUI gui;

    ConnectionTimerAlt(GUI ctl, long i, int n) {
        super(i, n);
        this.gui = ctl;
    }

    @Override
    public void turnOnCallback(Object data) {
        gui.setArrowLabelIcon(gui.arrowPTCLabel, 2);
    }

    @Override
    public void turnOffCallback() {
        gui.setArrowLabelIcon(gui.arrowPTCLabel, 1);
    }
}
