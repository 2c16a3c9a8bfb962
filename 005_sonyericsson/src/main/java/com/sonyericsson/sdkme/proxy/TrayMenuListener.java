package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Opens the tray popup menu when the tray item asks for a context menu.
 */
final class TrayMenuListener implements Listener
{
    private SystemTrayController c;
    
    TrayMenuListener(SystemTrayController c, final GUI gui)
    {
        this.c = c;
    }
    
    public final void handleEvent(Event event)
    {
        c.gui.trayMenu.setVisible(true);
    }
}
