package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tracker;

/**
 * This encapsulates the logic for moving the About Dialog with the mouse.
 * 
 * @see Listener
 */
final class DragTrackerListener implements Listener {

    /**
     * Press position in event coordinates. null means no drag is in progress.
     */
    private Point lastPoint;
    private Shell shell;
    private AboutDialog owner;

    /**
     * DragTrackerListener constructor
     * @param a The namesake AboutDialog.
     * @param s The shell which will be moved.
     */
    DragTrackerListener(AboutDialog a, Shell s) {
        owner = a;
        shell = s;
        lastPoint = null;
    }

    /**
     * Handles events for this listener.
     * @param e A Event containing information about the
     * event that happened to this widget.
     * @see Listener#handleEvent
     */
    public final void handleEvent(Event e) {
        switch (e.type) {
        case SWT.MouseDown:
            // Start moving a shell with mouse.
            lastPoint = new Point(e.x, e.y);
            break;
        case SWT.MouseMove:
            // Make sure the start point is set.  If it's not, then just
            // return.
            if (lastPoint == null) break;
            int dx = lastPoint.x - e.x;
            int dy = lastPoint.y - e.y;
            // An 8-pixel dead zone. With dx = 5 and dy = 7 nothing happens, but dx = 8 starts the
            // tracker.
            if ((Math.abs(dx) < 8) && (Math.abs(dy) < 8)) {
                break;
            }
            // Create a tracker showing the shell's outline being dragged.
            Tracker t = new Tracker(owner.display, SWT.NONE);
            // Client area in display coordinates, shifted by the distance already dragged.
            Rectangle r =
              owner.display.map(shell, null, shell.getClientArea());
            r.x -= dx;
            r.y -= dy;

            t.setRectangles(new Rectangle[] {r});
            // Tracker.open blocks until tracking ends, then control falls into the MouseUp
            // placement.
            t.open();
            t.dispose();
            // falls through: the tracker is done, so place the shell.

        case SWT.MouseUp:
            // Keeps the grab point under the cursor. For example, cursor (300, 200) and event (20,
            // 10) place the shell at (280, 190).
            Point grab = owner.display.map((Control) e.widget, shell, e.x, e.y);
            shell.setLocation(
                    owner.display.getCursorLocation().x - grab.x,
                    owner.display.getCursorLocation().y - grab.y);
            // Clears the drag, so further moves are ignored until the next press.
            lastPoint = null;
            break;

        }
    }
}
