/*
 * Saves the emulator screen as numbered PNG files and can play a shutter sound each time it does.
 * getInstance creates the single instance. Its constructor registers a close listener on the
 * enclosing window and then runs init, which resolves names and the storage directory before
 * preparing storage and an image writer. takeSnapshot starts a daemon thread running
 * SnapshotAction, at most one at a time. The static sound state is filled by preload on its own
 * thread, and closing the window resets both the instance and the sound state.
 */
package com.sonyericsson.emulationtools;

import com.sun.kvem.Device;
import com.sun.kvem.EMDevice;
import com.sun.kvem.Screen;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class SnapshotGrabber {

    /**
     * Cleared when the emulator window closes, so SnapshotAction works from a local copy.
     */
    protected EMDevice          m_device;

    protected File              m_snapshotStorage;

    protected String            m_midletName;

    protected String            m_skinName;

    /**
     * Becomes true only at the end of a successful setupStorage; until then takeSnapshot does
     * nothing.
     */
    protected boolean           m_enabled               = false;

    /**
     * Last number handed out; it persists between snapshots, so numbering continues rather than
     * restarting.
     */
    protected int               m_index                 = 0;

    protected ImageWriter       m_imgWriter;

    protected Runnable          m_snapshotAction        = new SnapshotAction();

    /**
     * Read and written only while holding the lock on m_snapshotAction, so no second snapshot
     * thread starts while one runs.
     */
    protected boolean           m_takingSnapshot        = false;

    protected static SnapshotGrabber m_inst             = null;

    /**
     * Used alone as the storage path when no descriptor is found, otherwise appended to the
     * descriptor's directory.
     */
    protected final static String SNAPSHOT_DIR           =  "/snapshots";
    /**
     * The trailing space is part of the marker, so the index after it lands on the first character
     * of the path.
     */
    protected final static String DESCRIPTOR_ARG         = "-descriptor ";

    protected final static String SNAPSHOT_FORMAT        = "png";
    
    protected final static String SNAPSHOT_SOUND_FILE    = "camera.wav";

    /**
     * Returns the singleton instance of the snapshot grabber.
     * 
     * @param device
     *            the emulator device.
     * @return the instance.
     */
    public static SnapshotGrabber getInstance(EMDevice device) {
        // Once an instance exists, the device passed by later calls is ignored until the
        // window-close listener clears m_inst.
        if (m_inst == null) {
            m_inst = new SnapshotGrabber(device);
        }
        return m_inst;
    }

    /**
     * Takes a snapshot of the emulator screen.
     */
    public void takeSnapshot() {
        if (m_enabled) {
            synchronized (m_snapshotAction) {
                // A request made while a capture is still running is dropped rather than queued.
                if (!m_takingSnapshot) {
                    m_takingSnapshot = true;
                    Thread thread = new Thread(m_snapshotAction);
                    // Daemon, so a running snapshot does not keep the JVM alive.
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
    }

    /**
     * Utility to get a unique file in the snapshot storage. Sequential numbers are added to files to ensure uniqueness.
     * 
     * @return a FileOutputStream pointing at the unique file.
     * @throws IOException
     */
    protected FileOutputStream getUniqueFile() throws IOException {
        File file;
        do {
            // Incremented before the name is built, so numbers start at 1 and skip taken names,
            // e.g. with game_phone_1.png and game_phone_2.png present the file becomes
            // game_phone_3.png.
            m_index++;
            file = new File(m_snapshotStorage, m_midletName + "_" + m_skinName + "_" + m_index + "." + SNAPSHOT_FORMAT);
        } while (file.exists());

        // createNewFile returns false if the file appeared between the exists check and this call.
        if (!file.createNewFile()) {
            throw new IOException("Could not create snapshot file " + file.getAbsolutePath());
        }

        return new FileOutputStream(file);
    }

    /**
     * Setup the storage for snapshots.
     */
    protected synchronized void setupStorage() {
        try {
            // mkdirs runs only when the directory is missing, and its failure aborts setup with
            // m_enabled still false.
            if (!m_snapshotStorage.exists() && !m_snapshotStorage.mkdirs()) {
                throw new IOException("Could not create snapshot storage directory path.");
            }

            // The first writer registered for the png suffix is kept.
            Iterator writers = ImageIO.getImageWritersBySuffix(SNAPSHOT_FORMAT);
            if (writers.hasNext()) {
                m_imgWriter = (ImageWriter) writers.next();
            } else {
                throw new IOException("No imagewriter found for " + SNAPSHOT_FORMAT + " format");
            }
            m_enabled = true;
        } catch (IOException e) {
            System.err.println("Could not setup snapshot storage ["+m_snapshotStorage.getAbsolutePath()+"] : " + e.getMessage());
        }

    }

    /**
     * Figure out properties. -> Figure out snapshot storage place. Where descriptor is taken from adding
     * snapshot-directory. -> Figure out names for snapshots.
     */
    protected void resolveProperties() {
        // Either property may be null, in which case the defaults set below stay in place.
        String arguments = Device.getProperty("kvem.emul.arguments");
        String devRes    = Device.getProperty("kvem.device.file");
        
        m_snapshotStorage = new File(SNAPSHOT_DIR);
        m_midletName = "midlet";
        if (arguments != null) {
            int start = arguments.indexOf(DESCRIPTOR_ARG);
            if (start >= 0) {
                // Skips past the marker; if it is absent, start stays -1 and the check below
                // rejects the arguments.
                start += DESCRIPTOR_ARG.length();
            }
            // For arguments "-descriptor C:\apps\game.jad", file becomes "C:\apps\game", giving
            // midlet name "game" and storage "C:\apps/snapshots".
            int stop  = arguments.indexOf(".jad", start);
            if (start >= 0 && stop > start) {
                String file = arguments.substring(start, stop);

                // First, find out the directory where the descriptor file is. That's where the
                // snapshots dir will be located.
                int ind = file.lastIndexOf('\\');
                // Forward slashes are tried only when the path has no backslash.
                if (ind < 0) {
                    ind = file.lastIndexOf('/');
                }
                String dir = ".";
                if (ind >= 0) {
                    dir = file.substring(0, ind);
                }
                // Figure out midlet name.
                m_midletName = file.substring(ind + 1);
                // A bare file name without a separator puts storage under "./snapshots".
                m_snapshotStorage = new File(dir + SNAPSHOT_DIR);
            }
        }

        m_skinName = "snapshot";
        // Figure out a name of the skin.
        if (devRes != null) {
            int ind = devRes.lastIndexOf('\\');
            if (ind < 0) {
                ind = devRes.lastIndexOf('/');
            }
            if (ind >= 0) {
                String file = devRes.substring(ind + 1);
                // replaceAll takes a regex, so the escaped dot matches literally;
                // "...\phone.properties" yields skin name "phone".
                m_skinName = file.replaceAll("\\.properties", "");
            }
        }
    }

    /**
     * Initializes the snapshot grabber object.
     */
    protected void init() {
        // Names and the storage path must be resolved before setupStorage uses m_snapshotStorage.
        resolveProperties();
        setupStorage();
    }

    /**
     * Inner class responsible for the action of taking snapshots.
     */
    protected class SnapshotAction implements Runnable {
        public void run() {
            FileOutputStream fos = null;
            final EMDevice device = m_device;
            try {
                device.setBacklight(true);
                fos = getUniqueFile();

                // Holding the device tree lock keeps the AWT tree from changing while the face
                // image is encoded.
                synchronized (device.getTreeLock()) {
                    ImageIO.write(Screen.getInstance().getFaceImage(), SNAPSHOT_FORMAT, fos);
                }
                System.out.println("Snapshot " + m_index + " stored in " + m_snapshotStorage);
                
                // m_sound is true only after preload has loaded the sample and opened a line.
                if (m_sound) {
                    long timeStamp = System.currentTimeMillis();
                    if (!m_sdl.isActive()) 
                    {
                            try {
                                m_sdl.write(m_sample, 0, m_sample.length);
                            } catch(Exception e) {
                            }
                    }
                }
            } catch (IOException e) {
                System.err.println("Error when taking snapshot: " + e.getMessage());
            } finally {
                // The finally block turns the backlight off, closes the file and clears
                // m_takingSnapshot even after an error, so later snapshots are not blocked.
                device.setBacklight(false);
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                synchronized (m_snapshotAction) {
                    m_takingSnapshot = false;
                }
            }
        }
    }

    /**
     * Creates the instance of the snapshot grabber.
     * 
     * @param device
     *            the associated emulator device.
     */
    protected SnapshotGrabber(EMDevice device) {
        m_device = device;
        Container p;
        // Find the parent window and register a listener that
        // deletes everything when the emulator is closed.
        for (p = m_device; p != null; p = p.getParent()) {
            if (p instanceof Window) {
                break;
            }
        }

        // If no Window encloses the device, no listener is registered and the instance is never
        // reset.
        if (p != null && p instanceof Window) {
            ((Window) p).addWindowListener(new SnapshotWindowListener());
        }

        init();
    }

    /**
     * Listener that disposes the snapshot grabber.
     */
    protected class SnapshotWindowListener implements WindowListener {
        public void windowClosed(WindowEvent e) {
            // Clearing m_inst makes the next getInstance build a fresh grabber for a new device.
            m_inst = null;
            m_sample = null;
            m_device = null;
            
            if (m_sound && (m_sdl != null)) 
            {
                    m_sdl.close();
                    m_sdl = null;
            }
            m_sound = false;
            // Resetting m_preloaded lets a later preload call load the sound again.
            m_preloaded = false;
        }

        
        public void windowClosing(WindowEvent e) {
        }

        
        public void windowActivated(WindowEvent e) {
        }

        
        public void windowDeactivated(WindowEvent e) {
        }

        
        public void windowDeiconified(WindowEvent e) {
        }

        
        public void windowIconified(WindowEvent e) {
        }

        
        public void windowOpened(WindowEvent e) {
        }
    }
    
    /**
     * Sound playback state.
     */
    protected transient static boolean m_sound = false;
    protected transient static boolean m_preloaded = false;
    protected static SourceDataLine  m_sdl     = null;
    protected static byte[]          m_sample;
    
    /**
     * Starts the preload thread, only once.
     */
    public static void preload() {
        // The flag is set before the thread starts, so repeated calls do not start a second
        // loader.
        if (!m_preloaded) {
            m_preloaded = true;
            
            Runnable runnable = new Runnable() {
                public void run() {
                    // Loads the shutter sound and opens a line for it. Without the sound file or
                    // an audio line, m_sound stays false and snapshots are taken silently.
                    try {
                        AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(
                                SnapshotGrabber.class.getResourceAsStream(SNAPSHOT_SOUND_FILE)));
                        AudioFormat format = ais.getFormat();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // Reads the whole sample into memory, stopping when read returns zero or
                        // -1.
                        for (int n; (n = ais.read(buffer)) > 0;) {
                            bos.write(buffer, 0, n);
                        }
                        ais.close();
                        m_sample = bos.toByteArray();
                        // The line is requested and opened with the file's own format, so the raw
                        // bytes can be written to it unchanged.
                        SourceDataLine sdl = AudioSystem.getSourceDataLine(format);
                        sdl.open(format);
                        sdl.start();
                        m_sdl = sdl;
                        // Set last, so m_sound becomes true only when m_sample and m_sdl are both
                        // in place.
                        m_sound = true;
                    } catch (Exception e) {
                        System.err.println("No snapshot sound: " + e.getMessage());
                    }
                }
            };
            
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.start();
        }
    }
}
