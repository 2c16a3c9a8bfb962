/*
 * Checks that one snapshot of the T1 emulator face is saved as a 240 by 400 PNG in a temporary
 * suite folder, and that SnapshotGrabber.m_sample is filled afterwards. The device properties
 * carry a descriptor path, the grabber is preloaded, and one snapshot is taken. The test then
 * polls for the file and for the sample.
 */
package com.sonyericsson.emulationtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.kvem.Device;
import com.sun.kvem.EMDevice;
import com.sun.kvem.KvemHome;
import com.sun.kvem.environment.ProfileEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class SnapshotGrabberTest {

    /** The face is written as NAME_SKIN_N.png into the snapshots folder beside the suite's descriptor. */
    @Test
    void writesThePngSnapshotBesideTheDescriptor() throws Exception {
        KvemHome.get();
        Path suite = Files.createTempDirectory("suite");
        Properties p = ProfileEnvironment.getDeviceProperties("SonyEricsson_T1_Emu");
        // Because -descriptor points into the temp folder, the expected file is
        // suite/snapshots/Game_SonyEricsson_T1_Emu_1.png: Game comes from Game.jad, followed by
        // the device name.
        p.setProperty("kvem.emul.arguments", "-Xdevice:T1 -descriptor " + suite + "/Game.jad");
        Device.setProperties(p);
        SnapshotGrabber.preload();
        SnapshotGrabber.getInstance(new EMDevice()).takeSnapshot();

        File png = suite.resolve("snapshots/Game_SonyEricsson_T1_Emu_1.png").toFile();
        // Polls at most 100 times at 50 ms, about 5 s, until the file exists and m_takingSnapshot
        // is false, before ImageIO reads it.
        for (int i = 0; i < 100 && (!png.exists() || SnapshotGrabber.m_inst.m_takingSnapshot); i++) {
            Thread.sleep(50);
        }
        BufferedImage image = ImageIO.read(png);
        assertEquals(240, image.getWidth());
        assertEquals(400, image.getHeight());
        // m_sample gets its own wait of up to 5 s, since the wait above does not check it.
        for (int i = 0; i < 100 && SnapshotGrabber.m_sample == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(SnapshotGrabber.m_sample.length > 0);
    }
}
