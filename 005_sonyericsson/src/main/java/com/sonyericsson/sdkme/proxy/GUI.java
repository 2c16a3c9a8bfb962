/*
 * Builds the connection proxy's SWT window and system tray icon, then runs the SWT event loop
 * until the window is disposed or SerialProxy.isFlagSet() returns true. The constructor takes a
 * single-instance lock port, creates the Display, string bundle, logger and timed indicator
 * objects, and starts a background thread that builds the SerialProxy; main then creates every
 * widget and image on that display. Connection changes are applied through setConnectionState,
 * setDeviceInfo, setDeviceName and the indicator-scheduling methods, which rewrite the status
 * pane, arrows, tray menu items, connect button and tray icon. The fields state, minimized,
 * deviceName and serialProxy are shared by these handlers, and TrayGUI must be built before
 * setConnectionState runs because it creates the menu items that method enables and disables.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.AboutBox;
import com.sonyericsson.sdkme.common.DelayedAsyncTask;
import com.sonyericsson.sdkme.common.DelayedUpdate;
import com.sonyericsson.sdkme.common.LogViewer;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Resources;
import com.sonyericsson.sdkme.common.SerialProxyUtils;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.tools.ToolAssistant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Graphical user interface for the Connection Proxy
 */
public class GUI {

    /**
     * Initial window size in pixels; shell.pack() later replaces it with the computed size.
     * WindowWidth also sizes the toolbar row and status composite, and derives the status group
     * width (300 - 25 = 275) and the interface label width hint (300 / 3 = 100).
     */
    static private int WindowHeight = 400;
    static private int WindowWidth = 300;

    /**
     * Assigned by SerialProxyCreator on the background thread started in the constructor, so it
     * can still be null while the window is already usable; connect, disconnect and exit test for
     * null before using it.
     */
    SerialProxy serialProxy = null;

    /**
     * Created in main after the constructor returns; its disposal ends the main event loop.
     */
    Shell shell = null;
    /**
     * Created in the constructor; every image, color, font, widget and indicator schedule in this
     * class uses this one display.
     */
    public Display display = null;
    /**
     * Stays "?" until setDeviceName or setDeviceInfo replaces it; updateConnectedLabel shows its
     * failure tooltip only when this is exactly the empty string, so "?" is treated as a real
     * device name.
     */
    private String deviceName = "?";

    // /////////////////
    // Dynamic variables
    protected ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Passed, together with 200, to the constructors of the three SWTTemporaryIndicator-based
     * indicators.
     */
    private int pollInterval = 500;

    ToolAssistant toolAssistant;
    /**
     * connectingIndicator is a ConnectionTimer driving the CTP arrow, scanningIndicator a
     * ConnectionTimerAlt driving the PTC arrow, and trayIndicator a TimeoutTask that sets the tray
     * style it is given and later returns the tray to the connected icon.
     */
    private DelayedUpdate connectingIndicator, scanningIndicator, trayIndicator;
    /**
     * trayIconIndicator is a TextUpdater that writes its value into bytesReceivedLabel, and
     * toolIconIndicator a LabelUpdater that writes into bytesSentLabel.
     */
    private DelayedAsyncTask trayIconIndicator, toolIconIndicator;

    /**
     * Set of strings used by the GUI
     */
    ResourceBundle strings = null;

    /**
     * A flag that is set if the connection is up and running
     */
    boolean connected = false;

    /**
     * Tray popup menu items, created in the TrayGUI constructor; setConnectionState enables and
     * disables them per state and checks isDisposed on the connect and disconnect items before
     * touching them.
     */
    MenuItem disconnectMenuItem;
    MenuItem connectMenuItem;
    MenuItem settingsMenuItem;
    MenuItem logMenuItem;
    MenuItem exitMenuItem;

    /**
     * Holds the connect, settings, log and help items; updateConnectButton repacks it because the
     * connect item's text width changes between states.
     */
    ToolBar toolbarA = null;
    /**
     * Its text, tooltip, image and enabled flag are set only by updateConnectButton, from the
     * current state.
     */
    private ToolItem connectButton;
    ToolItem toolButtonHelp;
    private ToolItem settingsToolItem;

    /**
     * Created in main after the images and strings it uses are ready; exit hides its tray item
     * before the process ends.
     */
    TrayGUI tray = null;

    /**
     * Three-column grid holding, in creation order, the PTC arrow, the device label and the CTP
     * arrow.
     */
    private Composite statusComposite;

    // Image variables
    Image iconDisconnect;
    Image iconConnect;
    Image iconSettings;
    private Image iconLog;
    Image iconExit;
    private Image iconLogo;
    private Image iconHelp;
    private Image arrowDisconnectedImage;
    private Image arrowConnectedImage;
    private Image arrowActiveImage;
    /**
     * Used as the small window icon and as the tray image for the default style while connected is
     * false.
     */
    Image iconProxyApp16;
    private Image iconProxyApp32;
    /**
     * Tray images chosen by TrayGUI.setIcon according to its style constants.
     */
    Image iconTrayConnected;
    Image iconTrayCTP;
    Image iconTrayPTC;
    Image iconTrayActive;

    // Menu variables
    Menu trayMenu = null;
    /**
     * Shown below the help toolbar item by ToolButtonListener.
     */
    Menu helpMenu;

    // Flags
    Logger logger;
    /**
     * True while minimize has hidden the window; toggleMinimized, openSettings and the tray
     * default-selection listener test it, and exit saves it as the minimized setting.
     */
    boolean minimized = false;

    /**
     * Created on the first openLogViewer call and kept; later calls restart it instead of opening
     * another, and exit calls saveAndDispose when it is set.
     */
    LogViewer LogGUI;
    /**
     * Last device picture loaded by setDeviceInfo, which disposes the previous one only after the
     * label shows the new one.
     */
    private Image deviceImage;
    /**
     * Shows the logo from showLogo, a device picture from setDeviceInfo, and the name set by
     * setDeviceName.
     */
    private Label deviceLabel;
    /**
     * Package-visible so ConnectionTimerAlt and ConnectionTimer can reach the PTC and CTP arrow
     * labels.
     */
    Label arrowPTCLabel;
    Label arrowCTPLabel;
    private Label statusLabel;
    private Label phoneLabel;
    private Label interfaceLabel;
    /**
     * Package-visible so LabelUpdater and TextUpdater can write the sent and received counts into
     * them.
     */
    Label bytesSentLabel;
    Label bytesReceivedLabel;

    /**
     * Created in main from the display; setConnectionState paints statusLabel in warningColor (RGB
     * 192,0,0) while scanning and in blackColor otherwise.
     */
    private Color whiteColor;
    private Color warningColor;
    private Color blackColor;

