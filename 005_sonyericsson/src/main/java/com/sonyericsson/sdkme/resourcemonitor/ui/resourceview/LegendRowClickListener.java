/*
 * Makes a legend label act as part of its check box: releasing the mouse on the label flips the
 * row's check box and reports the new state to LegendView as the resource's visibility.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Button;

/**
 * Toggles the check box of a legend row when its label is clicked.
 */
final class LegendRowClickListener implements MouseListener {

    private LegendView legendView;

    private LegendRow row;

    public LegendRowClickListener(final LegendView legendView, final LegendRow row) {
        this.legendView = legendView;
        this.row = row;
    }

    public final void mouseDoubleClick(final MouseEvent e) {
        // Ignore.
    }

    public final void mouseDown(final MouseEvent e) {
        // Ignore.
    }

    public final void mouseUp(final MouseEvent e) {
        final Button checkBox = row.checkBox;
        // A programmatic setSelection fires no selection event, so the visibility is dispatched
        // explicitly on the next line.
        checkBox.setSelection(!checkBox.getSelection());
        legendView.setResourceVisible(row.resource, checkBox.getSelection());
    }
}
