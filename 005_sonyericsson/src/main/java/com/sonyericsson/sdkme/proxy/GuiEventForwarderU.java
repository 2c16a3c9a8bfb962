/*
 * SWT listener that ignores the event's contents and calls GUI.access$3400 on the GUI it was built
 * with.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GuiEventForwarderU implements Listener {
    private GUI gui;

    private GuiEventForwarderU(GUI gui, byte dummy) {
        this.gui = gui;
    }

    public final void handleEvent(Event event) {
        GUI.access$3400(this.gui);
    }

    GuiEventForwarderU(GUI gui) {
        // The byte argument only separates this signature from the private constructor.
        this(gui, (byte)0);
    }
}
