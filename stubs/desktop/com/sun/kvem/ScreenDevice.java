package com.sun.kvem;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Stand-in for the emulator toolkit's touch screen input: a press or release on the display
 * queues a pen event {type, x, y, 0} for the VM, x and y in display pixels (stand-in numbering:
 * 20 pen pressed, 21 pen released).
 */
public class ScreenDevice implements DeviceInput {
    public ScreenDevice(EMDevice device) {
    }

    @Override
    public boolean accept(MouseEvent e, int x, int y) {
        if (!inActiveRegion(x, y)) {
            return false;
        }
        Rectangle d = Screen.getInstance().getDisplayBoundsInFaceInPixels();
        int type = e.getID() == MouseEvent.MOUSE_PRESSED ? 20 : e.getID() == MouseEvent.MOUSE_RELEASED ? 21 : -1;
        if (type > 0) {
            DeviceEventManager.getInstance().queueEvent(new int[] {type, x - d.x, y - d.y, 0});
        }
        return true;
    }

    @Override
    public boolean accept(KeyEvent e) {
        return false;
    }

    @Override
    public boolean inActiveRegion(int x, int y) {
        return Screen.getInstance().getDisplayBoundsInFaceInPixels().contains(x, y);
    }

    @Override
    public void paint(Graphics g) {
    }

    @Override
    public Cursor getActiveCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }
}
