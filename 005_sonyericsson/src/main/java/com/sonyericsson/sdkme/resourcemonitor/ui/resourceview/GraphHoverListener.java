package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.ResourceDescriptor;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;

/**
 * Focuses a resource while the mouse is over its graph.
 */
final class GraphHoverListener implements MouseMotionListener {

    private GraphView graphView;

    private ResourceDescriptor resource;

    public GraphHoverListener(final GraphView graphView, final ResourceDescriptor resource) {
        this.graphView = graphView;
        this.resource = resource;
    }

    /**
     * Entering focuses this graph's resource, and leaving sends null to drop the focus.
     */
    public final void mouseEntered(final MouseEvent e) {
        graphView.focusResource(resource);
    }

    public final void mouseExited(final MouseEvent e) {
        graphView.focusResource(null);
    }

    /**
     * Motion, drag and hover need no action.
     */
    public final void mouseMoved(final MouseEvent e) {
    }

    public final void mouseDragged(final MouseEvent e) {
    }

    public final void mouseHover(final MouseEvent e) {
    }
}