    /**
     * Holds the single-instance lock port for the lifetime of the process.
     */
    private static ServerSocket lockerSocket;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The constructor ends the process if the lock port is taken and builds the display,
        // strings and logger that every following step needs; it has also already started the
        // SerialProxy thread, which may run while these widgets are still being built.
        GUI win = new GUI(args);
        win.whiteColor = new Color(win.display, 255, 255, 255);
        win.warningColor = new Color(win.display, 192, 0, 0);
        win.blackColor = new Color(win.display, 0, 0, 0);
        try {
            // Close, minimize and title decorations only, with no resize or maximize, so the fixed
            // layout widths hold; a failure here is only logged.
            win.shell = new Shell(win.display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
        } catch (Exception e) {
            win.logger.log(e, 0);
        }

        // One font shared by the shell, the status group and all status labels.
        Font ft = new Font(win.display,
                new FontData("Trebuchet MS", 9, SWT.NORMAL));
        win.shell.setFont(ft);
        win.shell.setBackground(win.whiteColor);

        // SListener maps window close to exit, iconify to minimize and deiconify to restore.
        win.shell.addShellListener(win.new SListener());

        // Load images
        win.iconDisconnect = new Image(win.display,
                Resources.openResource("disconnect.icon"));
        // Each icon is read from a named resource through Resources.openResource; these loads come
        // before the toolbar and TrayGUI, which put the images on their items.
        win.iconConnect = new Image(win.display,
                Resources.openResource("connect.icon"));
        win.iconSettings = new Image(win.display,
                Resources.openResource("settings.icon"));
        win.iconExit = new Image(win.display,
                Resources.openResource("exit.icon"));
        win.iconLog = new Image(win.display,
                Resources.openResource("log.icon"));
        win.iconHelp = new Image(win.display,
                Resources.openResource("help.icon"));
        win.iconLogo = new Image(win.display,
                Resources.openResource("logo.semc.a"));
        win.arrowDisconnectedImage = new Image(win.display,
                Resources.openResource("arrowimage.disconnected"));
        win.arrowConnectedImage = new Image(win.display,
                Resources.openResource("arrowimage.connected"));
        win.arrowActiveImage = new Image(win.display,
                Resources.openResource("arrowimage.active"));
        win.iconProxyApp16 = new Image(win.display,
                Resources.openResource("icon.conenctionproxy.16"));
        win.iconProxyApp32 = new Image(win.display,
                Resources.openResource("icon.conenctionproxy.32"));
        win.iconTrayConnected = new Image(win.display,
                Resources.openResource("proxy.tray.connected"));
        win.iconTrayCTP = new Image(win.display,
                Resources.openResource("proxy.tray.ctp"));
        win.iconTrayPTC = new Image(win.display,
                Resources.openResource("proxy.tray.ptc"));
        win.iconTrayActive = new Image(win.display,
                Resources.openResource("proxy.tray.active"));
        // Both sizes are handed over so the platform can choose the one that fits each place it
        // shows a window icon.
        win.shell.setImages(new Image[]{
                    win.iconProxyApp16, win.iconProxyApp32});
        win.shell.setText(win.strings.getString("proxy.window.name"));
        // TrayGUI reads display, strings, shell and several of the images just loaded, so it must
        // follow them; it also creates the tray menu items that setConnectionState later updates.
        win.tray = win.new TrayGUI();

        // //////////////////
        // Restore window location
        // 
        Point loc = Resources.loadWindowPoint(
                "setting.connectionproxy.location");

        // The restored location is used with the initial size; shell.pack() below replaces the
        // size and the setLocation call after open replaces the position.
        win.shell.setBounds(loc.x, loc.y, WindowWidth, WindowHeight);

        // Used only for the text pane composite, giving it 5-pixel side margins.
        RowLayout outLayout = new RowLayout();
        outLayout.marginRight = 5;
        outLayout.marginTop = 0;
        outLayout.marginLeft = 5;

        RowLayout shellLayout = new RowLayout();
        shellLayout.marginRight = 0;
        shellLayout.marginTop = 0;
        shellLayout.marginLeft = 0;
        // Stacks the toolbar row, the status composite and the text pane composite top to bottom.
        shellLayout.type = SWT.VERTICAL;
        shellLayout.justify = true;
        win.shell.setLayout(shellLayout);

        // // COMPOSITE: File buttons //////////////////////////////////////////////////////////////
        Composite compositeA = new Composite(win.shell, SWT.NONE);
        compositeA.setLayout(new RowLayout());
        RowData crdA = new RowData();
        crdA.width = WindowWidth;
        // Makes the toolbar row as wide as the window.
        compositeA.setLayoutData(crdA);

        // Create buttons
        win.toolbarA = new ToolBar(compositeA, SWT.FLAT | SWT.WRAP | SWT.RIGHT);

        // Created without text; updateConnectButton fills it from the initial DISCONNECTED state.
        win.connectButton = new ToolItem(win.toolbarA, SWT.NONE);
        win.updateConnectButton();

        // UniListener disconnects when CONNECTED, connects when DISCONNECTED and ignores clicks in
        // any other state.
        win.connectButton.addListener(SWT.Selection,
                win.new UniListener());

        win.settingsToolItem = new ToolItem(win.toolbarA, SWT.NONE);
        win.settingsToolItem.setImage(win.iconSettings);
        win.settingsToolItem.setToolTipText(win.strings.getString(
                "proxy.filemenu.settings.name"));
        win.settingsToolItem.addListener(SWT.Selection,
                win.new SettingsListener());

        // This item shows the log icon and opens the log viewer.
        ToolItem trayToolItem = new ToolItem(win.toolbarA, SWT.NONE);
        trayToolItem.setImage(win.iconLog);
        trayToolItem.setToolTipText(win.strings.getString(
                "proxy.viewmenu.log.name"));
        trayToolItem.addListener(SWT.Selection, win.new LogListener());

        // Create the 'help'-button and menu
        win.toolButtonHelp = new ToolItem(win.toolbarA, SWT.DROP_DOWN);
        // A DROP_DOWN item fires a selection both for its button and its arrow, and
        // ToolButtonListener opens the same help menu in both cases.
        win.toolButtonHelp.setImage(win.iconHelp);
        win.toolButtonHelp.setToolTipText(win.strings.getString(
                "proxy.helpmenu.name"));

        // A Menu created on a control is a pop-up menu, so it is only shown when
        // ToolButtonListener makes it visible.
        win.helpMenu = new Menu(win.shell);

        MenuItem item;

        // create the 'help'-menu item
        item = new MenuItem(win.helpMenu, SWT.PUSH);
        item.setText(win.strings.getString("proxy.helpmenu.help.name"));
        item.addListener(SWT.Selection, win.new HelpListener());

        // create the 'about'-menu item
        item = new MenuItem(win.helpMenu, SWT.PUSH);
        item.setText(win.strings.getString("proxy.helpmenu.about.name"));
        item.addListener(SWT.Selection, win.new AboutListener());

        // create the 'help'-tool item
        win.toolButtonHelp.addListener(SWT.Selection,
                win.new ToolButtonListener());

        // //////////////////////////////////////////////////////////////////////

        win.toolbarA.pack();

        // // COMPOSITE: Arrows and device image //////////////////////////////////////////////////////////////
        win.statusComposite = new Composite(win.shell, SWT.NONE);

        GridLayout gLayout = new GridLayout();
        // Three columns put the PTC arrow, the device label and the CTP arrow in one row, in that
        // order.
        gLayout.numColumns = 3;
        gLayout.horizontalSpacing = 5;

        win.statusComposite.setLayout(gLayout);
        win.statusComposite.setBackground(win.whiteColor);

        // Gives the picture row a fixed 210-pixel height at full window width.
        win.statusComposite.setLayoutData(new RowData(WindowWidth, 210));

        // Arrow PTC
        win.arrowPTCLabel = new Label(win.statusComposite, SWT.NONE);
        win.arrowPTCLabel.setBackground(win.whiteColor);
        // The grid layout sets the final bounds when the composite is laid out.
        win.arrowPTCLabel.setBounds(0, 0, 100, 200);
        // Image id 0 is the disconnected arrow, matching the initial DISCONNECTED state.
        win.setArrowImage(win.arrowPTCLabel, 0);

        GridData gDataA = new GridData(GridData.FILL_HORIZONTAL);
        win.arrowPTCLabel.setLayoutData(gDataA);

        // //////////////////
        win.deviceLabel = new Label(win.statusComposite, SWT.NONE);
        win.deviceLabel.setBackground(win.whiteColor);

        GridData gData0 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

        win.deviceLabel.setLayoutData(gData0);

        // ////////////////////
        win.showLogo();

        // //////////////////
        // Arrow CTP
        win.arrowCTPLabel = new Label(win.statusComposite, SWT.NONE);
        win.arrowCTPLabel.setBackground(win.whiteColor);

        GridData gDataB = new GridData(GridData.FILL_HORIZONTAL);
        win.arrowCTPLabel.setLayoutData(gDataB);

        // Same disconnected start image for the CTP arrow.
        win.setArrowImage(win.arrowCTPLabel, 1);

        // //////////////////////////////////////////////////////////////////////
        // COMPOSITE: Merged text panes:

        Composite compositeD = new Composite(win.shell, SWT.NONE);
        // Hosts the bordered group that holds the caption and value labels.
        compositeD.setLayout(outLayout);
        compositeD.setBackground(win.whiteColor);

        Group status = new Group(compositeD, SWT.SHADOW_ETCHED_IN);
        status.setBackground(win.whiteColor);
        status.setFont(ft);
        RowData gdStatus = new RowData();
        // 300 - 25 = 275 pixels, leaving space inside the composite for the 5-pixel outLayout
        // margins.
        gdStatus.width = WindowWidth - 25;
        status.setLayoutData(gdStatus);
        GridLayout glStatus = new GridLayout();
        glStatus.horizontalSpacing = 4;
        glStatus.numColumns = 2;
        glStatus.marginHeight = 2;
        glStatus.marginWidth = 4;
        glStatus.verticalSpacing = 2;
        // Two columns, caption on the left and value on the right, so each caption and value pair
        // below forms one row.
        status.setLayout(glStatus);

        // Status
        Label label = new Label(status, SWT.NONE);
        label.setText(win.strings.getString("proxy.statuspane.name") + ":");
        label.setFont(ft);
        label.setAlignment(SWT.RIGHT);
        label.setBackground(win.whiteColor);

        gData0 = new GridData();
        gData0.horizontalAlignment = SWT.FILL;
        gData0.grabExcessHorizontalSpace = false;
        label.setLayoutData(gData0);

        //////
        win.statusLabel = new Label(status, SWT.WRAP);
        // The starting text stays until the first setConnectionState call replaces it.
        win.statusLabel.setText(win.strings.getString(
                "proxy.statuspane.starting"));
        win.statusLabel.setToolTipText(win.strings.getString(
                "proxy.statuspane.starting"));
        win.statusLabel.setFont(ft);
        win.statusLabel.setBackground(win.whiteColor);

        GridData statusLabelData = new GridData();
        statusLabelData.horizontalAlignment = SWT.FILL;
        statusLabelData.grabExcessHorizontalSpace = true;

        win.statusLabel.setLayoutData(statusLabelData);

        //Phone
        label = new Label(status, SWT.NONE);
        label.setText(win.strings.getString("proxy.statuspane.phone") + ":");
        label.setFont(ft);
        label.setAlignment(SWT.RIGHT);
        label.setBackground(win.whiteColor);

        gData0 = new GridData();
        gData0.horizontalAlignment = SWT.FILL;
        label.setLayoutData(gData0);

        win.phoneLabel = new Label(status, SWT.NONE);
        // "?" placeholders remain until the device and interface become known.
        win.phoneLabel.setText("?");
        win.phoneLabel.setToolTipText("?");
        win.phoneLabel.setFont(ft);
        win.phoneLabel.setBackground(win.whiteColor);

        GridData phoneLabelData = new GridData();
        phoneLabelData.horizontalAlignment = SWT.FILL;

        win.phoneLabel.setLayoutData(phoneLabelData);

        // Interface name
        label = new Label(status, SWT.NONE);
        label.setText(win.strings.getString("proxy.statuspane.interface") + ":");
        label.setFont(ft);
        label.setAlignment(SWT.RIGHT);
        label.setBackground(win.whiteColor);

        gData0 = new GridData();
        gData0.horizontalAlignment = SWT.FILL;
        gData0.verticalAlignment = SWT.FILL;
        label.setLayoutData(gData0);

        // SWT.WRAP with a 100-pixel width hint makes long interface names wrap onto several lines
        // instead of widening the group; vertical FILL on the caption keeps it aligned with that
        // taller value.
        win.interfaceLabel = new Label(status, SWT.WRAP);
        win.interfaceLabel.setText("?");
        win.interfaceLabel.setFont(ft);
        win.interfaceLabel.setBackground(win.whiteColor);

        GridData interfaceLabelData = new GridData();
        interfaceLabelData.horizontalAlignment = SWT.FILL;
        interfaceLabelData.widthHint = WindowWidth / 3;
        interfaceLabelData.verticalAlignment = SWT.FILL;

        win.interfaceLabel.setLayoutData(interfaceLabelData);

        // Bytes
        label = new Label(status, SWT.NONE);
        label.setText(win.strings.getString("proxy.statuspane.bytessent") + ":");
        label.setFont(ft);
        label.setAlignment(SWT.RIGHT);
        label.setBackground(win.whiteColor);

        gData0 = new GridData();
        gData0.horizontalAlignment = SWT.FILL;
        label.setLayoutData(gData0);

        win.bytesSentLabel = new Label(status, SWT.NONE);
        // Byte counts start at "0"; the sent and received indicators replace the text with each
        // new value.
        win.bytesSentLabel.setText("0");
        win.bytesSentLabel.setFont(ft);
        win.bytesSentLabel.setBackground(win.whiteColor);

        GridData vReceivedLabelData = new GridData();
        vReceivedLabelData.horizontalAlignment = SWT.FILL;

        win.bytesSentLabel.setLayoutData(vReceivedLabelData);

        // BytesReceived
        label = new Label(status, SWT.NONE);
        label.setText(win.strings.getString("proxy.statuspane.bytesreceived")
                + ":");
        label.setFont(ft);
        label.setAlignment(SWT.RIGHT);
        label.setBackground(win.whiteColor);

        gData0 = new GridData();
        gData0.horizontalAlignment = SWT.FILL;
        label.setLayoutData(gData0);

        win.bytesReceivedLabel = new Label(status, SWT.NONE);
        win.bytesReceivedLabel.setText("0");
        win.bytesReceivedLabel.setFont(ft);
        win.bytesReceivedLabel.setBackground(win.whiteColor);

        GridData bytesLabelData = new GridData();
        bytesLabelData.horizontalAlignment = SWT.FILL;

        win.bytesReceivedLabel.setLayoutData(bytesLabelData);

        // ////////////////////////////////////////////////////////////////////////
        // Wrap up:

        win.shell.pack();

        // Opened after pack so the shell first appears at its computed size.
        win.shell.open();

        // position the window relative to the primary monitor if possible
        try {
            // Places the window corner at a fraction of the primary monitor size, e.g. 1920x1080
            // gives (1920 / 3.33, 1080 / 3.33) truncated to (576, 324); any exception is ignored
            // and the restored location stays.
            win.shell.setLocation(new Point(
                    (int) (win.display.getPrimaryMonitor().getBounds().width / 3.33),
                    (int) (win.display.getPrimaryMonitor().getBounds().height / 3.33)));
        } catch (Exception e1) {
            //do nothing it's okay to cancel it
        }

        // The setting defaults to "true", so the window starts hidden with only the tray icon; any
        // value other than a case-insensitive "true" keeps it visible.
        if ((Boolean.valueOf(Util.getConfigValue(
                "connection.proxy.startminimized", "true"))).booleanValue()) {
            win.minimize();
        }

        //main event loop
        while (!win.shell.isDisposed()) {
            // Dispatches one pending event, or sleeps until the display is woken by the next one.
            if (!win.display.readAndDispatch()) {
                win.display.sleep();
            }
            // Checked after each dispatch or wake-up, so a flag set by the serial proxy is only
            // acted on once some event wakes the display; exit ends the JVM, so the loop never
            // resumes after it.
            if (SerialProxy.isFlagSet()) {
                win.exit();
            }
        }
        // Reached only if the loop ends without exit having run, since exit terminates the process
        // itself.
        win.display.dispose();
    }

