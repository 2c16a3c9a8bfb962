/*
 * SDKStatusLine subclass whose constructor, run and selectionChanged do nothing, so unlike the
 * base class, a selection change does not clear the status message.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

final class NoOpWindowAction extends SDKStatusLine {
    NoOpWindowAction(final SDKPlugin plugin) {
        // Do nothing
    }

    @Override
    public final void run(final IAction action) {
        // Do nothing
    }

    @Override
    public final void selectionChanged(final IAction action, final ISelection selection) {
        // Do nothing
    }
}
