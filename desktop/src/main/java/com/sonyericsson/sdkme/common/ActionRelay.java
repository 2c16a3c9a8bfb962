package com.sonyericsson.sdkme.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * private for LogViewer
 */
final class ActionRelay implements ActionListener {
    private LogViewer indicator;

    ActionRelay(LogViewer viewer) {
        indicator = viewer;
    }

    /**
     * retrieve log text and call action event processing
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        indicator.logPrefix = indicator.readContents();
        // A null or empty read drops the event without processing it.
        if (indicator.logPrefix != null && indicator.logPrefix.length() > 0) {
            LogViewer.onRefreshTimer(indicator, e);
        }
    }
}