    /**
     * Constructor. 
     * @param args Command line arguments.
     */
    public GUI(String[] args) {
        // Make sure that only one instance is launched
        try {
            // Binding a ServerSocket on the configured port (default 6090) acts as a process-wide
            // lock: a second instance cannot bind the same port and lands in the catch. The socket
            // is kept in a static field so the port stays held for the life of this process.
            lockerSocket = new ServerSocket(Integer.parseInt(
                    Util.getConfigValue(
                    "connection.proxy.lockport", "6090")));

        } catch (IOException e) {
            // Any "-nowarning" argument suppresses the dialog; with or without it the second
            // instance exits with status 0. The SWT Display does not exist yet at this point, so
            // the warning uses a Swing dialog.
            boolean displayInstanceWarning = true;
            for (String string : args) {
                if ("-nowarning".equals(string)) {
                    displayInstanceWarning = false;
                    break;
                }
            }
            if (displayInstanceWarning) {
                javax.swing.JOptionPane.showMessageDialog(null,
                        "There is already one instance of the "
                        + "Connection Proxy"
                        + " running. You can only run one instance at a time!",
                        "Connection Proxy"
                        + " already running!",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
            }
            System.exit(0);
        }

        // The indicators are built before the Display exists; they receive it only when scheduled
        // in startAnimation, stopAnimation, setTrayIcon and setToolIcon.
        this.connectingIndicator = new ConnectionTimer(this,
                this.pollInterval, 200);
        this.scanningIndicator = new ConnectionTimerAlt(this,
                this.pollInterval, 200);
        this.trayIndicator = new TimeoutTask(this,
                this.pollInterval, 200);
        this.trayIconIndicator = new TextUpdater(this, 200);
        this.toolIconIndicator = new LabelUpdater(this, 200);

        Util.getConfiguration().getProperty("logfile.proxy");
        try {
            // A NumberFormatException from the log level lookup is swallowed so startup continues.
            Logger.stringToThresholdLevel(
                    Util.getConfiguration().getProperty(
                    "proxy.loglevel"), 0);
        } catch (NumberFormatException nfe) {
            // Not that important
        }

        this.toolAssistant = new ToolAssistant();
        // This logger is used by main's exception handling, showMessage and setConnectionState.
        this.logger = this.toolAssistant.getLogger();
        this.strings = Util.getInterfaceStrings();
        Util.getImageNames();

        try {
            // A failure creating the Display is only logged.
            this.display = new Display();
        } catch (Exception e) {
            this.logger.log(e, 0);
        }

        // SerialProxy is built on its own thread so the constructor returns and main can build the
        // widgets; the serialProxy field is set whenever that thread finishes, which can be before
        // or after the window exists.
        SerialProxyCreator creator = new SerialProxyCreator(this, args);
        new Thread(creator).start();
    }

    /**
     * Signals activity on the CTP arrow and the tray icon.
     */
    public final void startAnimation() {
        // The ConnectionTimer flashes the CTP arrow active and back to connected, and style 3 is
        // TRAY_STYLE_CTP, which TimeoutTask shows before returning the tray to the connected icon.
        connectingIndicator.schedule(this.display);
        this.trayIndicator.scheduleWith(this.display, Integer.valueOf(3));
    }

    /**
     * Signals activity on the PTC arrow and the tray icon.
     */
    public final void stopAnimation() {
        // Same pattern for the PTC direction: ConnectionTimerAlt flashes the PTC arrow, and style
        // 4 is TRAY_STYLE_PTC.
        this.scanningIndicator.schedule(this.display);
        this.trayIndicator.scheduleWith(this.display, Integer.valueOf(4));
    }

    /**
     * Shows logo icon.
     */
    private void showLogo() {
        // Shown at startup and again by every DISCONNECTED state change.
        this.deviceLabel.setImage(this.iconLogo);
    }

    /**
     * Terminates the program.
     */
    final void exit() {
        // Shutdown order: save the log viewer, hide the tray icon, shut down the proxy, save the
        // window location and minimized flag, then dispose the shell and display and end the JVM.
        // The location must be read before shell.dispose, since a disposed shell cannot report it.
        toolAssistant.log("Exiting Connection Proxy(GUI)...",
                1);
        if (LogGUI != null) {
            LogGUI.saveAndDispose();
        }

        // Post closing - take down the icon:
        toolAssistant.log(
                "Exiting Connection Proxy(GUI)... Making tray invisible",
                1);
        this.tray.trayItem.setVisible(false);

        toolAssistant.log(
                "Exiting Connection Proxy(GUI)... Shutting down communication.",
                1);

        if (serialProxy != null) {
            serialProxy.shutdown();
        }

        // Save location information
        try {
            // A failure saving settings is printed and does not stop the shutdown.
            Resources.saveWindowPoint(
                    "setting.connectionproxy.location",
                    this.shell.getLocation());
            Util.setSetting("setting.connectionproxy.minimized",
                    String.valueOf(this.minimized));
        } catch (Exception e) {
            System.err.println("Error saving settings!");
            e.printStackTrace();
        }

        toolAssistant.log(
                "Exiting Connection Proxy(GUI)... Disposing...",
                1);

        this.shell.dispose();
        display.dispose();

        // Ends the JVM, including the SerialProxy creation thread if it is still running, so
        // nothing after this call executes and the main loop never continues.
        System.exit(0);
    }

    /**
     * Updates the text and tool-tip on the connect button.
     */
    private void updateConnectButton() {
        // Only CONNECTED and DISCONNECTED give a usable button; CONNECTING, DISCONNECTING and any
        // other state disable it and leave its previous text and image.
        switch (state) {
            case CONNECTED:
                connectButton.setText(strings.getString(
                        "proxy.buttons.disconnect.name"));
                connectButton.setToolTipText(strings.getString(
                        "proxy.buttons.disconnect.tooltip"));
                connectButton.setImage(iconDisconnect);
                connectButton.setEnabled(true);
                break;

            case DISCONNECTED:
                connectButton.setText(strings.getString(
                        "proxy.buttons.connect.name"));
                connectButton.setToolTipText(strings.getString(
                        "proxy.buttons.connect.tooltip"));
                connectButton.setImage(iconConnect);
                connectButton.setEnabled(true);
                break;

            default:
                this.connectButton.setEnabled(false);
        }
        // Repacks with layout changes so the toolbar adapts to the different widths of the connect
        // and disconnect labels.
        toolbarA.pack(true);
    }

    /**
     * Sets the image for an arrow.
     * @param arrow Arrow label to change.
     * @param image Image id. Any of the following:<br>
     * - 0: disconnected<br>
     * - 1: connected<br>
     * - 2: active
     */
    final void setArrowImage(Label arrow, int image) {
        // Ids other than 0, 1 and 2 leave the current image unchanged.
        switch (image) {
            case 0:
                arrow.setImage(arrowDisconnectedImage);
                break;
            case 1:
                arrow.setImage(arrowConnectedImage);
                break;
            case 2:
                arrow.setImage(arrowActiveImage);
                break;
        }
    }

    /**
     * Minimizes main window.
     */
    final void minimize() {
        // Hides the shell rather than iconifying it, so only the tray icon remains to bring it
        // back.
        this.minimized = true;
        shell.setVisible(false);
    }

    /**
     * Makes main window active.
     */
    final void restore() {
        // setActive and setFocus bring the window to the front after it was hidden.
        this.minimized = false;
        shell.setVisible(true);
        shell.setActive();
        shell.setFocus();
    }

    /**
     * Builds the "connected to <device> at <interface>" tooltip for the status label and the tray,
     * sets the status text to the connected string and fills the phone and interface labels. With
     * a non-empty deviceName it reads the interface from serialProxy, so that field must already
     * be set.
     */
    private void updateConnectedLabel() {
        toolAssistant.log("GUI updating connected label...",
                0);
        String tooltip = "";
        String interfaceName = "";
        // Only an empty deviceName selects the fixed failure tooltip, which also leaves the
        // interface label blank.
        if (!"".equals(deviceName)) {
            tooltip = strings.getString("proxy.statuspane.connectedto")
                    + " " + deviceName;
            interfaceName = serialProxy.getInterfaceName();
            // Names longer than 30 characters go onto a new tooltip line; e.g. a 12-character name
            // stays on the same line after a space.
            if (interfaceName.length() > 30) {
                tooltip += "\n";
            } else {
                tooltip += " ";
            }
            tooltip += strings.getString("proxy.statuspane.at");
            tooltip += " " + interfaceName;
        } else {
            tooltip = "Unable to connect. "
                    + "Please restart the device.";
        }

        // The label text is always the connected string here; only the tooltip differs between the
        // two cases.
        this.statusLabel.setToolTipText(tooltip);
        this.statusLabel.setText(strings.getString(
                "proxy.statuspane.connected"));
        this.phoneLabel.setText(deviceName);
        this.phoneLabel.setToolTipText(deviceName);
        this.interfaceLabel.setText(interfaceName);
        this.interfaceLabel.setToolTipText(interfaceName);
        this.tray.setText(tooltip);
    }

    /**
     * Shows the number of received bytes.
     * @param trayIcon Number of received bytes.
     */
    protected final void setTrayIcon(int trayIcon) {
        // Schedules the value on the TextUpdater, which writes it as text into bytesReceivedLabel.
        this.trayIconIndicator.schedule(this.display, Integer.valueOf(trayIcon));
    }

    /**
     * Shows the number of sent bytes.
     * @param toolIcon Number of sent bytes.
     */
    protected final void setToolIcon(int toolIcon) {
        // Schedules the value on the LabelUpdater, which writes it as text into bytesSentLabel.
        this.toolIconIndicator.schedule(this.display, Integer.valueOf(toolIcon));
    }

    /**
     * Sets the connection status and updates the arrows, menus and tray.
     * @param state The state that should be set.
     * @param scanning Set to true when scanning for connection.
     * @param dots Counter for the dots added to the "Connecting" status.
     */
    protected final void setConnectionState(ConnectionState state,
            boolean scanning,
            int dots) {
        // The state is stored before the disposed check, so the field stays current even when the
        // shell is gone and nothing is redrawn.
        this.state = state;
        if (shell.isDisposed()) {
            return;
        }

        toolAssistant.log("GUI setting connection status... State="
                + state + " isScanning=" + scanning, 0);

        // Settings are disabled up front and re-enabled only in the DISCONNECTED branch, so they
        // can be changed only while disconnected.
        settingsMenuItem.setEnabled(false);
        settingsToolItem.setEnabled(false);

        statusLabel.setForeground(scanning ? warningColor : blackColor);

        // Scanning overrides the state: both tray items are disabled and the scanning text shown,
        // while the arrows and tray icon keep their previous look; the connect button still
        // follows the state through updateConnectButton at the end.
        if (scanning) {
            if (!disconnectMenuItem.isDisposed()) {
                disconnectMenuItem.setEnabled(false);
            }
            if (!connectMenuItem.isDisposed()) {
                connectMenuItem.setEnabled(false);
            }
            statusLabel.setText(strings.getString(
                    "proxy.statuspane.scanning"));
            statusLabel.setToolTipText(strings.getString(
                    "proxy.statuspane.scanning"));

        } else {
            switch (this.state) {
                case CONNECTED:
                    if (!disconnectMenuItem.isDisposed()) {
                        disconnectMenuItem.setEnabled(true);
                    }
                    if (!connectMenuItem.isDisposed()) {
                        connectMenuItem.setEnabled(false);
                    }
                    // Image id 1 shows both arrows in the connected look.
                    setArrowImage(arrowCTPLabel, 1);
                    setArrowImage(arrowPTCLabel, 1);

                    // updateConnectedLabel reads the interface name from serialProxy, so that
                    // field must be set when CONNECTED is reported.
                    updateConnectedLabel();
                    this.tray.setIcon(
                            this.tray.TRAY_STYLE_CONNECTED);
                    break;

                case DISCONNECTED:

                    // The only branch that enables settings again.
                    settingsMenuItem.setEnabled(true);
                    settingsToolItem.setEnabled(true);
                    if (!disconnectMenuItem.isDisposed()) {
                        disconnectMenuItem.setEnabled(false);
                    }
                    if (!connectMenuItem.isDisposed()) {
                        connectMenuItem.setEnabled(true);
                    }

                    setArrowImage(arrowCTPLabel, 0);
                    setArrowImage(arrowPTCLabel, 0);

                    // A RuntimeException while resetting the labels is printed, and the logo and
                    // tray icon reset below still run.
                    try {
                        if (!statusLabel.isDisposed()) {
                            statusLabel.setText(strings.getString(
                                    "proxy.statuspane.disconnected"));
                            statusLabel.setToolTipText(strings.getString(
                                    "proxy.statuspane.disconnected"));
                            this.phoneLabel.setText("");
                            this.phoneLabel.setToolTipText("");
                            this.interfaceLabel.setText("");
                            this.interfaceLabel.setToolTipText("");
                        }
                        tray.setText(strings.getString(
                                "proxy.statuspane.disconnected"));
                    } catch (RuntimeException re) {

                        re.printStackTrace();
                    }
                    showLogo();
                    // The default style shows the connected tray image if the connected flag is
                    // true, otherwise the application icon.
                    this.tray.setIcon(
                            this.tray.TRAY_STYLE_DEFAULT);
                    break;

                case CONNECTING:
                    if (!disconnectMenuItem.isDisposed()) {
                        disconnectMenuItem.setEnabled(false);
                    }
                    if (!connectMenuItem.isDisposed()) {
                        connectMenuItem.setEnabled(false);
                    }

                    setArrowImage(arrowCTPLabel, 0);
                    setArrowImage(arrowPTCLabel, 0);

                    String connectingSentence;
                    // Appends dots % 4 periods to the dotless connecting text, so successive
                    // counts cycle through 1, 2, 3 and 0 dots, e.g. dots 5 gives one period and
                    // dots 4 gives none; zero or negative counts use the plain connecting string.
                    if (dots > 0) {
                        StringBuilder runningStatus = new StringBuilder();
                        runningStatus.append(strings.getString(
                                "proxy.statuspane.connecting.no.dots"));
                        for (int i = dots % 4; i > 0; i--) {
                            runningStatus.append('.');
                        }
                        connectingSentence = runningStatus.toString();
                    } else {
                        connectingSentence = strings.getString(
                                "proxy.statuspane.connecting");
                    }

                    statusLabel.setText(connectingSentence);
                    tray.setText(connectingSentence);

                    // Tooltip reads "connecting to" followed by the current deviceName.
                    String statusLabelString = strings.getString(
                            "proxy.statuspane.connectingto")
                            + " "
                            + this.deviceName;

                    statusLabel.setToolTipText(statusLabelString);
                    this.phoneLabel.setText(this.deviceName);
                    this.phoneLabel.setToolTipText(this.deviceName);
                    toolAssistant.log(
                            "GUI setting connection status..."
                            + "Changing the interface label..."
                            + "interface="
                            + this.serialProxy.getInterfaceName(),
                            0);
                    // The interface name is read from serialProxy each time, so that field must be
                    // set when CONNECTING is reported.
                    this.interfaceLabel.setText(this.serialProxy.getInterfaceName());
                    this.interfaceLabel.setToolTipText(this.serialProxy.getInterfaceName());
                    break;

                // Unlike the other states, the tray icon is left unchanged here.
                case DISCONNECTING:
                    if (!disconnectMenuItem.isDisposed()) {
                        disconnectMenuItem.setEnabled(false);
                    }
                    if (!connectMenuItem.isDisposed()) {
                        connectMenuItem.setEnabled(false);
                    }
                    setArrowImage(arrowCTPLabel, 0);
                    setArrowImage(arrowPTCLabel, 0);
                    statusLabel.setText(strings.getString(
                            "proxy.statuspane.disconnecting"));
                    statusLabel.setToolTipText(strings.getString(
                            "proxy.statuspane.disconnecting"));
                    tray.setText(strings.getString(
                            "proxy.statuspane.disconnecting"));
                    break;

                // An unhandled state is logged and thrown to the caller, which also skips the
                // connect button update below.
                default:
                    logger.log("Unknown connection state: "
                            + this.state.toString(),
                            1);
                    throw new IllegalArgumentException(
                            "Unknown connection state: "
                            + this.state.toString());
            }
        }

        this.updateConnectButton();
    }

    /**
     * Set the Mobile device parameters. A picture of the Mobile
     * device is chosen.
     *
     * @param phoneName the name of the chosen device
     * @param javaPlatform the java platform.
     * @param platformIsSpecified Set to true if the Java platform is specified.
     */
    protected final void setDeviceInfo(String phoneName,
            String javaPlatform,
            boolean platformIsSpecified) {
        // Both locals are derived below: device names the picture folder and path is the picture
        // file.
        String path, device;
        toolAssistant.log("GUI setting device name...", 0);

        // With a platform that differs from the phone name, the display name adds it in
        // parentheses, e.g. "PhoneX" with "PlatY" becomes "PhoneX(PlatY)".
        if (platformIsSpecified && !phoneName.equals(javaPlatform)) {
            deviceName = phoneName + "(" + javaPlatform + ")";
        } else {
            deviceName = phoneName;
        }
        // Runs regardless of the current state, so the status label shows the connected text
        // whenever device info arrives.
        this.updateConnectedLabel();

        toolAssistant.log("GUI setting device info... "
                + "phoneName=" + deviceName
                + " javaPlatform=" + javaPlatform
                + " platformIsSpecified=" + platformIsSpecified,
                0);

        // Check if image exist.
        if (platformIsSpecified && !deviceName.equals(javaPlatform)) {
            // Whenever the platform is specified, this resolves to javaPlatform: either deviceName
            // already contains the parentheses and differs, or it equals the platform. Without a
            // platform the device name is used, and the picture is expected under the SDK home's
            // devices folder, in a per-device folder holding <device>.png.
            device = javaPlatform;
        } else {
            device = deviceName;
        }
        path = Util.getSdkHome()
                + "/devices/"
                + "SonyEricsson_" + device + "/" + device + ".png";
        // The old picture is kept until the new one loads; on failure the method returns, the
        // label keeps showing the old picture or logo, and nothing is disposed.
        Image oldImage = this.deviceImage;
        try {
            this.deviceImage = new Image(this.display, path);
        } catch (Exception e) {
            toolAssistant.log("GUI setting device info..."
                    + "Image not loaded: " + path, 3);
            return;
        }

        this.deviceLabel.setImage(this.deviceImage);
        // Disposed only after the label has switched, so the label never holds a disposed image.
        if (oldImage != null && !oldImage.isDisposed()) {
            oldImage.dispose();
        }
    }

    /**
     * Sets the device name and shows it on the device label.
     *
     * @param deviceName the name of the chosen device.
     */
    protected final void setDeviceName(String deviceName) {
        toolAssistant.log("GUI setting device name ..."
                + "deviceName=" + deviceName, 0);
        // Stores the name used by updateConnectedLabel and the CONNECTING status, and shows it on
        // the device label.
        this.deviceName = deviceName;
        this.deviceLabel.setText(deviceName);
        this.deviceLabel.setToolTipText(deviceName);
    }

    /**
     * Update the interface name label.
     * @param interfaceName the name of the interface.
     */
    protected final void setInterfaceName(String interfaceName) {
        toolAssistant.log("GUI setting interface name..."
                + "interfaceName=" + interfaceName, 0);

        // Changes only the label; updateConnectedLabel and the CONNECTING branch later overwrite
        // it from serialProxy.
        interfaceLabel.setText(interfaceName);
        interfaceLabel.setToolTipText(interfaceName);
    }

    /**
     * Shows a notification message in a dialog box.
     * @param messageString Name of the message key in the string tables.
     * @param info Information provided by the application itself.
     * @param type Message type which can be any of the following:<br>
     * - WARNING<br>
     * - INFORMATION<br>
     * - ERROR<br>
     * - QUESTION<br>
     * - WORKING
     */
    protected final void showMessage(String messageString, String info,
            String type) {
        try {
            if (logger != null) {
                logger.log("showMessage:"
                        + " messageName=" + messageString
                        + " additionalInfo=" + info
                        + " messageType=" + type, 0);
            }

            String message;

            // An unknown key falls back to the default error text and drops info; a known key has
            // info appended with no separator, e.g. "Failed: " plus "port" gives "Failed: port".
            try {
                message = strings.getString(messageString);
            } catch (MissingResourceException mre) {
                message = null;
            }

            if (message == null) {
                message = strings.getString("proxy.error.message.default");
            } else if (info != null) {
                message += info;
            }
            MessageBox messageBox;

            // A null or unrecognized type gets the warning icon and title; the matching is
            // case-sensitive, so "warning" also falls through to the last branch.
            if (type == null) {
                messageBox = new MessageBox(shell, SWT.ICON_WARNING
                        | SWT.OK);
                messageBox.setText(strings.getString(
                    "proxy.message.warning"));
            } else if (type.equals("WARNING")) {
                messageBox = new MessageBox(shell, SWT.ICON_WARNING
                        | SWT.OK);
                messageBox.setText(strings.getString(
                    "proxy.message.warning"));
            } else if (type.equals("INFORMATION")) {
                messageBox = new MessageBox(shell, SWT.ICON_INFORMATION
                        | SWT.OK);
                messageBox.setText(strings.getString(
                        "proxy.message.information"));
            } else if (type.equals("ERROR")) {
                messageBox = new MessageBox(shell, SWT.ICON_ERROR
                        | SWT.OK);
                messageBox.setText(strings.getString(
                        "proxy.message.error"));
            } else if (type.equals("QUESTION")) {
                // The question box still offers only an OK button.
                messageBox = new MessageBox(shell, SWT.ICON_QUESTION
                        | SWT.OK);
                messageBox.setText(strings.getString(
                        "proxy.message.question"));
            } else if (type.equals("WORKING")) {
                messageBox = new MessageBox(shell, SWT.ICON_WORKING
                        | SWT.OK);
                messageBox.setText(strings.getString(
                        "proxy.message.working"));
            } else {
                messageBox = new MessageBox(shell, SWT.ICON_WARNING
                        | SWT.OK);
                messageBox.setText(strings.getString(
                        "proxy.message.warning"));
            }

            messageBox.setMessage(message);
            // Blocks until the user dismisses the box.
            messageBox.open();

        } catch (SWTException e) {
            // Failures are only logged and printed; nothing is rethrown, so callers never see
            // whether the message was shown.
            logger.log("showMessage:" + " messageName=" + messageString
                    + " additionalInfo=" + info
                    + " messageType=" + type
                    + " Failed to show message."
                    + " SWTException=" + e,
                    0);
            e.printStackTrace();
        } catch (Throwable t) {
            // Any other Throwable is logged when a logger exists and otherwise dropped.
            if (logger != null) {
                logger.log("showMessage:"
                        + " messageName=" + messageString
                        + " additionalInfo=" + info
                        + " messageType=" + type
                        + " Failed to show message."
                        + " Throwable=" + t,
                        0);
            }
        }
    }

    /**
     * Asks the serial proxy to connect.
     */
    private void connect() {
        if (serialProxy != null) {
            // Does nothing until the background thread has assigned serialProxy.
            serialProxy.connect(true, true);
        }
    }

    /**
     * Asks the serial proxy to disconnect.
     */
    private void disconnect() {
        if (serialProxy != null) {
            // Does nothing until the background thread has assigned serialProxy.
            serialProxy.disconnect(false);
        }
    }

    /**
     * Opens the settings dialog, placed over the main window if it is shown.
     */
    private void openSettings() {
        SettingsDialog dialog = new SettingsDialog(shell);
        // The dialog gets the window bounds for placement only while the window is shown; when
        // minimized, parentBounds is left unset.
        if (!minimized) {
            Rectangle bounds = shell.getBounds();
            dialog.parentBounds = bounds;
        }
        dialog.open();
    }

    /**
     * Opens the log viewer, or restarts it if it is already open.
     */
    private void openLogViewer() {
        // Keeps a single viewer: a second request restarts the existing one.
        if (LogGUI != null) {
            logger.log("log restart", 0);
            LogGUI.restart();
            return;
        }
        try {
            toolAssistant.log("logviewer open", 0);
            // LogGUI is assigned before open, so even if opening fails the next request takes the
            // restart path.
            LogGUI = new LogViewer(shell);
            // The log file comes from serialProxy, which must be set by now.
            LogGUI.open(serialProxy.getLogFile());
        } catch (FileNotFoundException e) {
            // A missing log file is only printed; other failures also show the logviewer warning
            // message.
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("error opening logviewer");
            System.err.println(e.toString());
            e.printStackTrace();
            showMessage("logviewer.error.name", null, "WARNING");
        }
    }

    /**
     * Shows the help.
     */
    private void openHelp() {
        // Delegates entirely to Util.showHelp.
        Util.showHelp();
    }

    /**
     * Shows the about box over the main window.
     */
    private void openAbout() {
        AboutBox about = new AboutBox(shell);
        // The about box receives the window bounds for placement, even while the window is hidden.
        about.setParentBounds(shell.getBounds());
        about.open();
    }

    /**
     * Restores the main window if it is minimized, otherwise minimizes it.
     */
    private void toggleMinimized() {
        if (minimized) {
            restore();
            // Clearing the minimized state as well returns a window the platform had iconified to
            // normal size.
            shell.setMinimized(false);
        } else {
            minimize();
        }
    }

    /**
     * Modal dialog that runs its own event loop until it is closed.
     */
    public class ErrorDialog extends Dialog {
        Object result;

        public ErrorDialog(Shell parent) {
            this(parent, SWT.NONE);
        }

        public ErrorDialog(Shell parent, int style) {
            super(parent, style);
        }

        /**
         * Creates a modal child shell and runs a nested event loop until it is disposed, then
         * returns the result field.
         */
        public Object open() {
            Shell parent = getParent();
            Shell dialogShell = new Shell(parent,
                    SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            dialogShell.setText(getText());
            dialogShell.open();
            Display parentDisplay = parent.getDisplay();
            // Blocks the caller while still dispatching events for all windows of the display.
            while (!dialogShell.isDisposed()) {
                if (!parentDisplay.readAndDispatch()) {
                    parentDisplay.sleep();
                }
            }
            return result;
        }
    }

    /**
     * Class for management of the application’s system tray icon.
     */
    public class TrayGUI {
        /**
         * Style ids accepted by setIcon; 3 and 4 are the values startAnimation and stopAnimation
         * pass through TimeoutTask.
         */
        final int TRAY_STYLE_DEFAULT = 0;
        final int TRAY_STYLE_CONNECTED = 1;
        final int TRAY_STYLE_ACTIVE = 2;
        final int TRAY_STYLE_CTP = 3;
        final int TRAY_STYLE_PTC = 4;
        /**
         * exit hides this item during shutdown.
         */
        TrayItem trayItem;

        /**
         * Constructor. Creates menu associated to tray and listeners.
         */
        public TrayGUI() {
            Tray systemTray = display.getSystemTray();

            trayItem = new TrayItem(systemTray, SWT.NONE);
            trayItem.setToolTipText(strings.getString("proxy.window.name"));

            // Single selection toggles the window. Default selection only brings a hidden window
            // back.
            trayItem.addListener(SWT.Selection, new ToggleMinimizedListener());
            trayItem.addListener(SWT.DefaultSelection, new Listener() {

                public void handleEvent(Event event) {
                    if (minimized) {
                        toggleMinimized();
                    }
                }
            });

            // The tray menu is owned by the main shell and shown by the MenuDetect listener below.
            trayMenu = new Menu(shell, SWT.POP_UP);

            // DISCONNECT
            disconnectMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            disconnectMenuItem.setText(strings.getString(
                    "proxy.filemenu.disconnect.name"));
            disconnectMenuItem.setImage(iconDisconnect);
            // New instances of the same listener classes the toolbar uses, so both routes run the
            // same actions.
            disconnectMenuItem.addListener(SWT.Selection,
                    new DisconnectListener());

            // CONNECT
            connectMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            connectMenuItem.setText(strings.getString(
                    "proxy.filemenu.connect.name"));
            connectMenuItem.setImage(iconConnect);
            connectMenuItem.addListener(SWT.Selection,
                    new ConnectListener());

            // SETTINGS
            settingsMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            settingsMenuItem.setText(strings.getString(
                    "proxy.filemenu.settings.name"));
            settingsMenuItem.setImage(iconSettings);
            settingsMenuItem.addListener(SWT.Selection,
                    new SettingsListener());

            // LOG
            Image iconLog = new Image(display,
                    SerialProxyUtils.imageInputStream("log.icon"));
            // The tray's log icon is loaded separately through SerialProxyUtils into a local that
            // shadows the outer iconLog field.
            logMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            logMenuItem.setText(strings.getString("proxy.viewmenu.log.name"));
            logMenuItem.setImage(iconLog);
            logMenuItem.addListener(SWT.Selection, new LogListener());

            // EXIT
            exitMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            exitMenuItem.setText(strings.getString("proxy.filemenu.exit.name"));
            exitMenuItem.setImage(iconExit);
            exitMenuItem.addListener(SWT.Selection,
                    new Listener() {

                        public void handleEvent(Event event) {
                            // The exit menu item takes the same shutdown path as closing the
                            // window.
                            exit();
                        }
                    });

            trayItem.addListener(SWT.MenuDetect, new Listener() {

                public void handleEvent(Event event) {
                    // Shown whenever the platform reports a context-menu request on the tray icon.
                    trayMenu.setVisible(true);
                }
            });

            // The initial icon depends on the connected flag, as the default style does.
            setIcon(TRAY_STYLE_DEFAULT);
        }

        /**
         * Set the text on the tray
         * @param statusString
         */
        public void setText(String statusString) {
            trayItem.setToolTipText(statusString);
        }

        /**
         * Change the tray icon.
         * @param style Style constant:<br>
         * TRAY_STYLE_DEFAULT, 
         * TRAY_STYLE_CONNECTED, 
         * TRAY_STYLE_ACTIVE,
         * TRAY_STYLE_CTP,
         * TRAY_STYLE_PTC
         */
        final void setIcon(int style) {
            // The default style chooses by the connected flag rather than by state; any other
            // number leaves the image unchanged.
            switch (style) {
                case TRAY_STYLE_DEFAULT:
                    if (connected) {
                        trayItem.setImage(iconTrayConnected);
                    } else {
                        trayItem.setImage(iconProxyApp16);
                    }
                    break;
                case TRAY_STYLE_CONNECTED:
                    trayItem.setImage(iconTrayConnected);
                    break;
                case TRAY_STYLE_ACTIVE:
                    trayItem.setImage(iconTrayActive);
                    break;
                case TRAY_STYLE_CTP:
                    trayItem.setImage(iconTrayCTP);
                    break;
                case TRAY_STYLE_PTC:
                    trayItem.setImage(iconTrayPTC);
                    break;
            }
        }
    }

    ////////////////////////////////////
    // Popup

    /**
     * Gets the location of the help button and pops up the help menu below it.
     */
    private class ToolButtonListener implements Listener {

        public void handleEvent(final Event event) {
            // Takes the bottom-left corner of the help item in toolbar coordinates, e.g. bounds
            // (40, 2, 24, 22) give (40, 24), and converts it to screen coordinates for the menu.
            Rectangle rect = toolButtonHelp.getBounds();
            Point pt = new Point(rect.x, rect.y + rect.height);
            pt = toolbarA.toDisplay(pt);

            // Position the menu vertically below it.
            helpMenu.setLocation(pt.x, pt.y);
            // Now popup the menu
            helpMenu.setVisible(true);
        }
    }

    ////////////////////////
    // React to shell events

    /**
     * This class handles close, minimize and normalize events for the
     * ConnectionProxy window.
     */
    private class SListener implements ShellListener {

        /**
         * Called when a close event is detected.
         * Closes down the program and exits.
         */
        public void shellClosed(ShellEvent event) {
            // Closing the window ends the whole process; it does not hide to the tray.
            exit();
        }

        /**
         * Called when a minimize event is detected.
         */
        public void shellIconified(ShellEvent event) {
            // Iconifying hides the shell completely, leaving only the tray icon.
            minimize();
        }

        /**
         * Called when a normalize event is detected.
         */
        public void shellDeiconified(ShellEvent event) {
            // Deiconify restores the shell and clears the minimized flag.
            restore();
        }

        /**
         * Activation needs no handling.
         */
        public void shellActivated(ShellEvent event) {
            // Intentionally left empty
        }

        /**
         * Deactivation needs no handling.
         */
        public void shellDeactivated(ShellEvent event) {
            // Intentionally left empty
        }
    }

    ///////////////////////////////////////////////////
    // Action listeners for menu events

    /**
     * This class handles a press on the Connect/Disconnect toggle button.
     */
    private class UniListener implements Listener {

        /**
         * Checks connection status and calls either connect or disconnect,
         * depending on current status.
         * @param event the event that triggered the action that was
         * registered to this UniListener object.
         */
        public void handleEvent(Event event) {
            // CONNECTING and DISCONNECTING clicks are ignored; the button is disabled in those
            // states anyway.
            switch (state) {
                case CONNECTED:
                    disconnect();
                    break;
                case DISCONNECTED:
                    connect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This class is for handling connect events from the GUI.
     */
    private class ConnectListener implements Listener {

        public void handleEvent(Event event) {
            // No state check here; setConnectionState decides when the connect menu item is
            // enabled.
            connect();
        }
    }

    /**
     * This class is for handling disconnect events from the GUI.
     */
    private class DisconnectListener implements Listener {

        public void handleEvent(Event event) {
            // No state check here; setConnectionState decides when the disconnect menu item is
            // enabled.
            disconnect();
        }
    }

    /**
     * This class handles settings select events.
     */
    private class SettingsListener implements Listener {

        public void handleEvent(Event event) {
            // Shared by the toolbar settings item and the tray settings menu item.
            openSettings();
        }
    }

    /**
     * This class handles the logging select event.
     */
    private class LogListener implements Listener {

        public void handleEvent(Event event) {
            // Shared by the toolbar log item and the tray log menu item.
            openLogViewer();
        }
    }

    /**
     * This class handles the help select event.
     */
    private class HelpListener implements Listener {

        public void handleEvent(Event event) {
            // Shared by the help menu's help item.
            openHelp();
        }
    }

    /**
     * This class handles the AboutBox select event.
     */
    private class AboutListener implements Listener {

        public void handleEvent(Event event) {
            // Shared by the help menu's about item.
            openAbout();
        }
    }

    /**
     * This class makes the Proxy main window active again after minimizing it.
     */
    private class ToggleMinimizedListener implements Listener {

        /**
         * Used for the selection event of the tray icon.
         */
        @Override
        public void handleEvent(Event event) {
            // Each single click on the tray icon flips between the hidden and the shown window.
            toggleMinimized();
        }
    }
}
