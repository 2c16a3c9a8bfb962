package com.sonyericsson.sdkme.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * private for LogViewer
 */
final class ActionRelay implements ActionListener {
    private LogViewer owner;

    ActionRelay(LogViewer viewer) {
        owner = viewer;
    }

    /**
     * retrieve log text and call action event processing
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.textFromFile = owner.readContents();
        // A null or empty read drops the event without processing it.
        if (owner.textFromFile != null && owner.textFromFile.length() > 0) {
            LogViewer.onRefreshTimer(owner, e);
        }
    }
}
