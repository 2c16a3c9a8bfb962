/*
 * SWT listener that ignores the event's contents and calls GUI.access$3200 on the GUI it was built
 * with.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GuiEventForwarderP implements Listener {
    private GUI gui;

    private GuiEventForwarderP(GUI gui, byte dummy) {
        this.gui = gui;
    }

    public final void handleEvent(Event event) {
        GUI.access$3200(this.gui);
    }

    GuiEventForwarderP(GUI gui) {
        // The byte argument only separates this signature from the private constructor.
        this(gui, (byte)0);
    }
}
