/*
 * Checks that GameKeyboardHandlerWrapper takes game actions from the game.* device properties and
 * falls back to its defaults. The T1 properties are loaded with every game.* entry removed, then
 * game.SELECT is set to "CLEAR SELECT". As a result, both CLEAR and SELECT give action 8, and
 * action 8 maps back to the key code of CLEAR.
 */
package com.sonyericsson.midp.lcdui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.Device;
import com.sun.kvem.KvemHome;
import com.sun.kvem.environment.ProfileEnvironment;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class GameKeyboardHandlerWrapperTest {

    /** Game keys named in game.* (else the defaults) map to actions; the rest goes to the delegate. */
    @Test
    void mapsGameKeysByNameAndDelegatesTheRest() {
        KvemHome.get();
        Properties p = ProfileEnvironment.getDeviceProperties("SonyEricsson_T1_Emu");
        // With no other game.* entries, UP gets its action 1 from the defaults.
        p.stringPropertyNames().stream().filter(k -> k.startsWith("game.")).forEach(p::remove);
        p.setProperty(GameKeyboardHandlerWrapper.PROP_DELEGATE_IMPLEMENTATION, "com.sun.kvem.midp.SEMCSmartphoneKeyboardHandler");
        p.setProperty("game.SELECT", "CLEAR SELECT");
        Device.setProperties(p);
        GameKeyboardHandlerWrapper wrapper = new GameKeyboardHandlerWrapper();
        int clear = wrapper.getKeyCode("CLEAR");
        int up = wrapper.getKeyCode("UP");

        assertEquals(8, wrapper.getGameActionForKeyCode(clear));
        assertEquals(8, wrapper.getGameActionForKeyCode(wrapper.getKeyCode("SELECT")));
        assertEquals(clear, wrapper.getKeyCodeForGameAction(8));
        assertEquals(1, wrapper.getGameActionForKeyCode(up));
        // SOFT2 is not named as a game key, so it has action 0.
        assertEquals(0, wrapper.getGameActionForKeyCode(wrapper.getKeyCode("SOFT2")));
        assertEquals(-1, wrapper.getMIDPCodeForHandlerCode(up));
    }
}
