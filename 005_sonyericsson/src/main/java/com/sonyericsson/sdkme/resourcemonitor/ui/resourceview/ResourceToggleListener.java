/*
 * Forwards check box changes for one resource to LegendView as visibility commands.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * Shows or hides a resource when its check box is toggled.
 */
final class ResourceToggleListener implements SelectionListener {

    private LegendView legendView;

    private Resource resource;

    public ResourceToggleListener(final LegendView legendView,
                                        final Resource resource) {
        this.legendView = legendView;
        this.resource = resource;
    }

    public final void widgetDefaultSelected(final SelectionEvent e) {
        // A default selection makes the resource visible.
        legendView.setResourceVisible(resource, true);
    }

    public final void widgetSelected(final SelectionEvent e) {
        // Only Button sources are handled; the visibility sent is the button's selection after the
        // toggle, so a checked box means the resource is shown and an unchecked one hides it.
        if (e.widget instanceof Button) {
            final Button button = (Button) e.widget;
            legendView.setResourceVisible(resource, button.getSelection());
        }
    }
}
