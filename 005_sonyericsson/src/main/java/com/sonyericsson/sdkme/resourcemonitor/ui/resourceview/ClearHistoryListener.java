/*
 * Turns a button selection into a CLEAR_SAMPLE_HISTORY command sent to the controller held by the
 * owning ControlsPanel.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceViewEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener that clears the sample history.
 */
final class ClearHistoryListener extends SelectionAdapter {

    private ControlsPanel owner;

    ClearHistoryListener(final ControlsPanel owner) {
        this.owner = owner;
    }

    public final void widgetSelected(final SelectionEvent e) {
        // The controller is read from the panel on each click, so a controller replaced after
        // construction is still used.
        final MonitorController target = owner.controller;
        final ResourceViewEvent command = ResourceViewEvent.CLEAR_SAMPLE_HISTORY;
        target.viewChanged(command);
    }
}
