package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Handles the tray menu's exit item by calling gui.exitAction().
 */
final class ExitListener implements Listener
{
    private GUI gui;
    
    ExitListener(final GUI gui)
    {
        this.gui = gui;
    }
    
    public final void handleEvent(Event event)
    {
        gui.exitAction();
    }
}
