/*
 * Re-applies the GUI's current connection state on any event by calling gui.setConnected with the
 * matching status and false.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Updates the GUI according to its current connection state.
 */
final class ConnectionStateListener implements Listener
{
    private GUI gui;
    
    ConnectionStateListener(GUI gui)
    {
        this.gui = gui;
    }
    
    @Override
    public final void handleEvent(Event e)
    {
        // Any other state is ignored, because the switch has no default branch.
        switch (gui.state)
        {
            case CONNECTED:
                gui.setConnected(SerialProxy.ConnectionStatus.CONNECTED, false);
                break;
                
            case DISCONNECTED:
                gui.setConnected(SerialProxy.ConnectionStatus.DISCONNECTED, false);
                break;
        }
    }
}
