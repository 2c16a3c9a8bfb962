package com.sun.kvem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.JComponent;

/**
 * Stand-in for the emulator toolkit's device view: paints the screen's face image and the device
 * inputs built from the device properties, and hands key and mouse events to those inputs.
 */
public class EMDevice extends JComponent implements KeyListener {
    private DeviceInput[] inputs;
    private boolean active;
    private boolean backlight;

    public EMDevice() {
        inputs = DeviceInput.Builder.createInputs(this, Device.getProperties());
        BufferedImage face = Screen.getInstance().getFaceImage();
        setPreferredSize(new Dimension(face.getWidth(), face.getHeight()));
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mouse(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                Cursor c = Cursor.getDefaultCursor();
                for (int i = 0; i < inputs.length; i++) {
                    if (inputs[i].inActiveRegion(e.getX(), e.getY())) {
                        c = inputs[i].getActiveCursor();
                    }
                }
                setCursor(c);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void mouse(MouseEvent e) {
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].accept(e, e.getX(), e.getY())) {
                break;
            }
        }
        repaint();
    }

    public void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    public boolean isActive() {
        return active;
    }

    public void setBacklight(boolean on) {
        backlight = on;
    }

    public void clean() {
        inputs = new DeviceInput[0];
    }

    @Override
    protected void paintComponent(Graphics g) {
        Screen screen = Screen.getInstance();
        g.drawImage(screen.getFaceImage(), 0, 0, null);
        if (!active) {
            Rectangle d = screen.getDisplayBoundsInFaceInPixels();
            g.setColor(new Color(0, 0, 0, 64));
            g.fillRect(d.x, d.y, d.width, d.height);
        }
        for (int i = 0; i < inputs.length; i++) {
            inputs[i].paint(g);
        }
    }

    private void key(KeyEvent e) {
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].accept(e)) {
                break;
            }
        }
        repaint();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        key(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        key(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
