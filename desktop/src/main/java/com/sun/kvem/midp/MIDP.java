/*
 * Runs one emulator session and owns its window, its menus and the storage it uses. run() stores
 * the properties, builds extension modules, creates the DeviceFrame window (menus plus a rotatable
 * device view) and starts a "KVM Executor" thread. That thread calls KVMBridge.runKVM with wrapper
 * arguments from prepareWrapperArgv followed by the caller's arguments plus tracing flags. The
 * calling thread then blocks on the static semaphore done until the KVM returns or a timer started
 * by window closing forces it on. Static fields (frame, deviceView, the menu actions, done, rc,
 * isWebEmulator) are shared by the nested listeners and frame. Program-state changes are sent as
 * EmulatorEvents to the extension modules.
 */
package com.sun.kvem.midp;

import com.sonyericsson.emulationtools.JRotatedPanel;
import com.sonyericsson.emulationtools.SnapshotGrabber;
import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.EMDevice;
import com.sun.kvem.KVMBridge;
import com.sun.kvem.KVMDeviceInterface;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.Emulator;
import com.sun.kvem.environment.ModulesRegistry;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.DefaultExtensionManager;
import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EventMulticaster;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ModuleFinder;
import com.sun.kvem.pim.PIMBridge;
import com.sun.kvem.toolbar.ApiSettings;
import com.sun.kvem.util.AboutDialog;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.StringArrayUtils;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Emulator entry point; one instance drives a session through run(), while the window and menu
 * state live in static fields reached by the nested listener classes.
 */
public class MIDP implements Emulator {

    /**
     * The single device window of the current session, created in run() and read statically by the
     * menu listeners and the event generator window.
     */
    private static DeviceFrame frame;
    /**
     * Counts completion signals; run() replaces it with a fresh zero-count instance each session
     * and blocks on it, and it is signalled by the executor thread when the KVM returns or by the
     * shutdown timer after the window closes.
     */
    private static Semaphore done = new Semaphore(0);
    /**
     * Exit code written by the executor thread and returned by run(); run() does not reset it, so
     * it holds whatever was last written when run() is released.
     */
    private static int rc = 0;
    private static Debug debug = Debug.create (MIDP.class);

    /**
     * Milliseconds the shutdown timer waits after a window-closing request before signalling done
     * itself.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Created in the DeviceFrame constructor and set back to null by cleanBridges(), so code
     * running after cleanup must not expect it to be present.
     */
    private static EMDevice deviceView;

    /**
     * Receives the EmulatorEvents raised by sendStateEvent; createExtensions links the extension
     * manager's multicaster to it as a listener.
     */
    private EventMulticaster multicaster = new EventMulticaster();
    /**
     * Chosen while the wrapper arguments are built (user-specified, stateful or stateless) and
     * asked to clean up once the KVM has finished.
     */
    private StorageManager storageManager;

    /**
     * Built lazily by AboutListener.loadDialog and disposed by DeviceFrame.exit().
     */
    private static JDialog aboutDialog;

    /** Is this the Web Emulator or the KToolbar Emulator ? */
    private static boolean isWebEmulator = false;

    /**
     * Resource key; when it is true, setMenuBar still builds the menus but never installs the menu
     * bar on the frame.
     */
    public static final String INCOMING_EXLUDE = "incoming.call.exclude";

    public static final String OS_NAME = "os.name";
    /**
     * Substring test on the os.name system property; DeviceFrame.pack uses it to choose the Linux
     * packing path.
     */
    public static final boolean IS_LINUX
	= System.getProperty(OS_NAME, "").indexOf("Linux") != -1;
    /**
     * Same substring test for SunOS.
     */
    public static final boolean IS_SUNOS
	= System.getProperty(OS_NAME, "").indexOf("SunOS") != -1;

    /**
     * The menu actions below are created once per class load by initMenuActions; setMenuBar later
     * attaches their listeners.
     */
    private static ActionImpl midletMenuAction;
    private static ActionImpl eventGenAction;
    private static ActionImpl pauseAction;
    private static ActionImpl resumeAction;
    /**
     * Whichever of pauseAction or resumeAction currently sits at index 1 of the MIDlet menu;
     * updateMenuBar swaps it.
     */
    private static ActionImpl currentAction;
    private static ActionImpl exitAction;
    private static ActionImpl helpMenuAction;
    private static ActionImpl viewMenuAction;
    private static ActionImpl orientationAction;
    /**
     * Set by addDeviceToFrame and read by the orientation menu items and by their change listener
     * to get or set the angle.
     */
    static JRotatedPanel rotatedPanel;
    /**
     * Created by setMenuBar before addDeviceToFrame registers it on the rotated panel; it keeps
     * the orientation check marks in step with the panel's angle.
     */
    static ChangeListener orientationMenuChangeListener;
    /**
     * Starts at 0 and is set by setMenuBar when an orientation entry matches the device's default
     * orientation; addDeviceToFrame then applies it to the rotated panel.
     */
    static int defaultAngle;
    private static ActionImpl snapshotAction;
    /**
     * Check box item whose state AlwaysOnTopListener copies onto the frame.
     */
    private static JCheckBoxMenuItem alwaysOnTopMenuItem;
    /**
     * Unlike the other actions, rebuilt in every run() because its label depends on whether the
     * web emulator is active.
     */
    private static ActionImpl aboutAction;

    /**
     * Each action takes its label, tooltip and shortcut from ToolkitResources; the shortcut is the
     * first character of the shortcut string, so an empty resource string would make charAt(0)
     * throw StringIndexOutOfBoundsException.
     */
    private static void initMenuActions() {
        midletMenuAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.MIDLET"),
                ToolkitResources.getString("MIDLET.MIDLET_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.MIDLET_TOOLTIP")
            );

        eventGenAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.EVENT_GEN"),
                ToolkitResources.getString("MIDLET.EVENT_GEN_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.EVENT_GEN_TOOLTIP")
            );

        pauseAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.PAUSE"),
                ToolkitResources.getString("MIDLET.PAUSE_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.PAUSE_TOOLTIP")
            );

        resumeAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.RESUME"),
                ToolkitResources.getString("MIDLET.RESUME_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.RESUME_TOOLTIP")
            );

        // The pause action is shown first, matching the initial pause/resume state of 2, the value
        // the resume listener sends.
        currentAction = pauseAction;

        snapshotAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.SNAPSHOT"),
                ToolkitResources.getString("MIDLET.SNAPSHOT_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.SNAPSHOT_TOOLTIP")
            );

        orientationAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.ORIENTATION"),
                ToolkitResources.getString("MIDLET.ORIENTATION_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.ORIENTATION_TOOLTIP")
            );

        exitAction =
            new ActionImpl(
                ToolkitResources.getString("MIDLET.EXIT"),
                ToolkitResources.getString("MIDLET.EXIT_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.EXIT_TOOLTIP")
            );

        helpMenuAction =
            new ActionImpl(
                ToolkitResources.getString("HELP"),
                ToolkitResources.getString("HELP_SHORTCUT").charAt(0),
                ToolkitResources.getString("HELP")
            );

        viewMenuAction =
            new ActionImpl(
                ToolkitResources.getString("VIEW.VIEW"),
                ToolkitResources.getString("VIEW.VIEW_SHORTCUT").charAt(0),
                ToolkitResources.getString("VIEW.VIEW_TOOLTIP")
            );

        // The action is wrapped in a check box item so that AlwaysOnTopListener can read its
        // selected state from the event source.
        alwaysOnTopMenuItem =
            new JCheckBoxMenuItem(
                new ActionImpl(
                    ToolkitResources.getString("VIEW.ALWAYS_ON_TOP"),
                    ToolkitResources.getString("VIEW.ALWAYS_ON_TOP_SHORTCUT").charAt(0),
                    ToolkitResources.getString("VIEW.ALWAYS_ON_TOP_TOOLTIP")
                )
            );
    }

    static {
        // The look and feel is set before initMenuActions runs, so the actions and components made
        // afterwards are created under it.
        WindowUtils.setLookAndFeel();
        initMenuActions();
    }

    /**
     * Opens the external event generator window from the MIDlet menu.
     */
    static class EventGenListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            MIDP.openEventGenUI();
        }
    }

    /**
     * Action listener for turning the always-on-top
     * functionality on and off.
     */
    static class AlwaysOnTopListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Copies the clicked check box's state straight onto the frame, so checking the item
            // keeps the window above others and unchecking releases it.
            frame.setAlwaysOnTop((((JCheckBoxMenuItem) e.getSource()).getState()));
        }
    }

    /**
     * Action listener for notifying midlet to pause.
     */
    static class pauseListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Requests pause by passing 1; injectPauseEvent ignores it if 1 was already the last
            // value sent.
            MIDP.injectPauseEvent(1);
        }
    }

    /**
     * Action listener for notifying midlet to resume.
     */
    static class resumeListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Requests resume by passing 2, the same value the pause/resume state starts with.
            MIDP.injectPauseEvent(2);
        }
    }

    /**
     * Action listener to exit the frame
     */
    static class exitListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Routed through DeviceFrame.exit so the menu item follows the same shutdown path as
            // the window's close button.
            MIDP.frame.exit();
        }
    }


    /**
     * Creates the About dialog ahead of time on a background thread when the Help menu opens, then
     * shows it when the About item is chosen.
     */
    static class AboutListener implements ActionListener, MenuListener, Runnable {

        @Override
        public void actionPerformed(ActionEvent e) {
            // If the background load has not finished, this call waits on the synchronized method
            // and then finds the dialog already built.
            loadDialog();
            MIDP.aboutDialog.setVisible(true);
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuSelected(MenuEvent e) {
            // A new thread starts on every menu opening; after the first, loadDialog finds the
            // dialog already present and returns at once.
            new Thread(this, "About Listener").start();
        }

        /**
         * Creates the about dialog once, ahead of its first display.
         */
        private synchronized void loadDialog() {
            // Synchronized with the null check so the preload thread and the action handler never
            // both construct a dialog.
            if (MIDP.aboutDialog == null) {
                MIDP.aboutDialog = new AboutDialog(MIDP.frame, isWebEmulator);
            }
        }

        /**
         * Run is called by the thread started in the menuSelected method
         */
        @Override
        public void run() {
            // Runs on the thread started by menuSelected, keeping dialog creation off the event
            // thread.
            loadDialog();
        }
    }

    /**
     * Current level among the ordered STATE_* values 0 to 3; setProgramState moves it one level at
     * a time and raises an event for each step.
     */
    private int programState = STATE_INIT;

    private static final int STATE_INIT = 0;
    private static final int STATE_IN_SESSION = 1;
    private static final int STATE_IN_EXECUTION = 2;
    private static final int STATE_IN_MIDLET = 3;

    /**
     * Last pause/resume value sent to the MIDlet; it starts at 2, so a resume request is ignored
     * until a pause has been sent. Being static, it is not reset between runs.
     */
    private static int MIDLET_CURRENT_PAUSE_RESUME_STATE = 2;

    /**
     * Relative directory created under the device filesystem root by ensureRootFileSystemExists.
     */
    private static String dirsName = "root1";

    static  {
        // Runs once at class initialization; indexOf > 0 matches only when "jsr234.jar" appears
        // after the first character of the API list, e.g. "a.jar jsr234.jar" gives "root1" plus
        // the separator plus "photos".
        if (ApiSettings.getInstance().getAPIs().indexOf(
                "jsr234.jar") > 0) {
            dirsName = dirsName.concat(File.separator + "photos");
        }
    }

    /**
     * Does nothing if the generator window cannot be obtained; otherwise it takes the device
     * frame's title and is placed beside it.
     */
    private static void openEventGenUI() {
        JFrame win = ExternalEventGeneratorWin.getWindow();
        if (win == null) return;
        win.setTitle(MIDP.frame.getTitle());
        WindowUtils.placeNextTo(win, MIDP.frame);
        win.setVisible(true);
    }

    /**
     * Method called by event gen to inject the pause event.
     */
    public static void injectPauseEvent(int pauseResumeValue) {
        // The Web Emulator does not allow pausing or resuming a MIDlet.
        if (isWebEmulator) {
            return;
        }

        // Only a value that differs from the last one is acted on. From 2, pause(1) injects an
        // event, deactivates the device view and swaps the menu item; a second pause(1) is then
        // ignored until resume(2).
        if (pauseResumeValue != MIDLET_CURRENT_PAUSE_RESUME_STATE) {
            // The pause/resume value travels as the event's first argument after the event kind;
            // the remaining two arguments are 0.
            EventBridge.injectEvent(11,
                                    pauseResumeValue, 0, 0);
            // The device view is active only after a resume (2) and inactive after a pause (1).
            MIDP.deviceView.setActive(
                    (pauseResumeValue == 2));
            // Records the new value and puts the opposite action in the menu.
            MIDP.frame.updateMenuBar(pauseResumeValue);
        }
    }

    /**
     * Window holding the rotatable device view and its menus; the constructor fixes the order in
     * which the view, menus and layout are built.
     */
    static class DeviceFrame extends JFrame {

        private JMenu midletMenu;
        private JMenu viewMenu;

        DeviceFrame(String name) {

            // Heavyweight popups are forced so menus can show above the device view's components.
            super();

            // Make lightweight menus and popups possible
            JPopupMenu.setDefaultLightWeightPopupEnabled(false);

            // Ensure deactivation on close even when user hits
            // the window close button - or presses Alt-F4.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // Closing never disposes the window here; it asks the KVM to stop and starts a timer,
            // and disposal happens later in run() or finalizeWindowSystem.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent ev) {
                    try {
                        // WMA cleanup is done through reflection; if the class or methods are
                        // missing or the call fails with one of the listed exceptions, cleanup is
                        // skipped and closing goes on.
                        Class wmaClientBridge=
                            Class.forName(
                                "com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge");
                        // The returned flag only changes debug output; cleanupWMASupport is called
                        // either way.
                        boolean weLaunched=
                            (Boolean)
                            wmaClientBridge.getMethod("getWeLaunchedServer", (Class []) null).invoke(null, (Object [])null);
                        if (weLaunched) {
                            debug.println(2,
                                          "We launched it.");
                        }
                        debug.println(2,
                                      "Calling bridge to unregister from WMA server");
                        wmaClientBridge.getMethod("cleanupWMASupport", (Class []) null).invoke(null, (Object [])null);
                    } catch(ClassNotFoundException nf) {
                    } catch (NoSuchMethodException me) {
                    } catch (IllegalAccessException ie) {
                    } catch (InvocationTargetException ite) {
                    }

                    debug.println(1, "Window closing");
                    // Event of the same kind used for pause/resume, carrying value 3, queued for
                    // the device to handle.
                    int [] event = new int [] {11,
                                               3,
                                               0, 0};
                    // Queued rather than handled here, so the KVM thread picks it up and can end
                    // the run normally before the timer fires.
                    DeviceEventManager.getInstance().queueEvent(event);
                    // Closes the external event generator together with the device window.
                    ExternalEventGeneratorWin.terminate();

                    // Force the shutdown if the KVM has not ended within the timeout
                    final Semaphore closing = done;
                    Thread t = new Thread ("KVM Shutdown") {
                        @Override
                        public void run() {
                            try {
                                // After TIMEOUT the signal releases run() whether or not the KVM
                                // has returned; if it already returned, the extra count is left on
                                // that session's semaphore only.
                                sleep(TIMEOUT);
                                debug.println(1,
                                    "Forcing the KVM to shut down");
                                closing.signal();
                            } catch(InterruptedException ie) {}
                        }
                    };
                    t.start();
                }
            });

            // For the web emulator the title comes from a device property instead of the device
            // name passed in.
            if (isWebEmulator) {
                name = Device.getProperty("kvem.webemulator.frame.title");
            }

            // Created before setMenuBar and addDeviceToFrame, both of which reach it through the
            // static field.
            deviceView = new EMDevice();

            setTitle(name);

            // Must precede addDeviceToFrame, because setMenuBar creates
            // orientationMenuChangeListener and sets defaultAngle, which addDeviceToFrame uses.
            setMenuBar();

            String DIR_IMAGES = ToolkitDirs.LIB + "images" + File.separator;
            // The window icon is loaded from the toolkit's images directory.
            this.setIconImage(new ImageIcon(DIR_IMAGES + "emulator_16.png").getImage());

            // Keys typed while the frame has focus go to the device view; the inner panel
            // registers the same listener.
            addKeyListener(deviceView);

            addDeviceToFrame(this, deviceView);

            // Packing after the device is added gives the frame its final size, which setLocation
            // and WindowUtils.place rely on.
            pack();

            // The web emulator positions itself from an alignment property; otherwise the shared
            // window placement helper is used.
            if (isWebEmulator) {
                setLocation();
            } else {
                WindowUtils.place(this);
            }
            // Fixed markers stored under the "NAME" key; updateMenuBar compares against "pause" to
            // know which action is current.
            pauseAction.putValue("NAME", "pause");
            resumeAction.putValue("NAME", "resume");
        }

        /**
         * Set the location of the frame based on the "kvem.webemulator.frame.alignment"
         * property. The value can be random, top_left, top_right, bottom_left, bottom_right
         * and center.
         */
        private void setLocation() {
            // Reads the alignment after pack(), since the computed positions use the frame's
            // packed size.
            String alignment = Device.getProperty("kvem.webemulator.frame.alignment");

            // With no value the frame keeps its current location; an unrecognized value, including
            // "top_left", falls through to (20, 20).
            if ((alignment == null) || (alignment.trim().length() == 0)) {
                return;
            }

            // The min amount of space between the frame and the screen edge
            int cushion = 20;
            int left = cushion;
            int top = cushion;

            // Get the screen size
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frameSize = getSize();

            // E.g. a 1280x1024 screen and a 300x600 frame give top = 1024 - 600 - 20 = 404 with
            // left staying at 20.
            if (alignment.equals("bottom_left")) {
                top = screenSize.height - frameSize.height - cushion;
            } else if (alignment.equals("top_right")) {
                // Same example: left = 1280 - 300 - 20 = 960.
                left = screenSize.width - frameSize.width - cushion;
            } else if (alignment.equals("bottom_right")) {
                left = screenSize.width - frameSize.width - cushion;
                top = screenSize.height - frameSize.height - cushion;
            } else if (alignment.equals("center")) {
                // Same example: left = (1280 - 300) / 2 = 490 and top = (1024 - 600) / 2 = 212; no
                // cushion applies.
                left = (screenSize.width - frameSize.width) / 2;
                top = (screenSize.height - frameSize.height) / 2;
            } else if (alignment.equals("random")) {
                // Left is spread over [20, 20 + (1280 - 300 - 40)] = [20, 960]; if the frame is
                // wider than the screen less both cushions, the product is negative and left drops
                // below 20.
                left = cushion + (int) Math.round(Math.random() *
                        (screenSize.width - frameSize.width - (2 * cushion)));
                top = cushion + (int) Math.round(Math.random() *
                        (screenSize.height - frameSize.height - (2 * cushion)));
            }

            setLocation(left, top);
        }

        /**
         * Static so it can mount a device view in any frame; the view sits at the origin of a
         * null-layout panel sized to its own preferred size, wrapped in a JRotatedPanel.
         */
        static void addDeviceToFrame(JFrame frame, final EMDevice deviceView) {
            // The size is captured once, so later changes to the view's preferred size do not
            // resize the panel.
            final Dimension size = deviceView.getPreferredSize();
            final JPanel panel = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    return size;
                }
            };
            // Null layout keeps the explicit size and location set below instead of letting a
            // layout manager move the view.
            panel.setLayout(null);
            panel.addKeyListener(deviceView);
            frame.getContentPane().setLayout(new BorderLayout());
            panel.add(deviceView);
            deviceView.setSize(size);
            deviceView.setLocation(0, 0);
            // Only the device view receives mouse events routed through the rotated panel.
            rotatedPanel = new JRotatedPanel(panel) {
                @Override
                protected boolean canDeliverMouseEvent(Component component, MouseEvent e) {
                    return component instanceof EMDevice;
                }
            };
            // When true, the rotated panel is wrapped in a rotator component instead of being
            // added directly.
            boolean orientationSlider = Device.getBooleanProperty("orientation.slider", false);

            rotatedPanel.setHonourSize(true);

            // The listener is registered before the initial angle is applied; for the web emulator
            // setMenuBar never creates it, so the field is still null here.
            rotatedPanel.addChangeListener(orientationMenuChangeListener);
            rotatedPanel.setAngle(defaultAngle);

            JPanel component;
            // Step sizes come from device properties, defaulting to 1 without snapping and 15 with
            // snapping.
            if (orientationSlider) {
                boolean initialSnap = Device.getBooleanProperty("orientation.initial.snap.value", false);
                int stepNoSnap = Device.getIntegerProperty("orientation.step.nosnap", 1);
                int stepSnap = Device.getIntegerProperty("orientation.step.snap", 15);
                // Out of range steps fall back to one degree
                if (stepSnap < 1 || stepSnap >= 360) {
                    stepSnap = 1;
                }
                if (stepNoSnap < 1 || stepNoSnap >= 360) {
                    stepNoSnap = 1;
                }
                // The component returned by the rotator replaces the bare rotated panel in the
                // content pane.
                component = rotatedPanel.createRotator(false, initialSnap, stepNoSnap, stepSnap);
            } else {
                component = rotatedPanel;
            }

            frame.getContentPane().add(component, BorderLayout.CENTER);
            // Not resizable, which is why pack() takes the packFix path on Linux.
            frame.setResizable(false);
        }

        @Override
        public void pack() {
            // On Linux a non-resizable frame is packed through packFix; all other cases use the
            // normal pack.
            if (IS_LINUX) {
                if (!isResizable()) {
                    packFix();
                } else {
                    super.pack();
                }
            } else {
                super.pack();
            }
        }

        public void exit() {
            // Disposes the About dialog, then sends a synthetic WINDOW_CLOSING event so the
            // close-button listener performs the usual shutdown.
            if (aboutDialog != null) {
                aboutDialog.dispose();
            }
            processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }

        /**
         * Packing happens while the frame is briefly resizable and the flag is restored
         * afterwards.
         */
        private void packFix() {
            setResizable(true);
            super.pack();
            setResizable(false);
        }

        /**
         * The MIDlet menu is built only for the non-web emulator; the View and Help menus are
         * always built. The bar is installed unless the exclusion resource is set.
         */
        private void setMenuBar() {
            JMenuBar menuBar = new JMenuBar();

            if (!isWebEmulator) {


                eventGenAction.addActionListener(new EventGenListener());
                // The event generator item is disabled when no configured event UI class can be
                // loaded.
                if (numOfExtEventGenTabs() == 0) {
                    eventGenAction.setEnabled(false);
                }
                pauseAction.addActionListener(new pauseListener());
                resumeAction.addActionListener(new resumeListener());
                exitAction.addActionListener(new exitListener());

                midletMenu = new JMenu(midletMenuAction);
                midletMenu.add(eventGenAction);
                // The pause/resume item occupies index 1, right after the event generator item;
                // updateMenuBar replaces exactly that index.
                midletMenu.add(currentAction);
                midletMenu.addSeparator();
                // The snapshot is taken from deviceView as it stands at click time.
                snapshotAction.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SnapshotGrabber.getInstance(deviceView).takeSnapshot();
                    }
                });
                midletMenu.add(snapshotAction);
                // With no default orientation property, "portrait" is assumed; the uppercase form
                // is compared with the uppercase entry names below.
                String defaultOrientation = Device.getProperty("orientation.default");
                if (defaultOrientation == null) {
                    defaultOrientation = "portrait";
                }
                String defaultOrientationName = defaultOrientation.toUpperCase();
                JMenu orientationMenu = new JMenu(orientationAction);
                // Parallel to the orientation menu: the angle at index i belongs to menu item i,
                // which the change listener relies on.
                List angles = new ArrayList();

                orientationMenuChangeListener = new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent event) {
                        // Rounds the panel's angle to the nearest integer for non-negative angles,
                        // e.g. 89.6 becomes 90 and checks the item whose angle is 90.
                        int currentAngle = (int) (rotatedPanel.getAngle() + 0.5);

                        // Exactly the items whose angle equals the rounded angle are checked; no
                        // item is checked for an angle that matches none.
                        for (int i = 0; i < orientationMenu.getItemCount(); i++) {
                            orientationMenu.getItem(i).setSelected(
                                    ((Integer) angles.get(i)).intValue() == currentAngle);
                        }
                    }
                };
                int orientationIndex = 0;

                // Reads orientation.0, orientation.1 and so on, stopping at the first missing
                // index, so a gap in the numbering ends the list.
                for (;;) {
                    String orientationName =
                            Device.getProperty("orientation." + orientationIndex);
                    if (orientationName == null) {
                        break;
                    }
                    orientationName = orientationName.toUpperCase();
                    // Labels are looked up under the uppercase name, e.g. "landscape" uses
                    // ORIENTATION.LANDSCAPE, ORIENTATION.LANDSCAPE_SHORTCUT and
                    // ORIENTATION.LANDSCAPE_TOOLTIP.
                    ActionImpl action =
                            new ActionImpl(
                            ToolkitResources.getString("ORIENTATION." + orientationName),
                            ToolkitResources.getString("ORIENTATION." + orientationName
                            + "_SHORTCUT").charAt(0),
                            ToolkitResources.getString("ORIENTATION." + orientationName
                            + "_TOOLTIP")
                            );
                    String angleText = ToolkitResources.getString(
                            "ORIENTATION." + orientationName + "_ANGLE");
                    // The angle resource must be an integer string; any other text throws
                    // NumberFormatException out of the constructor.
                    final int angle = new Integer(angleText).intValue();
                    final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);

                    orientationMenu.add(menuItem);
                    angles.add(new Integer(angle));
                    // If several entries match the default name the last one wins; if none
                    // matches, defaultAngle keeps its earlier value.
                    if (orientationName.equals(defaultOrientationName)) {
                        MIDP.defaultAngle = angle;
                    }
                    // Choosing an item checks only that item and rotates the panel to its angle.
                    action.addActionListener(
                            new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            for (int i = 0; i < orientationMenu.getItemCount(); i++) {
                                JMenuItem item = orientationMenu.getItem(i);

                                item.setSelected(item == menuItem);
                            }
                            rotatedPanel.setAngle(angle);
                        }
                    });
                    orientationIndex++;
                }
                // The orientation menu is shown only with at least two entries; with one, its
                // angle can still be applied as the default.
                if (orientationIndex > 1) {
                    midletMenu.add(orientationMenu);
                }
                // The exit item is placed last, after a separator.
                midletMenu.addSeparator();
                midletMenu.add(exitAction);
                menuBar.add(midletMenu);
            }

            viewMenu = new JMenu(viewMenuAction);
            viewMenu.add(alwaysOnTopMenuItem);
            // The listener goes on the check box item itself, so the event source is the item
            // whose state it reads.
            alwaysOnTopMenuItem.addActionListener(new AlwaysOnTopListener());

            menuBar.add(viewMenu);

            AboutListener aboutListener = new AboutListener();
            // One listener both shows the dialog on the action and preloads it when the Help menu
            // opens.
            aboutAction.addActionListener(aboutListener);
            JMenu helpMenu = new JMenu(helpMenuAction);

            helpMenu.add(aboutAction);
            // Preload the about dialog when the help menu is opened
            helpMenu.addMenuListener(aboutListener);

            menuBar.add(helpMenu);

            // Read from the toolkit resources, defaulting to false, i.e. the menu bar is normally
            // installed.
            boolean exclude = Resources.getResources().getBoolean(INCOMING_EXLUDE, false);

            if (!exclude) {
                setJMenuBar(menuBar);
            }
        }

        /**
         * Records the new pause/resume value and toggles which action is shown. injectPauseEvent
         * only calls it when the value changes, and the values alternate between 1 and 2, so the
         * shown action stays in step.
         */
        private void updateMenuBar(int currentState) {
            MIDLET_CURRENT_PAUSE_RESUME_STATE = currentState;

            // Tells the current action by the "pause" marker set in the constructor rather than by
            // comparing objects.
            if (((String) currentAction.getValue("NAME")).equals("pause")) {
                currentAction = resumeAction;
            } else {
                currentAction = pauseAction;
            }

            // Removes and reinserts at index 1, the slot setMenuBar gave the pause/resume item.
            midletMenu.remove(1);
            midletMenu.insert(currentAction, 1);
        }

        /**
         * Counts the whitespace-separated class names in com.sun.kvem.event_ui that can be loaded;
         * e.g. "a.B c.D" where only a.B loads gives 1.
         */
        private int numOfExtEventGenTabs() {
            // Count the configured event UI classes that can be loaded
            int numOfExtEventGenUI = 0;
            final Resources res = Resources.getResources();
            String eventUINames = res.getProperty("com.sun.kvem.event_ui");
            if (eventUINames != null) {
                StringTokenizer tkn = 
                    new StringTokenizer(eventUINames);
                while (tkn.hasMoreTokens()) {
                    String eventClassName = tkn.nextToken();
                    if (eventClassName != null
                        && eventClassName.length() != 0) {
                        try {
                            // Loaded with initialize set to false, so a class's static
                            // initializers do not run just to be counted.
                            Class.forName(
                               eventClassName.trim(), false,
                               getClass().getClassLoader());
                            // Any exception, such as ClassNotFoundException, leaves the name
                            // uncounted.
                            numOfExtEventGenUI++;
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
            return numOfExtEventGenUI;
        }

    }

    /**
     * Callbacks from KVMBridge; an inner class so it can change this MIDP instance's program
     * state.
     */
    class KVMInterface implements KVMDeviceInterface {

        /**
         * Open the window for the first time
         */
        @Override
        public void initializeWindowSystem() {
            debug.println(1, "Open window");

            // The view becomes active once the window system opens.
            MIDP.deviceView.setActive(true);
            // Moves from IN_SESSION to IN_EXECUTION, raising one state event.
            setProgramState(STATE_IN_EXECUTION);

            // Called only for its effect; the returned instance is discarded.
            TextManager.getInstance();
        }

        /**
         * Clean up the resources used by the KVMDeviceInterface
         */
        @Override
        public void finalizeWindowSystem() {
            debug.println(1, "Close window");

            // The frame is hidden and disposed here; run() later calls setVisible(false) and
            // dispose() on the same frame again.
            MIDP.frame.setVisible(false);
            MIDP.frame.dispose();
            cleanBridges();
        }

        /**
         * Resets the bridge and screen singletons after the window closes; deviceView is cleaned
         * and nulled only if it is still present.
         */
        private void cleanBridges() {
            debug.println(1, "Cleaning up bridge classes");

            MediaBridge.cleanBridge();

            DeviceBridge.cleanBridge();
            
            if (deviceView != null) {
                deviceView.clean();
                deviceView = null;
            }

            GraphicsBridge.cleanBridge();
            ConfigurableKeyboardHandler.clean();
            Screen.getInstance().clean();
        }
    }

    /**
     * Abstract class to use during cleanup of the storage used by
     * an emulator run.
     */
    public static abstract class StorageManager {

        /**
         * Name of the counter file that marks a device's stateful storage as in use.
         */
        public static final String LOCK_FILE_NAME = "in.use";
        /**
         * Prefix of the temporary directories made when a device's storage is already in use.
         */
        public static final String STATELESS_DIR_PREFIX = "temp.";

        StorageManager() {
        }

        /**
         * Clean up a stateful or stateless storage
         */
        abstract void cleanup();

        /**
         * Deletes all stateless storage directories and removes the lock
         * files from all other storage directories.
         */
        public static void cleanupAll() {
            // Deletes every directory starting with "temp." and removes the lock file from every
            // other directory, so the next run finds each device's storage free.
            debug.println(2, "Cleaning all storage directories...");

            File storageContainer = new File(ToolkitDirs.APPDB);
            String [] files = storageContainer.list();

            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                File currentFile = new File(storageContainer, file);

                if (currentFile.isDirectory()) {
                    if (file.startsWith(STATELESS_DIR_PREFIX)) {
                        debug.println(2,
                                  "removing stateless dir " + file);
                        // Do a simple recursive directory delete
                        FileUtils.deleteDir(currentFile);
                        currentFile.delete();
                    } else {
                        // Not a stateless directory
                        if (new File(currentFile, LOCK_FILE_NAME).delete()) {
                            debug.println(2,
                                      "removed lock file from directory " + file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Storage manager for stateful storage
     */
    static class StatefulStorageManager extends StorageManager {

        /**
         * Full path of the lock file that marks this device's storage as in use.
         */
        private String lockFileName;

        /**
         * @param lockFileName File to delete upon cleanup
         */
        StatefulStorageManager(String lockFileName) {
            debug.println(2,
                          "making StatefulStorageManager on lockFile " + lockFileName);

            this.lockFileName = lockFileName;
        }

        /**
         * Deleting the lock frees the device's storage, so the next run with the same device uses
         * it as stateful storage again.
         */
        @Override
        void cleanup() {
            if (new File(lockFileName).delete()) {
                debug.println(2, "removed statful lock " + lockFileName);
            } else {
                debug.println(2, "Failed to remove lock " + lockFileName);
            }
        }
    }

    /**
     * Storage manager for stateless storage
     */
    static class StatelessStorageManager extends StorageManager {

        /**
         * Full path of the temporary directory this run uses.
         */
        private String storageDirName;
        /**
         * True only when this run created the directory itself.
         */
        private boolean deleteOnExit;

        /**
         * @param storageDirName Storage directory to delete upon cleanup
         * @param deleteOnExit If false, do not perform any operations.
         *                     If true, the storageDirName was
         *                     a temporary directory created by this run.
         */
        StatelessStorageManager(String storageDirName, boolean deleteOnExit) {
            this.deleteOnExit = deleteOnExit;
            debug.println(2,
                          "making StatelessStorageManager " + "for temporary storage dir " +
                          storageDirName);
            this.storageDirName = storageDirName;
        }

        /**
         * A directory that already existed is left alone; only one created by this run is removed.
         */
        @Override
        void cleanup() {
            // Keep a directory that already existed before this run
            if (!deleteOnExit) {
                return;
            }

            if (FileUtils.deleteDir(new File(storageDirName))) {
                debug.println(2,
                         "removed stateless directory " + storageDirName);
            } else {
                debug.println(2, "Failed to remove stateless directory " + storageDirName);
            }
        }
    }

    /**
     * No-op policy, used when the user set storage.root and as a fallback when manageStorage fails
     * with an IOException.
     */
    static class UserSpecifiedStorageManager extends StorageManager {

        UserSpecifiedStorageManager() {
            debug.println(2, "making UserSpecifiedStorageManager");
        }

        @Override
        void cleanup() {
            //If the user specified the storage root dir, we shouldn't
            //delete the dir or its contents.
            debug.println(2,
                          "cleanup for UserSpecifiedStorageManager, doing nothing.");
        }
    }

    /** Creates new MIDP */
    @SuppressWarnings("LeakingThisInConstructor")
    public MIDP() {
        // preload the snapshot support
        SnapshotGrabber.preload();
    }

    /**
     * The profiler output file is set in the properties before the modules receive them, and
     * prepareWrapperArgv later reads the same property to pass -jprof.
     */
    private void createExtensions(final Properties props) {
        // Boolean.valueOf(String) is true only for "true" in any case; a missing property gives
        // false.
        if (Boolean.valueOf(props.getProperty("kvem.profiler.enable"))) {
            try {
                File outFile = File.createTempFile("jprof", ".prf");
                // The temporary file is removed when the JVM exits.
                outFile.deleteOnExit();

                props.setProperty("kvem.profiler.outfile", outFile.getAbsolutePath());
            } catch (IOException e) {
                // print error message, not using the debug class because
                // this error message is always printed
                System.err.println("Profiler error: Temporary file could not be created");
            }
        }

        ModuleFinder moduleFinder = new ModuleFinder(getClass().getClassLoader());
        DefaultExtensionManager extensionManager = new DefaultExtensionManager();

        // register the created EventMulticaster with the ExtensionManager
        multicaster.addEmulatorListener(extensionManager.getEventMulticaster());

        ExtensionModule modules[] = moduleFinder.createModules(extensionManager);
        for (int i = 0; i < modules.length; i++) {
            // Every created module receives the same Properties object.
            modules[i].setProperties(props);
        }
    }

    /**
     * Returns a copy of the properties with the proxy password hidden,
     * for debug output.
     */
    private static Properties maskSecrets(Properties p) {
        // The clone leaves the caller's properties unchanged; only the copy shows "****" for
        // proxy.password.
        Properties masked = (Properties) p.clone();
        if (masked.getProperty("proxy.password") != null) {
            masked.setProperty("proxy.password", "****");
        }
        return masked;
    }

    /**
     * Returns a copy of the arguments with the proxy credentials hidden,
     * for debug output.
     */
    private static String[] maskSecrets(String[] args) {
        // Matches the authentication argument prepareWrapperArgv builds; e.g. the prefix followed
        // by "user:pw" becomes the prefix followed by "****". Other entries and null entries are
        // left as they are.
        final String prefix = "-Dcom.sun.midp.io.http.proxy_authentication=";
        String[] masked = args.clone();
        for (int i = 0; i < masked.length; i++) {
            if (masked[i] != null && masked[i].startsWith(prefix)) {
                masked[i] = prefix + "****";
            }
        }
        return masked;
    }

    /**
     * Blocks the calling thread for the whole session and returns the KVM's exit code once the KVM
     * ends or the forced shutdown fires.
     */
    @Override
    public int run(final Properties p, final String[] argv) {
        Runtime rt = Runtime.getRuntime();
        // A fresh zero-count semaphore per run, so signals left from an earlier session cannot
        // release this one early.
        done = new Semaphore(0);

        rt.gc();

        debug.println(2, "{0} KBytes free memory", (int)(rt.freeMemory() / 1024));
        debug.println(1, "Running the emulator");
        debug.println(3, "Properties = {0}", maskSecrets(p));

        // Extensions are set up before the first state change, so they receive the IN_SESSION
        // event raised next.
        createExtensions(p);

        // INIT to IN_SESSION is a single step, raising one event.
        setProgramState(STATE_IN_SESSION);

        // The bridge calls back into this interface when the window system opens and closes.
        KVMBridge.getBridge().setKVMDeviceInterface(new KVMInterface());

        // Arguments are joined with single spaces, e.g. {"-a", "b"} gives "-a b"; an empty argv
        // gives "".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < argv.length; i++) {
            buffer.append(argv[i]);
            if (i < argv.length - 1) {
                buffer.append(' ');
            }
        }
        p.setProperty("kvem.emul.arguments", buffer.toString());

        // Device properties must be set before isWebEmulator is read and before DeviceFrame is
        // built, since both read Device properties.
        Device.setProperties(p);

        // Create the About menu action
        isWebEmulator = Device.getBooleanProperty("kvem.webemulator", false);
        if (isWebEmulator) {
            aboutAction =
                new ActionImpl(
                    ToolkitResources.getString("WEBEMUL_ABOUT"),
                    ToolkitResources.getString("ABOUT_SHORTCUT").charAt(0),
                    ToolkitResources.getString("WEBEMUL_ABOUT")
                );
        } else {
            aboutAction =
                new ActionImpl(
                    ToolkitResources.getString("EMULATOR_ABOUT"),
                    ToolkitResources.getString("ABOUT_SHORTCUT").charAt(0),
                    ToolkitResources.getString("EMULATOR_ABOUT")
                );
        }

        // Run the KVM in a seperate thread since the main thread waits
        // for the application to end.
        String kvm =
                DevicePropertyManager.getResourceFile(p, p.getProperty("kvm.executable.path")).toString();
        String purify = p.getProperty("kvm.executable.purify");
        String [] emvArgv = null;

        // When a purify path is set, it becomes the executable and the KVM path is passed as the
        // single emulator argument.
        if (purify != null) {
            emvArgv = new String[1];
        	emvArgv[0] = kvm;
        	kvm = purify;
        }

        // Launch the emulation.
        final String kvmPath = kvm;
        final String[] emuArgv = emvArgv;
        // The KVM runs on its own thread so that this thread can show the window and then wait.
        Thread t = new Thread("KVM Executor") {
            @Override
            public void run() {
                debug.println(4, "argv = {0}", argv);
                // The caller's arguments keep their order and are followed by the tracing flags
                // turned on in the device properties.
                String [] xArgv = addTracingFlags(argv);
                debug.println(4, "xArgv = {0}", xArgv);
                // Besides returning arguments, this also chooses storageManager and may write
                // storage.root into p.
                String [] wrapperArgv = prepareWrapperArgv(p);
                debug.println(4, "wrapperArgv = {0}", maskSecrets(wrapperArgv));
                // The wrapper arguments come before the caller's arguments.
                String [] wxArgv = StringArrayUtils.concatenate(wrapperArgv, xArgv);

                debug.println(1, "Running the KVM, argv = {0}", maskSecrets(wxArgv));

                // Call the KVM
                rc = KVMBridge.getBridge().runKVM(kvmPath, wxArgv, emuArgv);

                debug.println(1, "KVM returned {0}", rc);

                // Releases run() in the normal case where the KVM ends on its own.
                done.signal();
            }
        };

        // Create the frame and start the KVM while holding the lime lock.
        synchronized(KVMBridge.getBridge().getLimeLock()) {
            String title = p.getProperty("kvem.device.name");

            frame = new DeviceFrame(title);
            t.start();
        }

        // Wait for the KVM to finish.
        debug.println(1, "Waiting for the application to end");

        // Defaults to "" so the comparisons below need no null check.
        String jamMode = p.getProperty("jammode", "");

        //make frame visible
        debug.println(4, "JAM mode = {0}", jamMode);
        // These jam modes run without showing the window.
        if (!(jamMode.equals("list") ||
              jamMode.equals("storageNames") ||
              jamMode.equals("remove"))) {
            frame.setVisible(true);
            // Focus goes to the device view so key presses reach it.
            deviceView.requestFocus();
        }

        // Waits for the executor's signal or the forced signal from the shutdown timer, whichever
        // comes first.
        done.waitFor();
        debug.println(1, "Closing down");

        // Release the KVM if it isn't already
        KVMBridge.getBridge().stopKVM();

        frame.setVisible(false);
        // Walks back to INIT one level at a time; e.g. from IN_EXECUTION it raises event 4 and
        // then event 2.
        setProgramState(STATE_INIT);

        // Free listeners that are not directly on the KVM window
        ExternalEventGeneratorWin.terminate();

        // Extra windows are closed before the frame is disposed.
        frame.dispose();

        // Applies the storage policy chosen while the arguments were built, e.g. deleting the lock
        // or the temporary directory.
        storageManager.cleanup();

        rt.gc();

        // call waitForExit() to wait for any external modules (like external
        // event generator extension)
        ModulesRegistry.waitForExit();

        return rc;
    }

    /**
     * Returns a copy of argv with one flag appended for each true trace property, in table order;
     * e.g. with kvem.trace.gc and kvem.trace.all set it appends -tracegarbagecollection and then
     * -traceall.
     */
    private String[] addTracingFlags(String[] argv) {

        String [][] flags = new String [] [] {
            {"kvem.trace.allocation", "-tracememoryallocation"},
            {"kvem.trace.gc", "-tracegarbagecollection"},
            {"kvem.trace.gc.verbose", "-tracegarbagecollectionverbose"},
            {"kvem.trace.class", "-traceclassloading"},
            {"kvem.trace.class.verbose", "-traceclassloadingverbose"},
            {"kvem.trace.verifier", "-traceverifier"},
            {"kvem.trace.stackmaps", "-tracestackmaps"},
            {"kvem.trace.bytecodes", "-tracebytecodes"},
            {"kvem.trace.calls", "-tracemethodcalls"},
            {"kvem.trace.calls.verbose", "-tracemethodcallsverbose"},
            {"kvem.trace.frames", "-traceframes"},
            {"kvem.trace.stackchunks", "-tracestackchunks"},
            {"kvem.trace.exceptions", "-traceexceptions"},
            {"kvem.trace.events", "-traceevents"},
            {"kvem.trace.threading", "-tracethreading"},
            {"kvem.trace.monitors", "-tracemonitors"},
            {"kvem.trace.networking", "-tracenetworking"},
            {"kvem.trace.all", "-traceall"}
        };

        // Arrays.asList is fixed-size, so it is copied into an ArrayList before flags are added.
        List list = new ArrayList(Arrays.asList(argv));
        for (int i = 0; i < flags.length; i++) {
            if (Device.getBooleanProperty(flags[i][0], false)) {
                list.add(flags[i][1]);
            }
        }
        return (String [])list.toArray(new String[list.size()]);
    }

    /**
     * Builds the KVM wrapper arguments from the session properties, Device properties and toolkit
     * resources; as side effects it picks storageManager, may write storage.root into p and
     * creates the storage directories.
     */
    private String[] prepareWrapperArgv(
            Properties p) {
        // Define the default wrapper arguments
        MIDPKeyboardHandler keyboard = 
                ((MIDPKeyboardHandler) KeyboardManager.getInstance().getKeyboardHandler());
        
        // Also used as the target for toArray at the end; the list always holds more than these
        // two entries, so toArray returns a new array.
        final String[] argv0 = new String[]{
            "-Dcom.sun.midp.lcdui.eventHandler="
            + "com.sun.midp.lcdui.EmulEventHandler",
            "-Dcom.sun.midp.lcdui.inputMethodHandler="
            + keyboard.getInputMethodHandlerClassName() };

        List list = new LinkedList(Arrays.asList(argv0));

        // Are we using a proxy?
        boolean useProxy =
            Boolean.valueOf(p.getProperty(
                    "proxy.use"));
        // Session properties win and the JVM system property is the fallback; the same holds for
        // the port and for the HTTPS pair.
        String proxyHost =
            p.getProperty(
                "http.proxyHost",
                System.getProperty(
                    "http.proxyHost"));
        String proxyPort =
            p.getProperty(
                "http.proxyPort",
                System.getProperty(
                    "http.proxyPort"));

        // Add proxy host:port to wrapper argument list
        if (useProxy) {
            // The host must be non-empty and the port non-null; e.g. " h " and "8080" give
            // "-Dcom.sun.midp.io.http.proxy=h:8080".
            if (proxyHost != null && !proxyHost.equals("") && proxyPort != null) {
                list.add("-Dcom.sun.midp.io.http.proxy="
                         + proxyHost.trim() + ":" + proxyPort.trim());
            }
        }

        // Are we using a https proxy?
        String proxyHttpsHost =
            p.getProperty("https.proxyHost",
                System.getProperty("https.proxyHost"));
        String proxyHttpsPort =
            p.getProperty("https.proxyPort",
                          System.getProperty("https.proxyPort"));

        //Add microedition.http_proxy host:port to wrapper argument list
        if (useProxy) {
            // Same rule as for HTTP, producing microedition.http_proxy from the HTTPS host and
            // port.
            if (proxyHttpsHost != null && !proxyHttpsHost.equals("") && proxyHttpsPort != null) {
                list.add("-Dmicroedition.http_proxy="
                + proxyHttpsHost.trim() + ":" + proxyHttpsPort.trim());
            }
        }

        //If a proxy is specified, is authentication required?
        boolean usePasswd = Boolean.valueOf(p.getProperty(
                "proxy.authentication"));
        debug.println(3, "Proxy Authentication is {0}", usePasswd);

        //If so, get the proxy user name and password.
        if (useProxy && usePasswd) {
            String proxyUser = p.getProperty(
                    "proxy.userName");
            String proxyPassword = p.getProperty(
                    "proxy.password");

            // Specify authentication information in wrapper argument list.
            String microeditionProxyPasswd =
                "-Dcom.sun.midp.io.http.proxy_authentication=" +
                proxyUser+":"+proxyPassword;
            // This entry is the one maskSecrets hides in debug output.
            list.add(microeditionProxyPasswd);
        }

        //Set the chunking and persistence options for the http version
        String httpVer =
            p.getProperty("http.version", "HTTP/1.1").trim();
        if (httpVer != null && !httpVer.equals("")) {

            // HTTP/1.0 disables chunked transfer and HTTP/1.1 enables it.
            if (httpVer.equals("HTTP/1.0")) {
                list.add("-Dcom.sun.midp.io.http.use_chunks=false");
            } else if (httpVer.equals("HTTP/1.1")) {
                list.add("-Dcom.sun.midp.io.http.use_chunks=true");
            } else {
                // Any other version adds no chunking option, and the message goes to standard
                // output.
                System.out.println("Unsupported HTTP version - " + httpVer +
                                   ". Using default.");
            }

            //Force non-persistent connections with a proxy or HTTP/1.0
            if ((proxyHost != null && !proxyHost.equals("")) ||
                (proxyHttpsHost != null && !proxyHttpsHost.equals("")) ||
                httpVer.equals("HTTP/1.0")) {
                list.add(
                    "-Dcom.sun.midp.io.http.force_non_persistent=true");
            } else {
                list.add(
                    "-Dcom.sun.midp.io.http.force_non_persistent=false");
            }

            // Set microedition.platform
            String MicroeditionPlatform =
                    Device.getProperty("microedition.platform");
            if (MicroeditionPlatform != null) {
                list.add("-Dmicroedition.platform=" + MicroeditionPlatform);
            }
        }
        

        // A heap size such as "2048" becomes the two arguments "-heapsize" and "2048kB".
        String heapSize = p.getProperty("heap.size");

        // If the user has defined a non-standard heap size, pass the
        // setting to the KVM wrapper
        if (heapSize != null && !heapSize.equals("")) {
            list.add("-heapsize");
            list.add(heapSize + "kB");
        }

        // Matches only a jammode that is present and empty; when the property is missing, memory
        // monitoring and profiling are not passed.
        if ("".equals(p.getProperty("jammode"))) {
            if (Boolean.valueOf(p.getProperty("kvem.memory.monitor.enable"))) {
                list.add("-monitormemory");
            }

            if (Boolean.valueOf(p.getProperty("kvem.profiler.enable"))) {
                String profOutFile = p.getProperty("kvem.profiler.outfile");
                // -jprof is added only if createExtensions managed to create the output file.
                if (profOutFile != null && !profOutFile.equals("")) {
                    list.add("-jprof");
                    list.add(profOutFile);
                }
            }
        }

        // The payment values are passed through only when non-empty.
        String trLimit = p.getProperty("payment.transactions.limit");
        if (trLimit != null && trLimit.length() > 0) {
            list.add("-Dpayment.transactions.limit="+trLimit);
        }
        String mcc = p.getProperty("payment.mcc");
        if (mcc != null && mcc.length() > 0) {
            list.add("-Dpayment.mcc="+mcc);
        }
        String mnc = p.getProperty("payment.mnc");
        if (mnc != null && mnc.length() > 0) {
            list.add("-Dpayment.mnc="+mnc);
        }

        String sipAddress = p.getProperty("sip.address");
        if (sipAddress != null && sipAddress.length() > 0) {
            list.add("-Dsip.address="+sipAddress);
        }

        String sipDisplayName = p.getProperty(
            "sip.display.name");
        if (sipDisplayName != null && sipDisplayName.length() > 0) {
            list.add("-Dsip.display.name="+sipDisplayName);
        }

        String httpURL = p.getProperty("http.url");
        if (httpURL != null && httpURL.startsWith("http://")) {
            list.add("-Dhttp.url="+httpURL);
        }

        String httpsURL = p.getProperty("https.url");
        if (httpsURL != null &&
                httpsURL.startsWith("https://")) {
            list.add("-Dhttps.url="+httpsURL);
        }

        String amsURL = p.getProperty("jammode");
        if (amsURL != null && amsURL.startsWith("http://")) {
            list.add("-Dams.url="+amsURL);
        }

        //
        // Set the storage directory.  If "storage.root" is set, that will
        // be used.  Otherwise a directory named after the device is used,
        // guarded by a "lock" file; if that directory is already in use,
        // a temporary stateless directory is made instead.
        //
        String storageRoot = p.getProperty("storage.root");

        // A user-given root is used as is, with a manager that deletes nothing.
        if (storageRoot != null && !storageRoot.equals("")) {
            // Don't erase any files in the storage root directory
            storageManager = new UserSpecifiedStorageManager();
        } else {
            // Picks the device's own directory or a temporary one and records the choice in p.
            storageRoot = manageStorage(p.getProperty("kvem.device.name"));
            p.setProperty("storage.root", storageRoot);
        }

        // Passed whichever way the root was chosen.
        list.add("-Dsystem.storage_root=" + storageRoot);

        System.out.println(MessageFormat.format(
                               ToolkitResources.getString("USING_STORAGE_ROOT"), storageRoot));

        // Following is for PIM support.
        PIMBridge.setStorageRoot(storageRoot);

        // Ensure jsr75 filesystem directories exist
        ensureRootFileSystemExists(storageRoot);
        ensureJSR75FileSystemExists(storageRoot, p);

        // Look to see if a jam_space size has been specified, convert the size
        // in kilobytes to bytes, and pass it to the KVM wrapper via a -D flag,
        // which passes it through to the KVM.
        String jamSpace = p.getProperty("storage.size");

        // Kilobytes become bytes, e.g. "4096" gives 4194304; non-numeric text is ignored, and
        // values of 2097152 or more overflow the int product (2097152 * 1024 wraps to
        // -2147483648).
        if (jamSpace != null && !jamSpace.equals("")) {
            try {
                int kbytes = Integer.parseInt(jamSpace);
                list.add("-Dsystem.jam_space=" + (kbytes * 1024));
            } catch (NumberFormatException ex) {}
        }

        // Locale will be passed to exec java part using KVM argv.
        // It is set by either default KToolbar locale or
        // 'microedition.locale' configuration variable.
        Locale defaultLocale = Locale.getDefault();
        debug.println(3, "Default locale is {0}", defaultLocale);
        // Get value from KTools configuration file
        String ktoolsLocale = Resources.getResources().getProperty(
            "microedition.locale", defaultLocale.toString());
        debug.println(3, "KTools locale is {0}", ktoolsLocale);
        // Get from MIDP configuration
        String locale = p.getProperty("microedition.locale",
                                      ktoolsLocale);

        // KToolbar property files use '_' instead of '-' to separate tags
        // in locale ID, so reverse conversion back to what our Java apps use.
        locale = locale.replace('_', '-');
        list.add("-Dmicroedition.locale=" + locale);

        // Encoding will be passed to exec java part using KVM argv.
        // It is set by either default KToolbar encoding or
        // 'microedition.encoding' configuration variable.
        String defaultEncoding;
        byte[] byteArray = new byte[1];
        ByteArrayInputStream bais =
            new ByteArrayInputStream(byteArray);

        // The default encoding name is the one a new InputStreamReader reports, using an empty
        // one-byte stream only to build the reader.
        defaultEncoding = new InputStreamReader(bais).getEncoding();
        debug.println(3,
            "Default encoding is {0}", defaultEncoding);
        String ktoolsEncoding = Resources.getResources().getProperty(
            "microedition.encoding", defaultEncoding);
        debug.println(3, "KTools encoding is {0}", ktoolsEncoding);
        // Same fallback chain as the locale: session property, then toolkit setting, then the
        // reader's default.
        String encoding = p.getProperty("microedition.encoding",
                                        ktoolsEncoding);
        if (encoding != null) {
            list.add("-Dmicroedition.encoding=" + encoding);
        }

        // Enable MMAPI
        list.add("-Dmmapi_enabled=true");

        // Security domain support
        debug.println(3, "make sure jamMode is {0}", amsURL);
        // Passed as "-domain" plus its value unless the jammode starts with "http", "empty" or
        // "run"; e.g. a missing jammode passes it, and "run..." does not.
        String securityDomain = p.getProperty("security.domain");
        debug.println(3, "Security domain is {0}", securityDomain);
        
        // the security domain is not passed for http, empty and run jam modes
        if (securityDomain != null && !securityDomain.equals("") && 
            (amsURL == null ||  (amsURL != null && 
            ! amsURL.startsWith("http") &&
            ! amsURL.startsWith("empty") &&
            ! amsURL.startsWith("run"))
            )) {
            list.add("-domain");
            list.add(securityDomain);
        }

        // Pass the sdk.semc property
        list.add("-Dsdk.semc=true");

        // SEMC settings
        // mm.supports.video.capture
        if (!Device.getBooleanProperty("mm.supports.video.capture", true)) {
            list.add("-Dsupports.video.capture=false");
        } else {
            list.add("-Dsupports.video.capture=true");
        }

        // mm.encodings.audio
        String audioEncodings = Device.getProperty("mm.encodings.audio");
        // The literal text "null" is treated the same as a missing property.
        if (audioEncodings != null && !audioEncodings.equals("null")) {
            list.add("-Daudio.encodings="+audioEncodings);
        }
        String videoEncodings = Device.getProperty("mm.encodings.video.snapshot");
        if (videoEncodings != null && !videoEncodings.equals("null")) { // mm.encodings.video.snapshot
            list.add("-Dvideo.snapshot.encodings="+videoEncodings);
        }

        // mm.format.wav
        if (!Device.getBooleanProperty("mm.format.wav", true)) {
            list.add("-Dsupports.format.wav=false");
        } else {
            list.add("-Dsupports.format.wav=true");
        }

        // mm.format.imy
        if (!Device.getBooleanProperty("mm.format.imy", false)) {
            list.add("-Dsupports.format.imy=false");
        } else {
            list.add("-Dsupports.format.imy=true");
        }

        // mm.format.amr
        if (!Device.getBooleanProperty("mm.format.amr", false)) {
            list.add("-Dsupports.format.amr=false");
        } else {
            list.add("-Dsupports.format.amr=true");
        }

        // mm.format.mp3
        if (!Device.getBooleanProperty("mm.format.mp3", false)) {
            list.add("-Dsupports.format.mp3=false");
        } else {
            list.add("-Dsupports.format.mp3=true");
        }

        // mm.format.midi
        if (!Device.getBooleanProperty("mm.format.midi", true)) {
            list.add("-Dsupports.format.midi=false");
        } else {
            list.add("-Dsupports.format.midi=true");
        }

        // mm.format.video
        if (!Device.getBooleanProperty("mm.format.video", true)) {
            list.add("-Dsupports.format.video=false");
        } else {
            list.add("-Dsupports.format.video=true");
        }

        // mm.control.mixing
        if (!Device.getBooleanProperty("mm.control.mixing", true)) {
            list.add("-Dsupports.mixing=false");
        } else {
            list.add("-Dsupports.mixing=true");
        }

        // mm.control.capture
        if (!Device.getBooleanProperty("mm.control.capture", true)) {
            list.add("-Dsupports.audio.capture=false");
        } else {
            list.add("-Dsupports.audio.capture=true");
        }

        // mm.control.record
        if (!Device.getBooleanProperty("mm.control.record", true)) {
            list.add("-Dsupports.recording=false");
        } else {
            list.add("-Dsupports.recording=true");
        }

        // mm.control.volume
        if (!Device.getBooleanProperty("mm.control.volume", true)) {
            list.add("-Dsupports.control.volume=false");
        } else {
            list.add("-Dsupports.control.volume=true");
        }

        // mm.control.midi
        if (!Device.getBooleanProperty("mm.control.midi", true)) {
            list.add("-Dsupports.control.midi=false");
        } else {
            list.add("-Dsupports.control.midi=true");
        }

      /*-------WMA client-------*/
        String wma_client_phoneNumber =
            p.getProperty("wma.client.phoneNumber");
        if (wma_client_phoneNumber != null &&
            wma_client_phoneNumber.length() > 0) {
            list.add("-Dwma.client.phoneNumber="+wma_client_phoneNumber);
        }

        // Pass the unsupported protocols to the kvm
        String commProtocolsUnsupportedValues = Device.getProperty("comm.protocols.unsupported");
        // Blank or whitespace-only values are not passed.
        if (commProtocolsUnsupportedValues != null && commProtocolsUnsupportedValues.trim().length() > 0) {
            list.add("-Dcomm.protocols.unsupported="+commProtocolsUnsupportedValues);
        }

        // File.separator to be used in emulation.
        list.add("-Dfile.separator=" + File.separatorChar);

        /** SATSA (JSR-177) Security Element (SE) communication layer */

        /* SATSA simulator ports */
        String slot0Port = p.getProperty(
            "satsa.slot.0.port");
        String slot1Port = p.getProperty(
                        "satsa.slot.1.port");
        String satsaCardHost= p.getProperty(
            "satsa.card.host");
        // A missing or blank card host falls back to localhost.
        if ((satsaCardHost == null) || "".equals(satsaCardHost.trim())) {
            satsaCardHost = "localhost";
        }

        // If either port is set, both slots are written; e.g. slot 0 "9025" with slot 1 unset
        // gives "localhost:9025,localhost:null".
        if (slot0Port != null && slot0Port.length() > 0 ||
            slot1Port != null && slot1Port.length() > 0) {
            list.add("-Dcom.sun.midp.io.j2me.apdu.hostsandports="+
                     satsaCardHost+":"+slot0Port+","+
                     satsaCardHost+":"+slot1Port);
        }

        /* SATSA simulator type */
        String satsaSimType = p.getProperty(
            "satsa.simulator.type",
            "cref");

        /* SATSA simulator initial status */
        String satsaSimPresent = p.getProperty(
            "satsa.sim.present", "true");

        list.add("-Dcom.sun.midp.io.j2me.apdu.simulatortype="+
                 satsaSimType);
        list.add("-Dcom.sun.midp.io.j2me.apdu.simpresent="+
                 satsaSimPresent);

        // Jar permission check of the installer
        list.add("-Dcom.sun.midp.installer.checkJarPermissions="+
                Resources.getResources().getProperty("com.sun.midp.installer.checkJarPermissions","false"));

        // Convert to an array of strings
        return (String[])list.toArray(argv0);
    }

    /**
     * Moves one level at a time by recursion, raising exactly one event per step: upward 0→1, 1→2,
     * 2→3 send 1, 3, 5, and downward 1→0, 2→1, 3→2 send 2, 4, 6. E.g. 0 to 2 sends 1 then 3; an
     * equal state sends nothing.
     */
    private void setProgramState(int state) {
        if (state > programState) {
            if (state - programState > 1) {
                setProgramState(programState + 1);
                setProgramState(state);
            } else {
                switch (state) {
                    case STATE_IN_SESSION:
                        sendStateEvent(1);
                        break;
                    case STATE_IN_EXECUTION:
                        sendStateEvent(3);
                        break;
                    case STATE_IN_MIDLET:
                        sendStateEvent(5);
                        break;
                }
            }
        } else if (programState > state) {
            if (programState - state > 1) {
                setProgramState(programState - 1);
                setProgramState(state);
            } else {
                switch (state) {
                    case STATE_INIT:
                        sendStateEvent(2);
                        break;
                    case STATE_IN_SESSION:
                        sendStateEvent(4);
                        break;
                    case STATE_IN_EXECUTION:
                        sendStateEvent(6);
                        break;
                }
            }
        }

        // The recursive calls have already set the same value; this assignment also covers the
        // single-step and no-change cases.
        programState = state;
    }

    /**
     * This is a helper method to
     * write out the counter value to the counter file
     */
    private void storeCounterValue(File f, int value)
    throws IOException {
        // write(int) stores only the low 8 bits, so the counter ranges over 0 to 255 and 256 is
        // stored as 0.
        FileOutputStream s = new FileOutputStream(f);
        s.write(value);
        s.close();
    }

    /**
     * This method is used to pick a storage dir name for a specific
     * device. If the specific instance is already being used, a new
     * "stateless" storage dir is returned.
     *
     * The "lock" file is a counter file. If it does not exist yet, the
     * device's "stateful" storage is used. Otherwise its counter is
     * increased and used as the suffix of a temporary storage name.
     */
    private String manageStorage(String deviceStorageRoot) {

        // Picks the directory for a device: the device's own stateful directory when its lock file
        // can be created, otherwise a numbered temporary directory.
        String storageRoot = deviceStorageRoot;
        String absolutDirName = ToolkitDirs.APPDB + deviceStorageRoot;
        File deviceStorageRootDir = new File(absolutDirName);
        // The result of mkdir is not needed; an existing directory is simply reused.
        deviceStorageRootDir.mkdir();

        String lockFileName = absolutDirName + File.separator + StorageManager.LOCK_FILE_NAME;
        File counterFile =
                new File(lockFileName);
        try {
            // createNewFile is atomic and returns true only for the run that creates the lock, so
            // only that run gets the stateful directory.
            if (counterFile.createNewFile()) {
                storageManager = new StatefulStorageManager(lockFileName);

                // File doesn't exist at all
                storeCounterValue(counterFile, 0);
                // The lock is also removed when the JVM exits, in addition to
                // StatefulStorageManager.cleanup.
                counterFile.deleteOnExit();
            } else {
                // File exists and contains a counter
                FileInputStream is = new FileInputStream(counterFile);
                int c;
                // The first byte is the counter; e.g. a stored 0 gives c = 1 and writes 1 back,
                // while an empty file gives c = 0 and writes nothing.
                if ((c = is.read()) != -1) {
                    // Read in a counter value. Increment it by one
                    c++;
                    storeCounterValue(counterFile, c);
                } else {
                    // The file contained no data
                    c = 0;
                }

                is.close();
                // Build a new stateless temporary storage name. To start,
                // c would equal 1
                storageRoot = StorageManager.STATELESS_DIR_PREFIX + deviceStorageRoot + String.valueOf(c);
                String newAppDirName = ToolkitDirs.APPDB + storageRoot;
                File newDirectory = new File(newAppDirName);
                // mkdir returns true only if this run created the directory, so a leftover
                // directory with the same name is kept at cleanup.
                boolean deleteOnExit = newDirectory.mkdir();
                storageManager = new StatelessStorageManager(newAppDirName, deleteOnExit);
            }
        } catch (IOException e) {
            debug.exception(1, e);
            if (storageManager == null) {
                storageManager = new UserSpecifiedStorageManager();
            }
        }

        return storageRoot;
    }

    /**
     * Each event carries this MIDP as its source and goes to the extension listeners through the
     * multicaster.
     */
    private void sendStateEvent(int type) {
        EmulatorEvent evt = new EmulatorEvent(this, type);
        multicaster.dispatchEvent(evt);
    }

    /**
     * Creates the jsr75 root file system directory when the device's
     * filesystem directory is missing or empty.
     */
    private void ensureRootFileSystemExists(String storageRoot) {
        // The filesystem directory lives under the storage root inside the application database
        // directory.
        String deviceFileSystem = storageRoot + File.separator + "filesystem";
        File root = new File(ToolkitDirs.APPDB, deviceFileSystem);

        // list() returns null when the directory does not exist, which is treated like an empty
        // directory.
        String[] children = root.list();

        // Make sure the folders exists
        if (children == null || children.length == 0) {
            File file = new File(root, dirsName);
            // mkdirs also creates the missing filesystem directory, e.g. giving filesystem/root1,
            // or root1/photos when the API check matched.
            file.mkdirs();
        }
    }

    /**
     * Creates, under the device's filesystem directory, the directories
     * named by property values that are "file:///" URLs.
     */
    private void ensureJSR75FileSystemExists(String storageRoot,
                                     Properties props) {

        String deviceFileSystem = storageRoot + File.separator + "filesystem";
        File root = new File(ToolkitDirs.APPDB, deviceFileSystem);
        File toCreate = null;
        Enumeration e = props.propertyNames();
        String url, prefix = null;
        final String FILE_PROTOCOL = "file:///";
        while (e.hasMoreElements()) {

            String key = (String) e.nextElement();
            url = (String) props.get(key);
            if (url.startsWith(FILE_PROTOCOL)) {
                // The prefix is reset for every URL, so each chain starts again at the filesystem
                // root.
                prefix = null;
                // Strip "file:///" from urls
                url = url.substring(FILE_PROTOCOL.length());

                // Escape '%' and ':' in the path
                StringBuffer parent = new StringBuffer(url);
                // E.g. "C:/a%b/" becomes "C%3A/a%25b/"; after a replacement at i the loop moves on
                // to the inserted '2' or '3', so the new '%' is not escaped again.
                for (int i = 0; i < parent.length(); i++) {
                    if (parent.charAt(i) == '%') {
                        parent.deleteCharAt(i);
                        parent.insert(i,"%25");
                    } else if (parent.charAt(i) == ':') {
                        parent.deleteCharAt(i);
                        parent.insert(i,"%3A");
                    }
                }
                url = parent.toString();


                // While there are still directories to search for
                for (int j = parent.indexOf("/");
                    j != -1 && j < parent.length();
                    j = parent.indexOf("/")) {

                    // If we don't yet have a prefix, now we do
                    if (prefix == null) {
                        prefix = parent.substring(0, j);
                        toCreate = new File(root, prefix);
                    } else {
                        toCreate = new File(toCreate,
                            parent.substring(0, j));
                    }
                    if (!toCreate.exists()) {
                        // Missing directories are created; existing ones are kept.
                        toCreate.mkdirs();
                    }
                    // Drops the consumed component and its slash before looking for the next one.
                    parent.delete(0, j+1);
                }
            }
        }
    }

    /**
     * This is a helper class that is used to keep
     * the method from executing until a thread signals
     * completion.
     */
    private static class Semaphore {
        /**
         * Pending signal count; waitFor consumes one and signal adds one.
         */
        int state;
        Semaphore(int i) {
            state = i;
        }
        /**
         * Blocks while the count is zero, ignores interrupts and keeps waiting, then takes one
         * count.
         */
        synchronized void waitFor() {
            while (state == 0) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }

            state--;
        }
        synchronized void signal() {
            state++;
            // Wakes all waiters; each one re-checks the count in its loop, so only as many proceed
            // as there are counts.
            notifyAll();
        }
    }

}
