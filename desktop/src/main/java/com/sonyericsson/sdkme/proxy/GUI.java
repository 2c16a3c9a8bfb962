/*
 * Runs the desktop window and system-tray front end of a serial connection proxy. A SerialProxy,
 * started on a background thread, does the communication and reports back through the protected
 * set methods. The constructor claims a lock port so that only one copy runs, builds the traffic
 * indicators and the Display, then starts the proxy; main then calls setupUserInterface, which
 * builds the widgets and runs the SWT event loop on the thread that created the Display. The state
 * field holds the last status passed to setConnected, and the toolbar button, tray menu items,
 * arrow labels and tray icon are redrawn from it. exitAction is the shared shutdown path for the
 * window close, the tray Exit item and abnormal proxy termination, and it ends the process.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.AboutDialogSWT;
import com.sonyericsson.sdkme.common.LogViewerSWT;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SWTImmediateIndicator;
import com.sonyericsson.sdkme.common.SWTTemporaryIndicator;
import com.sonyericsson.sdkme.common.SerialProxyUtils;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.tools.ToolAssistant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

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

public class GUI {

    /**
     * Values understood by setArrowLabelIcon: DISABLED while not connected, ENABLED once
     * connected, and ACTIVE briefly while an indicator reports traffic.
     */
    private static final int ARROW_ICON_ACTIVE = 2;
    private static final int ARROW_ICON_DISABLED = 0;
    private static final int ARROW_ICON_ENABLED = 1;

    /**
     * Base window size. WINDOW_WIDTH also sizes the toolbar and graphics rows, the status group
     * (width minus 25, so 275) and the interface label's width hint (width / 3, so 100).
     */
    private static int WINDOW_HEIGHT = 400;
    private static int WINDOW_WIDTH = 300;
    /**
     * Passed to every indicator as its update delay in milliseconds; the arrow and tray indicators
     * also receive arrowLitDelay as their lit period.
     */
    private static final int GUI_UPDATE_DELAY_MS = 200;
    /**
     * Set by the background thread started in the constructor, so it stays null until that thread
     * has built the proxy; connectAction and disconnectAction check for this.
     */
    SerialProxy serialProxy = null;

    /** Our graphic window... */
    private Shell shell = null;
    /** Our Display. */
    public Display display = null;
    /** Product Variant */
    public String phoneName = "?";
    /** Connection state */
    protected SerialProxy.ConnectionStatus state = SerialProxy.ConnectionStatus.DISCONNECTED;
    /** Delay to show arrow as lit up */
    private int arrowLitDelay = 500; // 0.5 seconds
    /**
     * Supplies the logger and the log calls used throughout; it is created before the Display so
     * that a failure to create the Display can still be logged.
     */
    ToolAssistant assistant;


    /** Main method. */
    public static void main(String args[]) {
        // Construction does the lock check and starts the proxy thread; setupUserInterface then
        // blocks in the event loop until the window is gone, and exitAction ends the JVM directly
        // from inside that loop.
        new GUI(args).setupUserInterface();
    }

    /** Create the proxy. */
    public GUI(String args[]) {

        // lock port, only one instance may run at a time
        try {
            // Binding the configured port acts as a single-instance lock: a second copy fails to
            // bind, lands in the catch and exits. The socket is kept in a static field, so the
            // port stays bound for the life of the process.
            serverSocket = new ServerSocket(Integer.parseInt(Util.getConfigSetting("connection.proxy.lockport",
                    "6090")));
        } catch (IOException e) {
            // Passing -nowarning on the command line suppresses the dialog, but the process still
            // exits with status 0 either way.
            boolean showWarning = true;
            for (String arg : args) {
                if ("-nowarning".equals(arg)) {
                    showWarning = false;
                    break;
                }
            }
            if (showWarning) {
                JOptionPane
                        .showMessageDialog(
                                null,
                                "There is already one instance of the Connection Proxy running. You can only run one instance at a time!",
                                "Connection Proxy already running!", JOptionPane.WARNING_MESSAGE);
            }
            System.exit(0);
        }
        
        // configure color modifiers
        computerToPhoneModifier = new SWTTemporaryIndicator(arrowLitDelay, GUI_UPDATE_DELAY_MS) {
            public void turnOnCallback(Object parameter) {
                GUI.this.setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_ACTIVE);
            }
            public void turnOffCallback() {
                GUI.this.setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_ENABLED);
            }
        };
        
        phoneToComputerModifier = new SWTTemporaryIndicator(arrowLitDelay, GUI_UPDATE_DELAY_MS) {
            public void turnOnCallback(Object parameter) {
                GUI.this.setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_ACTIVE);
            }
            public void turnOffCallback() {
                GUI.this.setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_ENABLED);
            }
        };        
        // The tray style number given to enable arrives here boxed as the parameter; when the lit
        // period ends, the tray returns to the connected icon rather than to whatever it showed
        // before.
        trayIconModifier = new SWTTemporaryIndicator(arrowLitDelay, GUI_UPDATE_DELAY_MS) {
            public void turnOnCallback(Object parameter) {
                GUI.this.tray.setIcon((Integer) parameter);
            }
            public void turnOffCallback() {
                GUI.this.tray.setIcon(GUI.this.tray.TRAY_STYLE_CONNECTED);
            }
        };

        // The value given to change is shown through toString, so a count of 1024 appears as
        // "1024" on the label.
        bytesReceivedIndicator = new SWTImmediateIndicator(GUI_UPDATE_DELAY_MS) {
            public void changeCallback(Object parameter) {
                GUI.this.bytesReceivedLabel.setText(parameter.toString());
            }            
        };
        bytesSentIndicator = new SWTImmediateIndicator(GUI_UPDATE_DELAY_MS) {
            public void changeCallback(Object parameter) {
                GUI.this.bytesSentLabel.setText(parameter.toString());
            }            
        };

        // read logger thresholds

        String filename = Util.getConfiguration().getProperty("logfile.proxy");
        // An unparsable or missing level maps to threshold 0, both through the default argument
        // and through the NumberFormatException catch.
        int logThreshold;
        try {
            String level = Util.getConfiguration().getProperty("proxy.loglevel");
            logThreshold = Logger.stringToThresholdLevel(level, 0);
        } catch (NumberFormatException ex) {
            logThreshold = 0;
        }

        // The logger comes from the assistant; the proxy thread later asks the same assistant for
        // its own reference.
        assistant = new ToolAssistant();
        logger = assistant.getLogger();

        strings = Util.getInterfaceStrings();
        imageNames = Util.getImageNames();
        try {
            // SWT binds a Display to the thread that creates it, so all widget work in
            // setupUserInterface must stay on this same thread. If creation fails, the exception
            // is only logged and display stays null.
            display = new Display();
        } catch (Exception ex) {
            logger.log(ex, 0);
        }

        // Start the serial proxy now.
        // Prevent us from running intensive operations on this thread.
        Runnable serialProxyThread = new Runnable() {
            public void run() {
                GUI.this.serialProxy = new SerialProxy(args, GUI.this, GUI.this.display, GUI.this.assistant.getLogger());
            }
        };
        // SerialProxy is built off the UI thread so that its start-up work does not block the
        // window; it receives this GUI and the display so it can call back into the set methods.
        new Thread(serialProxyThread).start();
    }

    /** Set up the UI */
    private void setupUserInterface() {
        // Colors

        white = new Color(display, 255, 255, 255);
        // These colors belong to this class: white backs every widget, the dark red marks the
        // status text while scanning, and black is the normal status text.
        highlight = new Color(display, 192, 0, 0);
        defaultTextColor = new Color(display, 0, 0, 0);

        // the ShellListener handles closing, minimizing and restoring.

        try {
            // The window can be closed and minimized but has no resize or maximize trim, so the
            // fixed widths used below hold.
            shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
        } catch (Exception ex) {
            logger.log(ex, 0);
        }


        // One font is shared by the shell, the status group and every status label.
        Font seFont = new Font(display, new FontData("Trebuchet MS", 9, SWT.NORMAL));
        shell.setFont(seFont);
        shell.setBackground(white);

        // Close, iconify and deiconify are routed through SListener, which maps them to
        // exitAction, shellMinimize and shellRestore.
        shell.addShellListener(new SListener());


        // Create the icons.
        createIcons();
        // createIcons must run before this line and before TrayGUI, because both read the icon
        // fields.
        shell.setImages(new Image[] {iconProxyApp16, iconProxyApp32});

        shell.setText(strings.getString("proxy.window.name"));

        // TrayGUI also creates the tray menu items that setConnected later enables and disables,
        // so it must exist before the proxy reports any status.
        tray = new TrayGUI();



        // load the window location from our properties file.
        Point loc;

        // Restores the stored window position; the size always comes from the constants.
        loc = SerialProxyUtils.getLocationSettingSWT("setting.connectionproxy.location");
        // Set up the window
        shell.setBounds(loc.x, loc.y, WINDOW_WIDTH, WINDOW_HEIGHT);
        
        // create the basic layouts
        RowLayout mLayout = new RowLayout();
        // mLayout frames only the status area; the shell itself uses the vertical sLayout below.
        mLayout.marginRight = 5;
        mLayout.marginTop = 0;
        mLayout.marginLeft = 5;

        // notice that our mainWindow is not a 'GridLayout.'
        RowLayout sLayout = new RowLayout();
        sLayout.marginRight = 0;
        sLayout.marginTop = 0;
        sLayout.marginLeft = 0;
        // Vertical with justify stacks the toolbar, the graphics row and the status area from top
        // to bottom.
        sLayout.type = SWT.VERTICAL;
        sLayout.justify = true;
        shell.setLayout(sLayout);

        // create the toolbar
        Composite toolbarComp = new Composite(shell, SWT.NONE);

        RowLayout tbLayout = new RowLayout();
        toolbarComp.setLayout(tbLayout);
        RowData toolbarCompData = new RowData();
        toolbarCompData.width = WINDOW_WIDTH;
        toolbarComp.setLayoutData(toolbarCompData);

        toolbar = new ToolBar(toolbarComp, SWT.WRAP | SWT.FLAT | SWT.RIGHT);

        // Create the 'universal' button
        // This is for connecting/disconnecting
        uniButton = new ToolItem(toolbar, SWT.NONE);
        // Needs uniButton, toolbar, the icons and the strings in place. The initial DISCONNECTED
        // state makes it show Connect.
        redrawuniButton();
        // One listener serves both the connect and the disconnect action and chooses between them
        // by the current state.
        uniButton.addListener(SWT.Selection, new UniListener());


        // setConnected disables this button in every state except a non-scanning DISCONNECTED.
        toolButtonSettings = new ToolItem(toolbar, SWT.NONE);
        toolButtonSettings.setImage(iconSettings);
        toolButtonSettings
                .setToolTipText(strings.getString("proxy.filemenu.settings.name"));
        toolButtonSettings.addListener(SWT.Selection, new SettingsListener());

        ToolItem toolButtonLog = new ToolItem(toolbar, SWT.NONE);
        toolButtonLog.setImage(iconLog);
        toolButtonLog.setToolTipText(strings.getString("proxy.viewmenu.log.name"));
        toolButtonLog.addListener(SWT.Selection, new LogListener());

        // DROP_DOWN style lets this button pop up helpMenu instead of acting directly.
        toolButtonHelp = new ToolItem(toolbar, SWT.DROP_DOWN);
        toolButtonHelp.setImage(iconHelp);
        toolButtonHelp.setToolTipText(strings.getString("proxy.helpmenu.name"));
        helpMenu = new Menu(shell);

        MenuItem helpMenuItem = new MenuItem(helpMenu, SWT.PUSH);
        helpMenuItem.setText(strings.getString("proxy.helpmenu.help.name"));
        helpMenuItem.addListener(SWT.Selection, new HelpListener());

        MenuItem aboutMenuItem = new MenuItem(helpMenu, SWT.PUSH);
        aboutMenuItem.setText(strings.getString("proxy.helpmenu.about.name"));
        aboutMenuItem.addListener(SWT.Selection, new AboutListener());
        // The same listener handles both the arrow and the body of the button, so either one opens
        // the menu below the button.
        toolButtonHelp.addListener(SWT.Selection, new ToolButtonListener());

        toolbar.pack();

        // Create the interior canvas.
        // this has 3 elements:
        // arrow, image, arrow
        graphicsComp = new Composite(shell, SWT.NONE);

        // initialize graphicsComposite as GridLayout with 3 columns.
        GridLayout grLayout = new GridLayout();
        // The three columns hold arrowCTPLabel, the phone image and arrowPTCLabel, in their order
        // of creation.
        grLayout.numColumns = 3;
        grLayout.horizontalSpacing = 5;
        graphicsComp.setLayout(grLayout);
        graphicsComp.setBackground(white);
        graphicsComp.setLayoutData(new RowData(WINDOW_WIDTH, 210));

        arrowCTPLabel = new Label(graphicsComp, SWT.NONE);
        arrowCTPLabel.setBackground(white);
        arrowCTPLabel.setBounds(0, 0, 100, 200);

        // Fill up that left-hand arrow posting label.
        setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_DISABLED);
        arrowCTPLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Set up the SE logo.
        phoneLabel = new Label(graphicsComp, SWT.NONE);
        phoneLabel.setBackground(white);
        phoneLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        // Starts with the logo image; setPhone later replaces it with a device picture when one
        // loads.
        setDefaultPhoneImage();

        arrowPTCLabel = new Label(graphicsComp, SWT.NONE);
        arrowPTCLabel.setBackground(white);
        arrowPTCLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_DISABLED);

        // from here we have Status
        Composite statusComp = new Composite(shell, SWT.NONE);
        statusComp.setLayout(mLayout);
        statusComp.setBackground(white);

        Group statusGroup = new Group(statusComp, SWT.SHADOW_ETCHED_IN);
        statusGroup.setBackground(white);
        statusGroup.setFont(seFont);

        RowData sgLData = new RowData();
        sgLData.width = WINDOW_WIDTH - 25;
        statusGroup.setLayoutData(sgLData);

        GridLayout ggLayout = new GridLayout();
        ggLayout.horizontalSpacing = 4;
        ggLayout.numColumns = 2;
        ggLayout.marginHeight = 2;
        ggLayout.marginWidth = 4;
        ggLayout.verticalSpacing = 2;

        statusGroup.setLayout(ggLayout);


        // The status group is a two-column grid, so labels are added in prefix/value pairs: each
        // prefix fills the left cell and its value the right.
        Label statusPrefix = new Label(statusGroup, SWT.NONE);
        statusPrefix.setText(strings.getString("proxy.statuspane.name") + ":");
        statusPrefix.setFont(seFont);
        statusPrefix.setAlignment(SWT.RIGHT);
        statusPrefix.setBackground(white);
        GridData statusPrefixData = new GridData();
        statusPrefixData.horizontalAlignment = SWT.FILL;
        statusPrefixData.grabExcessHorizontalSpace = false;
        statusPrefix.setLayoutData(statusPrefixData);

        // WRAP lets the status text break when it is longer than its column.
        statusLabel = new Label(statusGroup, SWT.WRAP);
        statusLabel.setText(strings.getString("proxy.statuspane.starting"));
        statusLabel.setToolTipText(strings.getString("proxy.statuspane.starting"));
        statusLabel.setFont(seFont);
        statusLabel.setBackground(white);

        GridData statusLabelData = new GridData();
        statusLabelData.horizontalAlignment = SWT.FILL;
        statusLabelData.grabExcessHorizontalSpace = true;
        statusLabel.setLayoutData(statusLabelData);

        Label phoneNamePrefix = new Label(statusGroup, SWT.NONE);
        phoneNamePrefix.setText(strings.getString("proxy.statuspane.phone") + ":");
        phoneNamePrefix.setFont(seFont);
        phoneNamePrefix.setAlignment(SWT.RIGHT);
        phoneNamePrefix.setBackground(white);
        GridData phoneNamePrefixData = new GridData();
        phoneNamePrefixData.horizontalAlignment = SWT.FILL;
        phoneNamePrefix.setLayoutData(phoneNamePrefixData);

        phoneNameLabel = new Label(statusGroup, SWT.NONE);
        // Placeholder until the proxy reports a phone; a non-scanning DISCONNECTED status clears
        // it to empty.
        phoneNameLabel.setText("?");
        phoneNameLabel.setToolTipText("?");
        phoneNameLabel.setFont(seFont);
        phoneNameLabel.setBackground(white);
        GridData phoneNameLabelData = new GridData();
        phoneNameLabelData.horizontalAlignment = SWT.FILL;
        phoneNameLabel.setLayoutData(phoneNameLabelData);


        Label interfaceNamePrefix = new Label(statusGroup, SWT.NONE);
        interfaceNamePrefix.setText(strings.getString("proxy.statuspane.interface") + ":");
        interfaceNamePrefix.setFont(seFont);
        interfaceNamePrefix.setAlignment(SWT.RIGHT);
        interfaceNamePrefix.setBackground(white);
        GridData interfaceNamePrefixData = new GridData();
        interfaceNamePrefixData.horizontalAlignment = SWT.FILL;
        interfaceNamePrefixData.verticalAlignment = SWT.FILL;
        interfaceNamePrefix.setLayoutData(interfaceNamePrefixData);

        interfaceLabel = new Label(statusGroup, SWT.WRAP);
        interfaceLabel.setText("?");
        interfaceLabel.setFont(seFont);
        interfaceLabel.setBackground(white);
        GridData interfaceLabelData = new GridData();
        interfaceLabelData.horizontalAlignment = SWT.FILL;
        // Caps the width hint of the interface column at 100 pixels, so a long port name wraps
        // instead of widening the window.
        interfaceLabelData.widthHint = WINDOW_WIDTH/3;
        interfaceLabelData.verticalAlignment = SWT.FILL;
        interfaceLabel.setLayoutData(interfaceLabelData);


        Label bytesSentPrefix = new Label(statusGroup, SWT.NONE);
        bytesSentPrefix.setText(strings.getString("proxy.statuspane.bytessent") + ":");
        bytesSentPrefix.setFont(seFont);
        bytesSentPrefix.setAlignment(SWT.RIGHT);
        bytesSentPrefix.setBackground(white);
        GridData bytesSPrefixData = new GridData();
        bytesSPrefixData.horizontalAlignment = SWT.FILL;
        bytesSentPrefix.setLayoutData(bytesSPrefixData);

        bytesSentLabel = new Label(statusGroup, SWT.NONE);
        // The byte counters start at 0 and are changed only through setBytesSent and
        // setBytesReceived.
        bytesSentLabel.setText("0");
        bytesSentLabel.setFont(seFont);
        bytesSentLabel.setBackground(white);
        GridData bytesSLabelData = new GridData();
        bytesSLabelData.horizontalAlignment = SWT.FILL;
        bytesSentLabel.setLayoutData(bytesSLabelData);


        Label bytesReceivedPrefix = new Label(statusGroup, SWT.NONE);
        bytesReceivedPrefix.setText(strings.getString("proxy.statuspane.bytesreceived") + ":");
        bytesReceivedPrefix.setFont(seFont);
        bytesReceivedPrefix.setAlignment(SWT.RIGHT);
        bytesReceivedPrefix.setBackground(white);
        GridData bytesRPrefixData = new GridData();
        bytesRPrefixData.horizontalAlignment = SWT.FILL;
        bytesReceivedPrefix.setLayoutData(bytesRPrefixData);

        bytesReceivedLabel = new Label(statusGroup, SWT.NONE);
        bytesReceivedLabel.setText("0");
        bytesReceivedLabel.setFont(seFont);
        bytesReceivedLabel.setBackground(white);
        GridData bytesRLabelData = new GridData();
        bytesRLabelData.horizontalAlignment = SWT.FILL;
        bytesReceivedLabel.setLayoutData(bytesRLabelData);


        // Re-pack the shell.
        shell.pack();

        // The last thing to do is to actually show the shell.
        shell.open();

        try {
            // Places the window at roughly 30 percent of the primary monitor in each direction,
            // replacing the stored location set earlier. On a 1920 by 1080 monitor, 1920 / 3.33 =
            // 576.6 and 1080 / 3.33 = 324.3, truncated to (576, 324).
            shell.setLocation(new Point(
                    (int) (display.getPrimaryMonitor().getBounds().width / 3.33),
                    (int) (display.getPrimaryMonitor().getBounds().height / 3.33)));
        } catch (Exception ex) {
            // ignored, the window keeps its current location
        }
        
        // Defaults to starting hidden in the tray; Boolean.valueOf treats any value other than
        // "true" (ignoring case) as false, which keeps the window visible.
        boolean toStartMinimized = Boolean.valueOf(Util.getConfigSetting("connection.proxy.startminimized", "true"));
        if (toStartMinimized) {
            shellMinimize();
        }

        // and then go busy-wait until the shell disappears.
        while (!shell.isDisposed()) {
            // Standard SWT loop: dispatch a pending event, and sleep until the next one when there
            // is none.
            if (!display.readAndDispatch()) {
                display.sleep();
            }

            // Polled once per pass, so an abnormal end of the proxy thread is noticed the next
            // time the display wakes; exitAction then terminates the process.
            if (SerialProxy.isAbnormalThreadTermination()) {
                exitAction();
            }
        }

        // Frees the Display once the shell is gone and the loop has ended.
        display.dispose();
    }

    /**
     * Lights arrowCTPLabel through computerToPhoneModifier and switches the tray to
     * TRAY_STYLE_CTP, both for the lit period of their indicators.
     */
    public void eventSending() {
        computerToPhoneModifier.enable(display);
        trayIconModifier.enable(display, tray.TRAY_STYLE_CTP);
    }

    /** State variables */
    boolean connected = false;

    /** Connect, Disconnect, Settings, Log, Exit... */
    MenuItem connectMenuItem, disconnectMenuItem, settingsMenuItem, logMenuItem, exitMenuItem;

    /** Graphics stuff. */
    Composite graphicsComp;

    /** Our menu for the toolbar. */
    Menu helpMenu;

    /** Our assorted images. */
    Image iconDisconnect, iconConnect, iconSettings, iconLog, iconExit, iconLogo, iconHelp, 
               iconArrowDisabled, iconArrowEnabled, iconArrowActive,
               iconProxyApp16, iconProxyApp32,
               iconTrayConnected, iconTrayCTP, iconTrayPTC, iconTrayActive;
    ResourceBundle imageNames = null;

    /** Log stuff */
    Logger logger;
    /**
     * Null until the log view is first opened; logAction reuses it afterwards, and exitAction
     * closes it.
     */
    LogViewerSWT logViewer;

    /**
     * True while shellMinimize has hidden the shell; the tray listeners, settingsAction and
     * exitAction read it.
     */
    boolean minimized = false;
    /** Program status flag, set and read by the proxy. */
    private boolean programStatus = false;
    /** Information Labels... */
    // the SE logo as a Label
    Phone phone = null;
    URL defaultPhoneIconURL;
    Image phoneImage;
    Label phoneLabel;

    Label arrowCTPLabel, arrowPTCLabel,
            statusLabel,
            phoneNameLabel,
            interfaceLabel,
            bytesReceivedLabel, bytesSentLabel;

    /**
     * SWT specific.
     *
     * Color indicator for sending events
     */
    private SWTTemporaryIndicator computerToPhoneModifier;

    /**
     * Same as eventSending, but for arrowPTCLabel and TRAY_STYLE_PTC.
     */
    public void eventReceiving() {
        phoneToComputerModifier.enable(display);
        trayIconModifier.enable(display, tray.TRAY_STYLE_PTC);
    }
    /**
     * SWT specific.
     * 
     * Color indicator for receiving events
     */
    private SWTTemporaryIndicator phoneToComputerModifier;
    /**
     * SWT Specific
     * 
     * Color indicator for tray icon
     */
    private SWTTemporaryIndicator trayIconModifier;
    /**
     * SWT specific.
     * 
     *  The proxy updates the received bytes counter fairly often so it's being updated if a new update call arrives earlier than the delay.
     */
    private SWTImmediateIndicator bytesReceivedIndicator;
    private SWTImmediateIndicator bytesSentIndicator;

    /**
     * Static, so the lock socket stays referenced and its port stays bound for the whole process.
     */
    private static ServerSocket serverSocket;

    /** Interface strings. */
    ResourceBundle strings = null;

    /** Our toolbar */
    ToolBar toolbar = null;
    ToolItem uniButton, toolButtonHelp;

    /** Our tray-resident menu. */
    TrayGUI tray = null;

    /** Popup menu of the tray icon. */
    Menu trayMenu = null;

    private Color white;
    private Color highlight;
    private Color defaultTextColor;
    private ToolItem toolButtonSettings;

    /**
     * Opens an application-modal shell titled with the dialog text and runs a nested event loop,
     * so open blocks until the user closes that shell and then returns result.
     */
    public class ErrorDialog extends Dialog {
        Object result;

        public ErrorDialog(Shell parent) {
            this(parent, SWT.NONE);
        }

        public ErrorDialog(Shell parent, int style) {
            super(parent, style);
        }

        public Object open() {
            Shell parent = getParent();
            Shell shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
            shell.setText(getText());
            shell.open();
            Display display = parent.getDisplay();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            return result;
        }
    }

    /** The tray menu. */
    public class TrayGUI {
        // this is the main bit
        TrayItem trayItem;
        /**
         * Style codes accepted by setIcon and passed as the tray indicator parameter; setIcon
         * leaves the image unchanged for any other code.
         */
        final int TRAY_STYLE_PTC = 4, TRAY_STYLE_CTP = 3, TRAY_STYLE_ACTIVE = 2,
                TRAY_STYLE_CONNECTED = 1, TRAY_STYLE_DEFAULT = 0;

        public TrayGUI() {
            // Must be built after the shell and the icons, because the tray menu is parented to
            // the shell and its items use the icon fields.
            Tray systemTray = display.getSystemTray();
            trayItem = new TrayItem(systemTray, SWT.NONE);
            trayItem.setToolTipText(strings.getString("proxy.window.name"));

            // Selection toggles the window between shown and hidden. Default selection only brings
            // a hidden window back.
            trayItem.addListener(SWT.Selection, new ToggleMinimizedListener());
            // Selection toggles the window, while default selection only restores it and never
            // hides it.
            trayItem.addListener(SWT.DefaultSelection, new Listener() {
                public void handleEvent(Event event) {
                    if (minimized) {
                        toggleMinimizedAction();
                    }
                }
            });

            // Now for our menus.
            trayMenu = new Menu(shell, SWT.POP_UP);

            // These items are stored in GUI fields so that setConnected can enable and disable
            // them; it checks isDisposed before touching any of them.
            disconnectMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            disconnectMenuItem.setText(strings.getString("proxy.filemenu.disconnect.name"));
            disconnectMenuItem.setImage(iconDisconnect);
            disconnectMenuItem.addListener(SWT.Selection, new DisconnectListener());

            connectMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            connectMenuItem.setText(strings.getString("proxy.filemenu.connect.name"));
            connectMenuItem.setImage(iconConnect);
            connectMenuItem.addListener(SWT.Selection, new ConnectListener());

            settingsMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            settingsMenuItem.setText(strings.getString("proxy.filemenu.settings.name"));
            settingsMenuItem.setImage(iconSettings);
            settingsMenuItem.addListener(SWT.Selection, new SettingsListener());

            // Loads a separate log image for the tray menu and closes the stream once the Image
            // has been read.
            InputStream logIconStream = SerialProxyUtils.imageInputStream("log.icon");
            Image iconLog = new Image(display, logIconStream);
            Util.closeQuietly(logIconStream);
            logMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            logMenuItem.setText(strings.getString("proxy.viewmenu.log.name"));
            logMenuItem.setImage(iconLog);
            logMenuItem.addListener(SWT.Selection, new LogListener());

            // Now for EXIT.
            exitMenuItem = new MenuItem(trayMenu, SWT.PUSH);
            exitMenuItem.setText(strings.getString("proxy.filemenu.exit.name"));
            exitMenuItem.setImage(iconExit);
            exitMenuItem.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    exitAction();
                }
            });

            // MenuDetect is the platform's context-menu gesture on the tray item; it only makes
            // the popup visible and leaves its placement to SWT.
            trayItem.addListener(SWT.MenuDetect, new Listener() {
                public void handleEvent(Event event) {
                    trayMenu.setVisible(true);
                }
            });

            // The starting image depends on the connected flag: the connected tray image, or the
            // 16-pixel application icon.
            setIcon(TRAY_STYLE_DEFAULT);
        }

        /** Set the text on our tray */
        public void setText(String statusString) {
            // The tooltip serves as the tray's status line; setConnected and updateConnectedLabel
            // push their status text here.
            trayItem.setToolTipText(statusString);
        }

        void setIcon(int style) {
            switch (style) {
                case TRAY_STYLE_ACTIVE:
                    trayItem.setImage(iconTrayActive);
                    break;
                case TRAY_STYLE_CONNECTED:
                    trayItem.setImage(iconTrayConnected);
                    break;
                case TRAY_STYLE_CTP:
                    trayItem.setImage(iconTrayCTP);
                    break;
                case TRAY_STYLE_PTC:
                    trayItem.setImage(iconTrayPTC);
                    break;
                case TRAY_STYLE_DEFAULT:
                    // default view = our icon only
                    if (connected) {
                        trayItem.setImage(iconTrayConnected);
                    } else {
                        trayItem.setImage(iconProxyApp16);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Controls us when/if we terminate... */
    private class SListener implements ShellListener {
        /**
         * Activation changes need no action.
         */
        public void shellActivated(ShellEvent e) {
        };

        /**
         * Closing leads to exitAction, which disposes everything and exits the JVM, so the close
         * never finishes as a plain dispose.
         */
        public void shellClosed(ShellEvent e) {
            // invoking this will dispose()
            exitAction();
        }

        public void shellDeactivated(ShellEvent e) {
        };

        /**
         * Deiconify restores through shellRestore, which also sets the minimized flag back to
         * false.
         */
        public void shellDeiconified(ShellEvent e) {
            shellRestore();
        };

        /**
         * Iconify hides the shell into the tray instead of leaving it iconified.
         */
        public void shellIconified(ShellEvent e) {
            shellMinimize();
        };
    }

    /** Connect menu item */
    private class ConnectListener implements Listener {
        public void handleEvent(Event e) {
            connectAction();
        }
    }

    /**
     * Does nothing until the proxy thread has created serialProxy; the two true flags are passed
     * through unchanged.
     */
    private void connectAction() {
        if (serialProxy != null) {
            serialProxy.connect(true, true);
        }
    }

    /** Stop the proxy, sever any connections. */
    private class DisconnectListener implements Listener {
        public void handleEvent(Event e) {
            disconnectAction();
        }
    }

    /**
     * Does nothing until serialProxy exists; the false flag is passed through unchanged.
     */
    private void disconnectAction() {
        if (serialProxy != null) {
            serialProxy.disconnect(false);
        }
    }

    private class UniListener implements Listener {
        public void handleEvent(Event e) {
            // Only the two stable states act. In CONNECTING or DISCONNECTING, redrawuniButton has
            // already disabled the button, and a click falls through this switch anyway.
            switch (state) {
                case CONNECTED:
                    disconnectAction();
                    break;
                case DISCONNECTED:
                    connectAction();
                    break;
            }
        }
    }

    private class SettingsListener implements Listener {
        public void handleEvent(Event e) {
            settingsAction();
        }
    }

    /**
     * The dialog receives the window bounds only while the shell is shown; when the shell is
     * hidden in the tray it gets none.
     */
    private void settingsAction() {
        SettingsDialog settingsDialog = new SettingsDialog(shell);
        if (!minimized) {
            settingsDialog.setParentBounds(shell.getBounds());
        }
        settingsDialog.open();
    }

    private class LogListener implements Listener {
        public void handleEvent(Event e) {
            logAction();
        }
    }

    /**
     * A second call reuses the existing viewer through restart. On any failure the field goes back
     * to null so that the next call builds a new viewer; failures other than a missing file also
     * show a warning box.
     */
    void logAction() {
        if (logViewer != null) {
            logger.log("log restart", 0);
            logViewer.restart();
        } else {
            try {
                assistant.log("logviewer open", 0);
                logViewer = new LogViewerSWT(shell);
                logViewer.open(serialProxy.getLogger());
            } catch (FileNotFoundException ex) {
                logViewer = null;
                ex.printStackTrace();
            } catch (Exception ex) {
                logViewer = null;
                System.err.println("error opening logviewer");
                System.err.println(ex.toString());
                ex.printStackTrace();
                // showMessage looks the message up by its key
                showMessage("logviewer.error.name", "WARNING");
            }
        }
    }

    /** Help */
    private class HelpListener implements Listener {
        public void handleEvent(Event e) {
            helpAction();
        }
    }

    private void helpAction() {
        Util.showHelp();
    }

    /** About our product. */
    private class AboutListener implements Listener {
        public void handleEvent(Event e) {
            aboutAction();
        }
    }

    /**
     * The about dialog is always given the shell bounds, even when the shell is hidden.
     */
    private void aboutAction() {
        AboutDialogSWT aboutDialog = new AboutDialogSWT(shell);
        aboutDialog.setParentBounds(shell.getBounds());
        aboutDialog.open();
    }

    /** toolButtonHelp event. */
    private class ToolButtonListener implements Listener {
        public void handleEvent(Event e) {
            // set our help menu location and visibility.
            Rectangle rect = toolButtonHelp.getBounds();
            // Menu.setLocation takes display coordinates, so the button's lower-left corner is
            // converted from toolbar coordinates: a button at x 60, y 2 with height 22 gives (60,
            // 24) before toDisplay adds the toolbar's screen offset.
            Point pt = new Point(rect.x, rect.y + rect.height);
            pt = toolbar.toDisplay(pt);

            helpMenu.setLocation(pt.x, pt.y);
            helpMenu.setVisible(true);
        }
    }

    /** Tray icon minimize/restore. */
    private class ToggleMinimizedListener implements Listener {
        public void handleEvent(Event event) {
            toggleMinimizedAction();
        }
    }

    /**
     * Restoring also clears the iconified state, because the platform may have iconified the
     * window as well as hidden it.
     */
    private void toggleMinimizedAction() {
        if (minimized) {
            shellRestore();
            shell.setMinimized(false);
        } else {
            shellMinimize();
        }
    }

    // Mutator methods.
    public void setProgramStatus(boolean b) {
        // Flag set and read by the proxy through this pair of methods.
        programStatus = b;
    }

    public boolean programStatus() {
        return programStatus;
    }


    public Display getDisplay() {
        return display;
    }

    public Shell getShell() {
        return shell;
    }

    /**
     * A second event loop like the one in setupUserInterface, but without the abnormal-termination
     * check; synchronized, so only one thread at a time can be inside it on this object.
     */
    public synchronized void run() {
        logger.log("=== run gui", 0);
        if (display == null) {
            logger.log("null display!", 0);
        }
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }


    public void setDefaultPhoneImage() {
        phoneLabel.setImage(iconLogo);
    }

    /**
     * Each Image is decoded from the stream that SerialProxyUtils opens for its key; these images
     * are kept for the rest of the program.
     */
    private void createIcons() {
        iconDisconnect = new Image(display, SerialProxyUtils.imageInputStream("disconnect.icon"));
        iconConnect = new Image(display, SerialProxyUtils.imageInputStream("connect.icon"));
        iconSettings = new Image(display, SerialProxyUtils.imageInputStream("settings.icon"));
        iconExit = new Image(display, SerialProxyUtils.imageInputStream("exit.icon"));
        iconLog = new Image(display, SerialProxyUtils.imageInputStream("log.icon"));
        iconHelp = new Image(display, SerialProxyUtils.imageInputStream("help.icon"));
        iconLogo = new Image(display, SerialProxyUtils.imageInputStream("logo.semc.a"));

        iconArrowDisabled = new Image(display, SerialProxyUtils.imageInputStream("arrowimage.disconnected"));
        iconArrowEnabled = new Image(display, SerialProxyUtils.imageInputStream("arrowimage.connected"));
        iconArrowActive = new Image(display, SerialProxyUtils.imageInputStream("arrowimage.active"));

        iconProxyApp16 = new Image(display, SerialProxyUtils.imageInputStream("icon.conenctionproxy.16"));
        iconProxyApp32 = new Image(display, SerialProxyUtils.imageInputStream("icon.conenctionproxy.32"));

        iconTrayConnected = new Image(display, SerialProxyUtils.imageInputStream("proxy.tray.connected"));
        iconTrayCTP = new Image(display, SerialProxyUtils.imageInputStream("proxy.tray.ctp"));
        iconTrayPTC = new Image(display, SerialProxyUtils.imageInputStream("proxy.tray.ptc"));
        iconTrayActive = new Image(display, SerialProxyUtils.imageInputStream("proxy.tray.active"));
    }

    /**
     * Order matters: the log viewer and the tray go first, then the proxy is shut down, and the
     * window location and hidden flag are saved while the shell is still undisposed, because
     * getLocation needs a live shell. A failure while saving is printed and does not stop the
     * exit.
     */
    void exitAction() {
        assistant.log("Exiting Connection Proxy(GUI)...", 1);

        if (logViewer != null) {
            logViewer.exitAction();
        }
        assistant.log("Exiting Connection Proxy(GUI)... Making tray invisible", 1);

        // Hides the tray icon before the process ends.
        tray.trayItem.setVisible(false);

        assistant.log("Exiting Connection Proxy(GUI)... Shutting down communication.", 1);
        if (serialProxy != null) {
            serialProxy.shutdown();
        }

        try {
            SerialProxyUtils.setPointSetting("setting.connectionproxy.location", shell.getLocation());
            Util.setSetting("setting.connectionproxy.minimized", String.valueOf(minimized));
        } catch (Exception ex) {
            System.err.println("Error saving settings!");
            ex.printStackTrace();
        }
        assistant.log("Exiting Connection Proxy(GUI)... Disposing...", 1);
        shell.dispose();
        display.dispose();
        System.exit(0);
    }

    /**
     * Any state other than CONNECTED and DISCONNECTED only disables the button and leaves its last
     * text and image. pack(true) then resizes the toolbar for the new label width.
     */
    private void redrawuniButton() {
        switch (state) {
            case CONNECTED:
                uniButton.setText(strings.getString("proxy.buttons.disconnect.name"));
                uniButton.setToolTipText(strings.getString("proxy.buttons.disconnect.tooltip"));
                uniButton.setImage(iconDisconnect);
                uniButton.setEnabled(true);
                break;

            case DISCONNECTED:
                uniButton.setText(strings.getString("proxy.buttons.connect.name"));
                uniButton.setToolTipText(strings.getString("proxy.buttons.connect.tooltip"));
                uniButton.setImage(iconConnect);
                uniButton.setEnabled(true);
                break;
            default:
                uniButton.setEnabled(false);
        }
        toolbar.pack(true);
    }

    /**
     * Arrow labels can be one of the following:
     * <ul>
     * <li>ARROW_ICON_DISABLED</li>
     * <li>ARROW_ICON_ENABLED</li>
     * <li>ARROW_ICON_ACTIVE</li>
     * </ul>
     *
     * Any other value is ignored.
     */
    void setArrowLabelIcon(Label label, int state) {
        switch (state) {
            case ARROW_ICON_DISABLED:
                label.setImage(iconArrowDisabled);
                break;
            case ARROW_ICON_ENABLED:
                label.setImage(iconArrowEnabled);
                break;
            case ARROW_ICON_ACTIVE:
                label.setImage(iconArrowActive);
                break;
        }
    }


    /**
     * Picks the device image under the SDK home. When a platform is specified and differs from the
     * name, the platform names the file: setPhoneName passes "X1(P2)" with platform "P2", which
     * gives devices/SonyEricsson_P2/P2.png. Otherwise the name is used as it is.
     */
    private void setPhone(String phoneName, String javaPlatform, boolean platformIsSpecified) {
        assistant.log("GUI setting device info... phoneName=" + phoneName +
                " javaPlatform=" + javaPlatform +
                " platformIsSpecified=" + platformIsSpecified, 0);
        String pname;
        if (platformIsSpecified && !phoneName.equals(javaPlatform)) {
            pname = Util.getSdkHome() + "/devices/" + "SonyEricsson_" + javaPlatform + "/"
                    + javaPlatform + ".png";
        } else {
            pname = Util.getSdkHome() + "/devices/" + "SonyEricsson_" + phoneName + "/"
                    + phoneName + ".png";
        }
        // The previous picture is disposed only after the new one is on the label, so the label
        // never shows a disposed Image. If loading fails, the method returns early and the old
        // picture stays in place.
        Image oldImage = phoneImage;
        try {
            phoneImage = new Image(display, pname);
        } catch (Exception ex) { // just leave the old image
        	assistant.log("GUI setting device info...Image not loaded: " + pname, 3);
            return;
        }

        phoneLabel.setImage(phoneImage);
        // The logo lives in iconLogo, not in phoneImage, so it is never disposed here.
        if (oldImage != null && !oldImage.isDisposed()) {
            oldImage.dispose();
        }
    }

    /** Minimize the window. */
    void shellMinimize() {
        // Hides the shell instead of iconifying it, so the window leaves the taskbar and comes
        // back only through the tray or a deiconify event.
        minimized = true;
        shell.setVisible(false);
    }

    /** Restore the window from its minimized state. */
    void shellRestore() {
        minimized = false;
        shell.setVisible(true);
        shell.setActive();
        shell.setFocus();
    }

    /*************************************************************************
     * 'SET' FUNCTIONS FOLLOW. All are called from SerialProxy.(java)
     *************************************************************************/

    private void updateConnectedLabel() {
    	assistant.log("GUI updating connected label...", 0);
        String interfaceName = "";
        String statusTextLong;
        // An empty phoneName gives the fallback text and leaves the interface empty. Otherwise the
        // port name sets the separator: "<connectedto> X1 <at> COM3" stays on one line, while a
        // port name longer than 30 characters starts on a new line.
        if (!"".equals(phoneName)) {
            statusTextLong = strings.getString("proxy.statuspane.connectedto")  + " " + phoneName;

            interfaceName = serialProxy.getCommPort();
            if (interfaceName.length() > 30) {
                statusTextLong += "\n";
            } else {
                statusTextLong += " ";
            }
            statusTextLong += strings.getString("proxy.statuspane.at");

            statusTextLong += " " + interfaceName;
        } else {
            statusTextLong = "Unable to connect. Please restart the device.";
        }

        statusLabel.setToolTipText(statusTextLong);
        // The short label always shows the connected string; the full text goes only into the
        // tooltip and the tray.
        statusLabel.setText(strings.getString("proxy.statuspane.connected"));
        phoneNameLabel.setText(phoneName);
        phoneNameLabel.setToolTipText(phoneName);

        interfaceLabel.setText(interfaceName);
        interfaceLabel.setToolTipText(interfaceName);

        tray.setText(statusTextLong);
    }

    /**
     * This method should only be called for graphical interface implementations
     * This method might return NULL for non-GUI interfaces
     * @return <code>JFrame</code> to where program messages are printed,
     * or NULL if this is a non-GUI interface
     */
    protected JFrame getMainWindow() {
        return null;
    }

    /**
     * The count is boxed and handed to bytesReceivedIndicator, whose callback writes it to
     * bytesReceivedLabel.
     */
    protected void setBytesReceived(int b) {
        bytesReceivedIndicator.change(display, b);
    }

    protected void setBytesSent(int b) {
        bytesSentIndicator.change(display, b);
    }

    /**
     * Convenience form with retries 0, which gives the plain connecting text.
     */
    protected void setConnected(SerialProxy.ConnectionStatus cState, boolean isScanning) {
        this.setConnected(cState, isScanning, 0);
    }

    protected void setConnected(SerialProxy.ConnectionStatus cState, boolean isScanning, int retries) {
        // state is stored before the disposed check, so it stays current even after the window is
        // gone, and redrawuniButton and UniListener read it.
        this.state = cState;
        if (shell.isDisposed()) {
            return;
        }
        assistant.log("GUI setting connection status... State="+cState+" isScanning="+isScanning, 0);
        

        // Settings is disabled for every state and re-enabled only in the non-scanning
        // DISCONNECTED branch.
        settingsMenuItem.setEnabled(false);
        toolButtonSettings.setEnabled(false);
        
        // Scanning paints the status text dark red and replaces the state's text, and it leaves
        // the arrows unchanged; the state is still stored and drives redrawuniButton.
        statusLabel.setForeground(isScanning ? highlight : defaultTextColor);
        if (isScanning) {
            if (!connectMenuItem.isDisposed())
                connectMenuItem.setEnabled(false);
            if (!disconnectMenuItem.isDisposed())
                disconnectMenuItem.setEnabled(false);
            statusLabel.setText(strings.getString("proxy.statuspane.scanning"));
            statusLabel.setToolTipText(strings.getString("proxy.statuspane.scanning"));
        } else {
            switch (state) {
                case CONNECTED:
                    if (!connectMenuItem.isDisposed())
                        connectMenuItem.setEnabled(false);
                    if (!disconnectMenuItem.isDisposed())
                        disconnectMenuItem.setEnabled(true);

                    setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_ENABLED);
                    setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_ENABLED);

                    updateConnectedLabel();

                    // The tray shows the connected icon; the traffic indicators flip it briefly
                    // later, and their turn-off returns it to this same icon.
                    tray.setIcon(tray.TRAY_STYLE_CONNECTED);
                    break;

                case DISCONNECTED:
                    settingsMenuItem.setEnabled(true);
                    toolButtonSettings.setEnabled(true);
                    if (!connectMenuItem.isDisposed())
                        connectMenuItem.setEnabled(true);
                    if (!disconnectMenuItem.isDisposed())
                        disconnectMenuItem.setEnabled(false);

                    setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_DISABLED);
                    setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_DISABLED);

                    try {
                        if (!statusLabel.isDisposed()) {
                            statusLabel.setText(strings.getString("proxy.statuspane.disconnected"));
                            statusLabel.setToolTipText(strings.getString("proxy.statuspane.disconnected"));
                            phoneNameLabel.setText("");
                            phoneNameLabel.setToolTipText("");
                            interfaceLabel.setText("");
                            interfaceLabel.setToolTipText("");
                        }
                        tray.setText(strings.getString("proxy.statuspane.disconnected"));  
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // The logo goes back on the label; the last device picture stays in phoneImage
                    // until setPhone replaces and disposes it.
                    setDefaultPhoneImage();

                    tray.setIcon(tray.TRAY_STYLE_DEFAULT);
                    break;

                case CONNECTING:
                    if (!connectMenuItem.isDisposed())
                        connectMenuItem.setEnabled(false);
                    if (!disconnectMenuItem.isDisposed())
                        disconnectMenuItem.setEnabled(false);

                    setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_DISABLED);
                    setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_DISABLED);

                    String statusText;
                    
                    // The dots cycle with retries % 4: retries 1, 2 and 3 give one to three dots,
                    // retries 4 gives none, and retries 5 gives one again.
                    if (retries > 0) {
                        StringBuilder temp = new StringBuilder();
                        temp.append(strings.getString("proxy.statuspane.connecting.no.dots"));
                        int nbrOfDots = retries % 4;
                        while (nbrOfDots > 0) {
                            temp.append('.');
                            nbrOfDots--;
                        }
                        statusText = temp.toString();
                    } else {
                        statusText = strings.getString("proxy.statuspane.connecting");
                    }
                    statusLabel.setText(statusText);
                    tray.setText(statusText);

                    // The tooltip uses the current phoneName, which is still "?" or a previous
                    // name if setPhoneName has not run yet.
                    statusText = strings.getString("proxy.statuspane.connectingto");
                    statusText += " " + phoneName;

                    statusLabel.setToolTipText(statusText);
                    phoneNameLabel.setText(phoneName);
                    phoneNameLabel.setToolTipText(phoneName);
                    
                    // The interface label is filled from serialProxy, so this branch relies on the
                    // proxy having already been created.
                    assistant.log("GUI setting connection status...Changing the interface label...interface="+serialProxy.getCommPort(), 0);
                    interfaceLabel.setText(serialProxy.getCommPort());
                    interfaceLabel.setToolTipText(serialProxy.getCommPort());
                    break;

                case DISCONNECTING:
                    if (!connectMenuItem.isDisposed())
                        connectMenuItem.setEnabled(false);
                    if (!disconnectMenuItem.isDisposed())
                        disconnectMenuItem.setEnabled(false);

                    // no activity, so dim the arrows
                    setArrowLabelIcon(arrowPTCLabel, ARROW_ICON_DISABLED);
                    setArrowLabelIcon(arrowCTPLabel, ARROW_ICON_DISABLED);

                    statusLabel.setText(strings.getString("proxy.statuspane.disconnecting"));
                    statusLabel.setToolTipText(strings.getString("proxy.statuspane.disconnecting"));
                    tray.setText(strings.getString("proxy.statuspane.disconnecting"));
                    break;
                    
                // Any other status is logged and thrown, so redrawuniButton is skipped for it.
                default:
                    logger.log("Unknown connection state: "+state.toString(), 1);
                    throw new IllegalArgumentException("Unknown connection state: "+state.toString());
            }
        }
        redrawuniButton();
    }

    protected void setPhoneName(String phone, String javaPlatform, boolean platformIsSpecified) {
        assistant.log("GUI setting device name...", 0);
        
        // Phone "X1" with platform "P2" specified gives "X1(P2)"; if the platform equals the phone
        // or is not specified, the name stays "X1".
        if (platformIsSpecified && !phone.equals(javaPlatform)) {
            phoneName = phone + "("+javaPlatform+")";
        } else {
            phoneName = phone;
        }
        // The labels are refreshed before setPhone, so the new name shows even when no device
        // image loads.
        updateConnectedLabel();
        setPhone(phoneName, javaPlatform, platformIsSpecified);
    }

    protected void setDeviceName(String deviceName) {
        assistant.log("GUI setting device name ...deviceName="+deviceName, 0);
        
        // Updates only phoneName and the text and tooltip of the image label; the status labels
        // keep the old name until updateConnectedLabel or setConnected runs again.
        phoneName = deviceName;
        
        phoneLabel.setText(deviceName);
        phoneLabel.setToolTipText(deviceName);
    }

    protected void setInterfaceName(String interfaceName) {
        assistant.log("GUI setting interface name...interfaceName="+interfaceName, 0);
        
        interfaceLabel.setText(interfaceName);
        interfaceLabel.setToolTipText(interfaceName);
    }

    protected void showMessage(String messageName, String messageType) {
        showMessage(messageName, null, messageType);
    }
    

    protected void showMessage(String messageName, String additionalInfo, String messageType) {
        // SWT failures are logged and printed, and any other Throwable is logged when a logger
        // exists, so a failed message box ends inside this method.
        try {
            if (logger != null) {
                logger.log("showMessage: " +
                        "messageName=" + messageName +
                        " additionalInfo="+additionalInfo +
                        " messageType="+messageType,
                        0);
            }

            // additionalInfo is appended directly, with no separator between the message and the
            // extra text.
            String message = strings.getString(messageName);
            if (message == null) {
                message = strings.getString("proxy.error.message.default");
            } else if (additionalInfo != null){
                message += additionalInfo;
            }

            // Just use a regular SWT MessageBox.
            MessageBox messageBox;

            // A null type and any unrecognised type both fall back to a warning box; each type
            // gets a single OK button with its own icon and title string.
            if (messageType == null) {
                messageBox = new MessageBox(shell, SWT.OK| SWT.ICON_WARNING);
                messageBox.setText(strings.getString("proxy.message.warning"));
            } else if (messageType.equals("WARNING")) {
                messageBox = new MessageBox(shell, SWT.OK| SWT.ICON_WARNING);
                messageBox.setText(strings.getString("proxy.message.warning"));
            } else if (messageType.equals("INFORMATION")) {
                messageBox = new MessageBox(shell, SWT.OK| SWT.ICON_INFORMATION);
                messageBox.setText(strings.getString("proxy.message.information"));
            } else if (messageType.equals("ERROR")) {
                messageBox = new MessageBox(shell, SWT.OK| SWT.ICON_ERROR);
                messageBox.setText(strings.getString("proxy.message.error"));
            } else if (messageType.equals("QUESTION")) {
                messageBox = new MessageBox(shell, SWT.OK
                        | SWT.ICON_QUESTION);
                messageBox.setText(strings.getString("proxy.message.question"));
            } else if (messageType.equals("WORKING")) {
                messageBox = new MessageBox(shell, SWT.OK
                        | SWT.ICON_WORKING);
                messageBox.setText(strings.getString("proxy.message.working"));
            } else {
                messageBox = new MessageBox(shell, SWT.OK| SWT.ICON_WARNING);
                messageBox.setText(strings.getString("proxy.message.warning"));
            }

            messageBox.setMessage(message);
            messageBox.open();
        } catch (SWTException swte) {
            logger.log("showMessage: " +
                    "messageName=" + messageName +
                    " additionalInfo="+ additionalInfo +
                    " messageType="+messageType+" Failed to show message. SWTException="+swte,
                    0);
            swte.printStackTrace();
        } catch (Throwable t) {
            if (logger != null) {
                logger.log("showMessage: " +
                        "messageName=" + messageName +
                        " additionalInfo="+additionalInfo +
                        " messageType="+messageType+" Failed to show message. Throwable="+t,
                        0);
            }
        }
    }
}
