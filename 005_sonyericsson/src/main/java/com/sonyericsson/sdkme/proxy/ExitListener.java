package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Handles the tray menu's exit item by calling gui.exit().
 */
final class ExitListener implements Listener
{
    private SystemTrayController c;
    
    ExitListener(SystemTrayController c, final GUI gui)
    {
        this.c = c;
    }
    
    public final void handleEvent(Event event)
    {
        c.gui.exitAction();
    }
}
