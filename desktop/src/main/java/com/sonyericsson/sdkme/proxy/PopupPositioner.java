/*
 * SWT listener that opens the GUI's help menu just below the help toolbar button.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class PopupPositioner implements Listener {
    private GUI gui;

    private PopupPositioner(GUI gui, byte dummy) {
        this.gui = gui;
    }

    public final void handleEvent(Event event) {
        Rectangle bounds = this.gui.toolButtonHelp.getBounds();
        // Button bounds are toolbar-relative, so the bottom-left corner is mapped to display
        // coordinates; bounds (10, 0, 24, 22) give toolbar point (10, 22).
        Point point = new Point(bounds.x, bounds.y + bounds.height);
        Point displayPoint = this.gui.toolbar.toDisplay(point);
        this.gui.helpMenu.setLocation(displayPoint.x, displayPoint.y);
        this.gui.helpMenu.setVisible(true);
    }

    PopupPositioner(GUI gui) {
        this(gui, (byte)0);
    }
}
