package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.gui.view.Messages;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceViewEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener for selections of the freeze/restart graph button.
 */
final class FreezeButtonListener extends SelectionAdapter {

    private ControlsPanel owner;

    FreezeButtonListener(final ControlsPanel owner) {
        this.owner = owner;
    }

    /**
     * Each press flips running. The button then names the next action: freeze while running,
     * restart while frozen.
     */
    public final void widgetSelected(final SelectionEvent e) {
        String buttonText;

        // Toggle the running indicator and update the button
        // accordingly.
        owner.controller.running = !owner.controller.running;

        if (owner.controller.running) {
            buttonText = Messages.getString("ResourceView.FreezeButton.Text");
        } else {
            buttonText = Messages.getString("ResourceView.RestartButton.Text");
        }

        owner.controller.freezeButton.setText(buttonText);

        // The graph rendering might have stopped for a while.
        // Clear the history to start from scratch.
        if (owner.controller.running) {
            final MonitorController target = owner.controller;
            final ResourceViewEvent command = ResourceViewEvent.CLEAR_SAMPLE_HISTORY;
            target.viewChanged(command);
        }

        // Sample events are enabled exactly when running. On restart this comes after the history
        // clear.
        final MonitorController target = owner.controller;
        final ResourceViewEvent command = ResourceViewEvent.ENABLE_RECEIVE_SAMPLE_EVENTS;
        final boolean enable = owner.controller.running;
        // setEventData writes into the shared enum constant, so the Boolean must be set right before
        // viewChanged.
        command.setEventData(enable);
        target.viewChanged(command);
    }
}
