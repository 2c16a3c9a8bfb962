package com.sonyericsson.sdkme.common;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Encapsulates simple logic to dispose of a shell.
 * There isn't a public constructor, only a package scope one.
 * 
 * @see Listener
 */
final class ShellDisposeListener implements Listener {

    private Shell shell;

    /**
     * Create a listener to close shell when event is handled.
     * @param a The curent about dialog.
     * @param s The shell to close when this listener is triggered.
     */
    ShellDisposeListener(AboutDialog a, Shell s) {
        // The AboutDialog argument is not stored. Only the shell is kept.
        this.shell = s;
    }

    /**
     * Disposes the shell whenever an event arrives.
     * @param e The event that happened.
     */
    public final void handleEvent(Event e) {
        // Disposes on every event it is registered for, regardless of event type.
        this.shell.dispose();
    }
}
