/*
 * Draw2d counterpart of the legend hover handling: entering the figure this listener is attached
 * to focuses the given resource on the Graph, and exiting clears the focus with null.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;

/**
 * Focuses a resource while the mouse is over its graph.
 */
final class GraphHoverListener implements MouseMotionListener {

    private Graph graph;

    private Resource resource;

    public GraphHoverListener(final Graph graph, final Resource resource) {
        this.graph = graph;
        this.resource = resource;
    }

    public final void mouseEntered(final MouseEvent e) {
        graph.focusResource(resource);
    }

    public final void mouseExited(final MouseEvent e) {
        graph.focusResource(null);
    }

    /**
     * Motion inside the figure keeps the focus set on entry, so moves, drags and hovers do
     * nothing.
     */
    public final void mouseMoved(final MouseEvent e) {
    }

    public final void mouseDragged(final MouseEvent e) {
    }

    public final void mouseHover(final MouseEvent e) {
    }
}
