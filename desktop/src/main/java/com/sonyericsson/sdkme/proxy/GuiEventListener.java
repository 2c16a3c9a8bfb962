package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Shows the GUI's log window when an event is received.
 */
final class GuiEventListener implements Listener
{
    private GUI gui;
    
    GuiEventListener(GUI gui)
    {
        this.gui = gui;
    }
    
    /**
     * Event details are ignored; any event this listener is registered for opens the log window.
     */
    @Override
    public final void handleEvent(Event arg0)
    {
        gui.logAction();
    }
}
