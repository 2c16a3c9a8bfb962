package com.sun.kvem;

import com.sun.kvem.midp.MIDPKeyboardHandler;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the emulator toolkit's device button: "button_NAME = x, y, width, height" on the
 * face; pressing it (mouse or a trigger key) sends the keyboard handler the code of NAME.
 */
public class Button implements DeviceInput {
    private final String name;
    private final Rectangle bounds = new Rectangle();
    private final Set<Integer> keyCodes = new HashSet<>();
    private final Set<Character> keyChars = new HashSet<>();
    private boolean pressed;

    public Button(EMDevice device, String prefix, Properties properties) {
        this.name = prefix.substring("button_".length());
        String[] v = properties.getProperty(prefix, "").trim().split("[\\s,]+");
        if (v.length == 4) {
            bounds.setBounds(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                    Integer.parseInt(v[2]), Integer.parseInt(v[3]));
        }
    }

    public void addKeyCodeTrigger(int code) {
        keyCodes.add(Integer.valueOf(code));
    }

    public void addKeyCharTrigger(char c) {
        keyChars.add(Character.valueOf(c));
    }

    private boolean send(boolean press, InputEvent e) {
        MIDPKeyboardHandler handler = KeyboardManager.getInstance().getKeyboardHandler();
        int code = handler.getKeyCode(name);
        if (code < 0) {
            return false;
        }
        pressed = press;
        return press ? handler.keyPressed(code, e) : handler.keyReleased(code, e);
    }

    @Override
    public boolean accept(MouseEvent e, int x, int y) {
        if (!inActiveRegion(x, y)) {
            return false;
        }
        if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED) {
            send(e.getID() == MouseEvent.MOUSE_PRESSED, e);
        }
        return true;
    }

    @Override
    public boolean accept(KeyEvent e) {
        if (!keyCodes.contains(Integer.valueOf(e.getKeyCode())) && !keyChars.contains(Character.valueOf(e.getKeyChar()))) {
            return false;
        }
        return send(e.getID() == KeyEvent.KEY_PRESSED, e);
    }

    @Override
    public boolean inActiveRegion(int x, int y) {
        return bounds.contains(x, y);
    }

    @Override
    public void paint(Graphics g) {
        if (pressed) {
            g.setColor(new Color(255, 255, 255, 96));
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    @Override
    public Cursor getActiveCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }
}
