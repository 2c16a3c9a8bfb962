/*
 * Key callbacks and mappings between names, handler, MIDP and game-action codes.
 */
package com.sun.kvem.midp;

import java.awt.event.InputEvent;

/** Stand-in for the emulator toolkit's MIDP keyboard handler type (the members its callers use). */
public interface MIDPKeyboardHandler {
    boolean keyPressed(int handlerCode, InputEvent e);

    boolean keyRepeated(int handlerCode, InputEvent e);

    boolean keyReleased(int handlerCode, InputEvent e);

    boolean keyTyped(char c, InputEvent e);

    String[] getKeyNames();

    int getKeyCode(String name);

    String getKeyName(int handlerCode);

    String getInputMethodHandlerClassName();

    int getKeyCodeForGameAction(int gameAction);

    int getGameActionForKeyCode(int keyCode);

    int getSystemKeyForKeyCode(int keyCode);

    int getHandlerCodeForMIDPCode(int midpKeyCode);

    int getMIDPCodeForHandlerCode(int handlerCode);

    void injectEndEvent();
}
