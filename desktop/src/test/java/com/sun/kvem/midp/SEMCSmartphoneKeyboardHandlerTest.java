/*
 * Loads the SonyEricsson_T1_Emu device properties into Device and checks how
 * SEMCSmartphoneKeyboardHandler translates keys. Handler codes are looked up by name and never
 * hard-coded, so the checks hold whatever numbers the device files assign.
 */
package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.kvem.Device;
import com.sun.kvem.KvemHome;
import com.sun.kvem.environment.ProfileEnvironment;
import org.junit.jupiter.api.Test;

class SEMCSmartphoneKeyboardHandlerTest {

    /** Key names, MIDP codes and game actions come from the device's keyboard.handler.qwerty.* and game.* keys. */
    @Test
    void mapsDeviceKeysToMidpCodesAndGameActions() {
        KvemHome.get();
        Device.setProperties(ProfileEnvironment.getDeviceProperties("SonyEricsson_T1_Emu"));
        SEMCSmartphoneKeyboardHandler handler = new SEMCSmartphoneKeyboardHandler();
        int up = handler.getKeyCode("UP");
        int select = handler.getKeyCode("SELECT");

        assertEquals("UP", handler.getKeyName(up));
        assertEquals(-1, handler.getMIDPCodeForHandlerCode(up));
        assertEquals(-5, handler.getMIDPCodeForHandlerCode(select));
        // 1 and 8 are the MIDP Canvas game actions UP and FIRE.
        assertEquals(1, handler.getGameActionForKeyCode(up));
        assertEquals(8, handler.getGameActionForKeyCode(select));
        assertEquals(select, handler.getKeyCodeForGameAction(8));
        assertEquals(0, handler.getGameActionForKeyCode(handler.getKeyCode("SOFT1")));
        // A key without a MIDP code throws, rather than returning a sentinel value.
        assertThrows(IllegalArgumentException.class, () -> handler.getMIDPCodeForHandlerCode(handler.getKeyCode("POWER")));
    }

    /** The key of a game action can be asked for first, before any key's game action. */
    @Test
    void givesTheKeyOfAGameActionAsTheFirstQuery() {
        KvemHome.get();
        Device.setProperties(ProfileEnvironment.getDeviceProperties("SonyEricsson_T1_Emu"));
        // A new handler gets the reverse lookup as its first call, so that lookup must work
        // without any earlier getGameActionForKeyCode call.
        SEMCSmartphoneKeyboardHandler handler = new SEMCSmartphoneKeyboardHandler();

        assertEquals(handler.getKeyCode("SELECT"), handler.getKeyCodeForGameAction(8));
    }
}
