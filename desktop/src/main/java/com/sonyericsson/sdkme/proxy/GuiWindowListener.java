package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

/**
 * Listens to a GUI's window and forwards close, minimize and restore events
 * to the GUI.
 */
final class GuiWindowListener implements ShellListener
{
    private GUI gui;
    
    GuiWindowListener(GUI gui)
    {
        this.gui = gui;
    }
    
    /**
     * Activation and deactivation need no handling.
     */
    public final void shellActivated(ShellEvent arg0)
    {
    }
    
    /**
     * Closing the window exits the whole GUI rather than only hiding the window.
     */
    public final void shellClosed(ShellEvent arg0)
    {
        gui.exitAction();
    }
    
    public final void shellDeactivated(ShellEvent arg0)
    {
    }
    
    public final void shellDeiconified(ShellEvent arg0)
    {
        gui.shellRestore();
    }
    
    public final void shellIconified(ShellEvent arg0)
    {
        gui.shellMinimize();
    }
    
}
