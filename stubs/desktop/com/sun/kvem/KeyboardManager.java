package com.sun.kvem;

import com.sun.kvem.midp.MIDPKeyboardHandler;

/**
 * Stand-in for the emulator toolkit's keyboard manager: the handler class is named by the device
 * property keyboard.handler and loaded by name.
 */
public class KeyboardManager {
    public static final String HANDLER = "keyboard.handler";
    private static final KeyboardManager instance = new KeyboardManager();
    private MIDPKeyboardHandler handler;
    private String handlerClass;

    public static KeyboardManager getInstance() {
        return instance;
    }

    public synchronized MIDPKeyboardHandler getKeyboardHandler() {
        String name = Device.getProperty(HANDLER, "com.sun.kvem.midp.SEMCSmartphoneKeyboardHandler");
        if (handler == null || !name.equals(handlerClass)) {
            try {
                handler = (MIDPKeyboardHandler) Class.forName(name).getDeclaredConstructor().newInstance();
                handlerClass = name;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load keyboard handler " + name, e);
            }
        }
        return handler;
    }
}
