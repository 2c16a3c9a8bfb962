package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Called when an interface selection is made on the settings dialog. Alters the
 * settings panel according to the selected interface.
 */
final class InterfaceSelectionListener implements Listener
{
    private SettingsDialog dialog;
    
    InterfaceSelectionListener(SettingsDialog dialog)
    {
        this.dialog = dialog;
    }
    
    public final void handleEvent(Event e)
    {
        // The combo must have a selection here, because getItem rejects the index -1 that
        // getSelectionIndex returns when nothing is selected.
        Logger.getLogger().log("Selected interface: " + dialog.interfaceList.getItem(dialog.interfaceList.getSelectionIndex()), 3);
        dialog.updateSpeedList();
    }
}
