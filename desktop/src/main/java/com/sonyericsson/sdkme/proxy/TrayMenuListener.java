/*
 * Shows the GUI's tray popup menu when an event arrives.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class TrayMenuListener implements Listener
{
    private GUI gui;
    
    TrayMenuListener(final GUI gui)
    {
        this.gui = gui;
    }
    
    public final void handleEvent(Event event)
    {
        // gui.trayMenu must already exist when the event fires.
        gui.trayMenu.setVisible(true);
    }
}
