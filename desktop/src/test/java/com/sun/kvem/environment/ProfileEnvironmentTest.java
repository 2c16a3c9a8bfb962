/*
 * Exercises the toolkit's profile environment. The first test starts a run for a named device on a
 * background thread and waits until the VM bridge has recorded its arguments. It then finds the
 * device's frame, checks the frame's menus and closes it on the event thread. The run's result and
 * the recorded arguments are checked last. The second test round-trips a PropertiesFile with many
 * long values through Java serialization and compares its keys.
 */
package com.sun.kvem.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.kvem.KVMBridge;
import com.sun.kvem.KvemHome;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class ProfileEnvironmentTest {

    /**
     * The toolkit's start path: device frame, VM arguments with the descriptor as the toolkit hands
     * it, the restricted classes the VM asks for, closing the frame ends the run with 0.
     */
    @Test
    void startOpensTheDeviceFrameAndHandsTheVmItsArguments() throws Exception {
        // Must come first, before any environment object is made, so that toolkit.home points at
        // the copied home.
        Path home = KvemHome.get();
        ProfileEnvironment environment = new ProfileEnvironment();
        ProfileConfiguration configuration = (ProfileConfiguration) environment.createConfiguration();
        configuration.setDeviceName("SonyEricsson_T1_Emu");
        // Runner.start returns only when the run ends, so it runs on its own thread. The
        // FutureTask carries its integer result back to the test.
        FutureTask<Integer> run = new FutureTask<>(
                () -> new Runner(configuration, new File("/apps/Game.jad")).start());
        new Thread(run).start();

        // Polls every 50 ms for up to 30 seconds. Non-null arguments mean the VM launch has been
        // handed to the bridge.
        long end = System.currentTimeMillis() + 30000;
        while (KVMBridge.getBridge().getLastArguments() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        JFrame frame = null;
        // Keeps the last displayable frame titled with the device name. If none matches, frame
        // stays null and the menu check below fails.
        for (Frame f : Frame.getFrames()) {
            if ("SonyEricsson_T1_Emu".equals(f.getTitle()) && f.isDisplayable()) {
                frame = (JFrame) f;
            }
        }
        assertEquals(3, frame.getJMenuBar().getMenuCount());
        assertEquals("MIDlet", frame.getJMenuBar().getMenu(0).getText());
        JFrame shown = frame;
        // The close is dispatched on the event thread; the test expects it to end the run with 0.
        SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));

        assertEquals(0, run.get(30, TimeUnit.SECONDS).intValue());
        List<String> argv = Arrays.asList(KVMBridge.getBridge().getLastArguments());
        assertEquals(home.resolve("bin/zayit").toString(), argv.get(0));
        assertTrue(argv.contains("-Dmicroedition.platform=SonyEricssonT1/R1"), argv.toString());
        // Reads the value that follows the -heapsize flag.
        assertEquals("1024kB", argv.get(argv.indexOf("-heapsize") + 1));
        assertTrue(argv.contains("-Dsystem.storage_root=SonyEricsson_T1_Emu"), argv.toString());
        assertTrue(argv.contains("-Dcom.sun.midp.io.http.use_chunks=true"), argv.toString());
        // The descriptor is passed unchanged as the last two arguments.
        assertEquals(Arrays.asList("-descriptor", "/apps/Game.jad"), argv.subList(argv.size() - 2, argv.size()));
        assertEquals(Arrays.asList("javax/microedition/m3g/Graphics3D", "javax/microedition/m3g/Loader"),
                KVMBridge.getBridge().getRestrictedClasses());
    }

    /** A properties file with many long lines reads back from its serialized form with every key. */
    @Test
    void serializedPropertiesWithLongLinesKeepEveryKey() throws Exception {
        // Writes 100 keys whose values end in 60 to 99 x's. For example, i = 45 gives 60 + 5 = 65
        // x's. Only the key sets are compared after the round trip.
        PropertiesFile written = new PropertiesFile();
        for (int i = 0; i < 100; i++) {
            written.setProperty("device.screen.property" + i, "value" + i + " " + "x".repeat(60 + i % 40));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(written);
        }
        PropertiesFile read = (PropertiesFile) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(written.getProperties().keySet(), read.getProperties().keySet());
    }
}
