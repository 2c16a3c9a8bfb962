package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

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

    /**
     * Sends the shared CLEAR_SAMPLE_HISTORY constant to the controller without setting a value or
     * resource first.
     */
    public final void widgetSelected(final SelectionEvent e) {
        final MonitorController target = owner.controller;
        final ControllerCommand command = ControllerCommand.CLEAR_SAMPLE_HISTORY;
        target.handleCommand(command);
    }
}
