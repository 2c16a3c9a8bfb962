/*
 * Checks that the T1 emulator device maps to platform T1 plus the CUSTOM entry and has a readable
 * description, while DefaultColorPhone maps to an empty array.
 */
package com.sonyericsson.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DeviceToPlatformMapTest {

    @Test
    void mapsEmulatorDevicesToTheirPlatform() {
        DeviceToPlatformMap map = DeviceToPlatformMap.getInstance();
        assertArrayEquals(new String[] {"T1", DeviceToPlatformMap.CUSTOM}, map.getPlatformsForDevice("SonyEricsson_T1_Emu"));
        assertArrayEquals(new String[0], map.getPlatformsForDevice("DefaultColorPhone"));
        assertEquals("Sony Ericsson T1 (emulator)", DeviceToPlatformMap.getDeviceDescription("SonyEricsson_T1_Emu"));
    }
}
