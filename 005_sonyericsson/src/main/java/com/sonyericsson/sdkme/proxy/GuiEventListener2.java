/*
 * Forwards any SWT event to the stored GUI by calling GUI.access$3500 with it; the event itself is
 * ignored.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Passes events on to the GUI.
 */
final class GuiEventListener2 implements Listener {
    private GUI gui;

    GuiEventListener2(GUI gui) {
        this.gui = gui;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleEvent(Event event) {
        GUI.access$3500(this.gui);
    }
}
