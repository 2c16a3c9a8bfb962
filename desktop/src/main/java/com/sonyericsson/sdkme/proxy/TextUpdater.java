package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SWTImmediateIndicator;

/**
 * Writes the value it is given into the bytes-received label.
 */
class TextUpdater extends SWTImmediateIndicator {

    final GUI gui;

    TextUpdater(GUI ctl, int n) {
        super(n);
        this.gui = ctl;
    }

    @Override
    public void changeCallback(Object data) {
        gui.bytesReceivedLabel.setText(data.toString());
    }
}
