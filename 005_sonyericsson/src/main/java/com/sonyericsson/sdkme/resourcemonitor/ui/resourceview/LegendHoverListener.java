/*
 * Reports hover focus for one legend resource to the LegendView: entering the widget focuses that
 * resource, and leaving clears focus. LegendRow shares one instance between a row's check box and
 * its label.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;

/**
 * Focuses a resource while the mouse is over its legend row.
 */
final class LegendHoverListener implements MouseTrackListener {

    private LegendView legendView;

    private Resource resource;

    public LegendHoverListener(final LegendView legendView, final Resource resource) {
        this.legendView = legendView;
        this.resource = resource;
    }

    public final void mouseEnter(final MouseEvent e) {
        legendView.focusResource(resource);
    }

    public final void mouseExit(final MouseEvent e) {
        // Null clears the focus rather than naming a resource.
        legendView.focusResource(null);
    }

    public final void mouseHover(final MouseEvent e) {
        // Ignore.
    }
}
