/*
 * Builds one legend entry in its own row composite. The check box starts from the facade's graph
 * visibility and reports toggles through ResourceToggleListener. The label shows the resource name
 * in the facade's system colour, with a tooltip from LegendView.formatLegend. Both widgets share
 * one hover listener, and clicking the label flips the check box through LegendRowClickListener.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.common.ResourceFacade;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * One row of the legend: a check box and a label for a resource.
 */
final class LegendRow {

    final LegendView legendView;

    Composite row;

    Resource resource;

    Button checkBox;

    Label label;

    LegendRow(final LegendView legendView, final Composite parent, final Resource resource,
        final ResourceFacade color) {
        this.legendView = legendView;
        this.resource = resource;

        row = new Composite(parent, SWT.NONE);
        row.setLayout(new RowLayout());

        final LegendHoverListener hoverListener = new LegendHoverListener(legendView, resource);

        checkBox = new Button(row, SWT.CHECK);
        checkBox.setSelection(color.isGraphVisible());
        checkBox.addSelectionListener(new ResourceToggleListener(legendView, resource));
        checkBox.addMouseTrackListener(hoverListener);

        label = new Label(row, SWT.NONE);
        label.setText(resource.getName());
        label.setToolTipText(legendView.formatLegend(resource));
        // The colour id comes from the facade's colour enum; system colours belong to the display,
        // so none is disposed here.
        label.setForeground(parent.getDisplay().getSystemColor(color.getColorEnum().getId()));
        label.addMouseTrackListener(hoverListener);
        label.addMouseListener(new LegendRowClickListener(legendView, this));

        // Sizes the row to its two widgets under the RowLayout.
        row.pack();
    }
}
