package com.sonyericsson.classrestriction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.Device;
import com.sun.kvem.KvemHome;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClassRestrictionTest {

    @BeforeAll
    static void home() {
        KvemHome.get();
    }

    private static int create(String device) {
        Properties p = new Properties();
        p.setProperty("kvem.device.name", device);
        Device.setProperties(p);
        return ClassRestriction.restrictListCreate();
    }

    /** Platform T1 has JSR135 but not JSR184: the VM gets JSR184's classes, sorted, as a/b/C\0. */
    @Test
    void listsTheClassesOfTheApisTheDevicePlatformLacks() {
        assertEquals(2, create("SonyEricsson_T1_Emu"));
        assertEquals("javax/microedition/m3g/Graphics3D\0", new String(ClassRestriction.restrictListGet(0)));
        assertEquals("javax/microedition/m3g/Loader\0", new String(ClassRestriction.restrictListGet(1)));
        ClassRestriction.restrictListDelete();
    }

    /** A device of another naming gets the default platform, which has every API: nothing restricted. */
    @Test
    void otherDevicesGetTheDefaultPlatform() {
        assertEquals(0, create("DefaultColorPhone"));
        ClassRestriction.restrictListDelete();
    }
}
