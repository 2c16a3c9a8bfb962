/*
 * Saves the dialog's settings and then closes it by disposing its shell.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Saves settings, then closes the settings dialog.
 */
final class SettingsOkListener implements Listener
{
    private SettingsDialog dialog;
    
    SettingsOkListener(SettingsDialog dialog)
    {
        this.dialog = dialog;
    }
    
    public final void handleEvent(Event e)
    {
        // Saving must come first, because once the shell is disposed its widgets can no longer be
        // used.
        dialog.saveSettings();
        dialog.shell.dispose();
    }
}
