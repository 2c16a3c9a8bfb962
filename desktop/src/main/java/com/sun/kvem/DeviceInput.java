package com.sun.kvem;

import com.sonyericsson.emulationtools.Tokenizer;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This interface is implemented by entities in the emulated device
 * that respond to input events.  Examples are buttons or the screen (touch
 * screen configuration).
 */
public interface DeviceInput {

    /**
     * Handles a mouse event at the given position.
     */
    public boolean accept(MouseEvent e, int x, int y);

    /**
     * Handles a key event.
     */
    public boolean accept(KeyEvent e);

    /**
     * basic test for a x,y in the active area.
     */
    public boolean inActiveRegion(int x, int y);

    /**
     * this allows an input to paint its state
     */
    public void paint(Graphics g);

    /**
     * Returns the cursor used over this input.
     */
    public Cursor getActiveCursor();


    /**
     * Builds the DeviceInput objects described by the passed in
     * Properties.
     */
    static class Builder {

        private static final boolean debug = false;

        /**
         * "button_" and "button." are both 7 characters long, so stripping that length works for
         * both forms: "button.center" also becomes "center".
         */
        private static DeviceInput create(EMDevice dev, String prefix, Properties emuProperties, Properties keyProperties) {

            // Make button
            Button b = new Button(dev, prefix, emuProperties);

            // Strip prefix - for example, "button_center" becomes "center".
            String key = prefix.substring("button_".length());

            // Look through keys for hardware API button name
            for (Enumeration keys = keyProperties.keys();
                 keys.hasMoreElements(); ) {
                String code = keys.nextElement().toString();
                String name = keyProperties.getProperty(code);
                // Every code mapped to this button name adds a trigger, so one button can answer
                // to several key codes.
                if (key.equals(name)) {
                    b.addKeyCodeTrigger(KeyCode.decode(code));
                }
            }

            // Additional key codes from the "key." device property
            String extraKeys = Device.getProperty("key."+key);  //$NON-NLS-1$
            if (extraKeys != null) {
                StringTokenizer st = new StringTokenizer(extraKeys, " \t,;"); //$NON-NLS-1$
                while ( st.hasMoreTokens()) {
                    b.addKeyCodeTrigger(KeyCode.decode(st.nextToken()));
                }
            }

            // Key characters from the "keychar." device property; invalid tokens are skipped
            String keyCodes = Device.getProperty("keychar."+key);  //$NON-NLS-1$

            if (keyCodes != null) {
                String[] codes = Tokenizer.tokenize(keyCodes);
                for (int i=0; i<codes.length; i++) {
                    try {
                        // NumberFormatException is an IllegalArgumentException, so unparsable
                        // tokens are dropped here too. The cast keeps the low 16 bits, so 65
                        // becomes 'A'.
                        b.addKeyCharTrigger((char) Tokenizer.tokenAsInt(codes[i]));
                    } catch (IllegalArgumentException e) {}
                }
            }
            return b;
        }

        /**
         * The "key_" map is built in a separate first pass so it is complete before any button is
         * created. The prefix is stripped, so "key_49" is stored under "49".
         */
        static DeviceInput[] createInputs(EMDevice dev, Properties properties) {
            // maps key code -> hardware button name, from the "key_" properties
            Properties keyProperties = new Properties();
            for (Enumeration keys = properties.keys();
                 keys.hasMoreElements(); ) {
                String prefix = keys.nextElement().toString();
                if (prefix.startsWith("key_")) { //$NON-NLS-1$
                    keyProperties.put(prefix.substring(4), properties.getProperty(prefix));
                }
            }

            //Find buttons
            ArrayList buttons = new ArrayList();

            // Buttons appear in Hashtable enumeration order, not in the order they appear in the
            // file.
            for (Enumeration prefixes = properties.keys();
                 prefixes.hasMoreElements(); ) {
                String prefix = prefixes.nextElement().toString();
                if (prefix.startsWith("button_") || prefix.startsWith("button.")) { //$NON-NLS-1$  //$NON-NLS-2$
                    buttons.add(create(dev, prefix, properties, keyProperties));
                }
            }

            // Add touch screen
            if (Device.getBooleanProperty(Device.TOUCH_SCREEN, false)) {
                buttons.add(new ScreenDevice(dev));
            }

            // Return buttons
            return (DeviceInput[]) buttons.toArray(new DeviceInput[buttons.size()]);
        }
    }
}
