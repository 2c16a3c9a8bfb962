/*
 * Closes the settings dialog on any event by disposing its shell without calling saveSettings, so
 * edits are dropped.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Closes the settings dialog without saving any settings.
 */
final class SettingsCloseListener implements Listener
{
    private SettingsDialog dialog;
    
    SettingsCloseListener(SettingsDialog dialog)
    {
        this.dialog = dialog;
    }
    
    public final void handleEvent(Event e)
    {
        // After disposal the dialog's shell can no longer be used.
        dialog.shell.dispose();
    }
}
