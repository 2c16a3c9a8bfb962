/*
 * Ties the controller's lifetime to the controls: when the watched widget is disposed, the owning
 * panel's controller is disposed as well.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Disposes the controller when the controls are disposed.
 */
final class ControlsDisposeListener implements DisposeListener {

    private ControlsPanel owner;

    ControlsDisposeListener(final ControlsPanel owner) {
        this.owner = owner;
    }

    public final void widgetDisposed(final DisposeEvent e) {
        owner.controller.dispose();
    }
}
