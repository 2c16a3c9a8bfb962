package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SWTImmediateIndicator;

/**
 * Writes the value it is given into the bytes-sent label.
 */
class LabelUpdater extends SWTImmediateIndicator {

    final GUI gui;

    LabelUpdater(GUI ctl, int n) {
        super(n);
        this.gui = ctl;
    }

    @Override
    public void changeCallback(Object data) {
        gui.bytesSentLabel.setText(data.toString());
    }
}
