/*
 * Shows an SWT dialog for choosing a serial port and a baud rate and stores the choice as
 * application settings. open() loads resources, preferences and properties, builds the shell and
 * both read-only combos, then fills them. The port list comes from the javax.comm port enumeration
 * after the driver is reloaded through reflection; the baud list comes from a comma-separated
 * property. listPorts and parseBaudRates also set portIndex and baudIndex, which are then used to
 * choose the selected entries. Save writes both selections through AppUtils.setSetting and
 * disposes the shell, Cancel only disposes it, and main runs an event loop until the shell is
 * gone.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.common.Logger;

public class SettingsDialog extends Dialog {
    /**
     * Filled by open(); parseBaudRates reads "baud.selections" from it, so it must be set before
     * that method runs or the lookup fails on null.
     */
    Properties properties = null;


    private String baudRate;
    private String comPort;
    /**
     * Set as a side effect of listPorts and parseBaudRates; when no entry matches the wanted value
     * the field keeps its earlier value, 0 at first, so the first item is selected.
     */
    private int portIndex = 0;
    private int baudIndex = 0;
    /**
     * Only the size passed to setBounds before shell.pack() replaces it with the layout's
     * preferred size.
     */
    private int width = 300;
    private int height = 200;
    Display display;

    Shell parentShell;


    Rectangle initialBounds = null;
    Shell shell;

    /** Combo Box listing the baud rates available. */
    Combo baudCombo;
    /** Combo Box listing the available com ports. */
    Combo portCombo;
    ResourceBundle resources;

    /**
     * Dialog position, overwritten in open() from initialBounds or the display size.
     */
    int x = 300;
    int y = 300;

    /**
     * Opens the dialog standalone.
     */
    public static void main(String args[]) {

        final Display display = new Display();
        Shell shell = new Shell(display);
        SettingsDialog dialog = new SettingsDialog(shell);
        dialog.open();
        // The loop ends once the dialog shell is disposed by Save, Cancel, closing the window, or
        // a failed combo fill inside open().
        while (!dialog.shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
    public SettingsDialog(Shell parent) {
        // Style 0 requests no extra SWT style bits.
        this(parent, 0);
    }

    public SettingsDialog(Shell parent, int style) {
        super(parent, style);

    }

    protected final void disposeShell() {
        shell.dispose();
    }

    /**
     * Parses the user-configurable baud selections from the properties,
     * placing them in a Vector. Also sets the index of the selected rate.
     *
     * @param selectedRate String label of the currently selected rate.
     * @return Vector of String labels of the available baud rates.
     */
    private final Vector parseBaudRates(String selectedRate) {
        Vector cbc = new Vector();

        String baudInfo = properties.getProperty("baud.selections");

        int end, start = 0;
        String currentRate;

        // Handles each entry that has a comma after it; the text after the last comma is handled
        // below. For "9600, 57600,115200" with selectedRate "57600", the loop adds "9600" and
        // "57600" and sets baudIndex to 1, then "115200" is added after the loop.
        while ((end = baudInfo.indexOf(',', start)) != -1) {
            currentRate = baudInfo.substring(start, end).trim();

            cbc.addElement(currentRate);

            // Set the index based on *desired* baud rate
            if (selectedRate != null && selectedRate.compareTo(currentRate) == 0) {
                // With duplicate entries the last match wins, because each match overwrites the
                // index.
                baudIndex = cbc.size() - 1;
            }

            start = end + 1;
        }

        // The final entry always exists, so the result has at least one element; a trailing comma
        // gives an empty last entry.
        currentRate = baudInfo.substring(start).trim();
        cbc.addElement(currentRate);

        // Set the index based on *desired* baud rate
        if (selectedRate != null && selectedRate.compareTo(currentRate) == 0) {
            baudIndex = cbc.size() - 1;
        }

        return cbc;
    }

    /**
     * Lists all available serial ports on the system, sorted, and sets the
     * index of the selected port.
     *
     * @param selectedPort The currently selected port
     * @return The list of available COM ports
     */
    private final List listPorts(String selectedPort) {
        List ccc = new ArrayList();

        Enumeration portList = loadPortIdentifiers();

        while (portList.hasMoreElements()) {
            final CommPortIdentifier cpi = (CommPortIdentifier) portList
                    .nextElement();

            // Only serial ports are listed; parallel and other port types are skipped.
            if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                ccc.add(cpi.getName());
            }
        }

        // Names that both start with "COM" are ordered by their number, so COM2 comes before
        // COM10, which plain string order would reverse. Other pairs use string order, and objects
        // that are not Strings compare equal.
        Collections.sort(ccc, new Comparator() {
            public int compare(Object o1, Object o2) {
                int cResult = 0;

                if ((o1 instanceof String) && (o2 instanceof String)) {
                    String s1 = (String) o1;
                    String s2 = (String) o2;
                    String s3 = "COM";
                    if (s1.startsWith(s3) && s2.startsWith(s3)) {
                        int p1 = 0;
                        int p2 = 0;
                        try {
                            p1 = Integer.parseInt(s1.substring(s3.length()));
                            p2 = Integer.parseInt(s2.substring(s3.length()));
                        } catch (NumberFormatException nfe) {
                            // numbers that cannot be parsed count as 0
                        }
                        cResult = p1 - p2;
                    } else {
                        cResult = s1.compareTo(s2);
                    }
                }

                return cResult;
            }
        });

        // The index is found after sorting, so it matches the order the combo will show.
        for (int i = 0; i < ccc.size(); i++) {
            String thisPort = (String) ccc.get(i);
            if ((selectedPort != null) && selectedPort.equals(thisPort)) {
                portIndex = i;
                break;
            }
        }

        return ccc;
    }
    /**
     * Class objects cached on first use by loadClass and reused on later calls.
     */
    static Class commPortIdentifierClass;
    static Class stringClass;

    // Clears the cached port list and reloads the comm driver so that the
    // current ports are enumerated.
    private final Enumeration loadPortIdentifiers() {
        try {
            // Sets the static masterIdList field of CommPortIdentifier to null and then calls its
            // loadDriver method, so getPortIdentifiers enumerates the ports again instead of
            // returning a list built earlier.
            Field f = (commPortIdentifierClass
                    != null ? commPortIdentifierClass
                            : (commPortIdentifierClass =
                            loadClass("javax.comm.CommPortIdentifier")))
                    .getDeclaredField("masterIdList");
            f.setAccessible(true);
            f.set(null, null);
            // The driver is given the path of the javax.comm.properties file inside the directory
            // named by the system property of the same name.
            String s = System.getProperty("javax.comm.properties");
            s += File.separator + "javax.comm.properties";
            Method m = (commPortIdentifierClass
                    != null ? commPortIdentifierClass
                            : (commPortIdentifierClass =
                            loadClass("javax.comm.CommPortIdentifier")))
                    .getDeclaredMethod("loadDriver",
                    new Class[] {
                        stringClass != null ? stringClass
                                : (stringClass = loadClass(
                                "java.lang.String")) });
            m.setAccessible(true);
            m.invoke(null, new Object[] { s });
        } catch (Exception e) {
            Logger.getInstance().log(
                            new StringBuffer().append("Unable to load comm driver. ").append(e).toString(),
                            0);
        }
        return CommPortIdentifier.getPortIdentifiers();
    }

    /**
     * Builds and opens the dialog.
     */
    public final void open() {
        /***
         * Get user preferences.
         */
        resources = AppUtils.getResources();
        // Preferences must be loaded before AppUtils.getSetting is read further down.
        AppUtils.loadPreferences();

        parentShell = getParent();
        display = parentShell.getDisplay();

        /** Font created for the dialog. */
        final org.eclipse.swt.graphics.Font st = new org.eclipse.swt.graphics.Font(display,
                "Courier", 10, org.eclipse.swt.SWT.NORMAL);

        // normal colors
        org.eclipse.swt.graphics.Color black = display
                .getSystemColor(org.eclipse.swt.SWT.COLOR_BLACK);
        org.eclipse.swt.graphics.Color white = display
                .getSystemColor(org.eclipse.swt.SWT.COLOR_WHITE);

        // window for this dialog
        shell = new Shell(display, org.eclipse.swt.SWT.DIALOG_TRIM
                | org.eclipse.swt.SWT.SYSTEM_MODAL);

        shell.setText(resources.getString("settings.window.name"));

// ==================================================================
// Set Dimensions
// With initial bounds the dialog is offset by 20 pixels from them,
// otherwise it is placed near the centre of the display.
// ==================================================================
        if (initialBounds != null) {
            x = initialBounds.x + 20;
            y = initialBounds.y + 20;
        } else {
            // Offsets a 200 pixel square from the centre; on a display 1280 wide, x becomes (1280
            // - 200) / 2 = 540.
            x = (display.getBounds().width - 200) / 2;
            y = (display.getBounds().height - 200) / 2;
        }


        shell.setBounds(x, y, width, height);

        // icon in upper left corner
        final org.eclipse.swt.graphics.Image icon = new org.eclipse.swt.graphics.Image(display,
                AppUtils.getImageResource("settings.icon"));
        shell.setImage(icon);
        // The icon and font hold operating system resources that SWT does not free by itself, so
        // they are disposed together with the shell.
        shell.addListener(org.eclipse.swt.SWT.Dispose, new Listener() {
            public final void handleEvent(Event evt) {
                icon.dispose();
                st.dispose();
            }
        });

        // layout:  form layout with 4-pixel margins
        FormLayout shellLayout = new FormLayout();
        shellLayout.marginWidth = 4;
        shellLayout.marginHeight = 4;
        shell.setLayout(shellLayout);

        // Must happen before parseBaudRates and the "comm" fallback, both of which read
        // properties.
        properties = AppUtils.getProperties();

        // my composite
        Composite selectionComp = new Composite(shell,
                org.eclipse.swt.SWT.NONE);
        FormLayout formLayout = new FormLayout();
        selectionComp.setLayout(formLayout);

        // ===========================================
        // =====      SERIAL CONFIGURATION       =====
        // ===========================================
        Label portLabel = new Label(selectionComp, org.eclipse.swt.SWT.NONE);
        portLabel.setText(resources.getString("settings.serial.port.name")); //$NON-NLS-1$
        portLabel.setAlignment(org.eclipse.swt.SWT.LEFT);

        portCombo = new Combo(selectionComp, org.eclipse.swt.SWT.DROP_DOWN | org.eclipse.swt.SWT.READ_ONLY);
        FormData portFData = new FormData(80, 50);  // width hint, height hint
        portFData.left = new FormAttachment(portLabel, 5);
        portFData.top = new FormAttachment(portLabel, 4,
                org.eclipse.swt.SWT.CENTER);
        portCombo.setLayoutData(portFData);

        // select a com port: the saved setting first, falling back to the
        // default from the properties.

        comPort = AppUtils.getSetting("setting.com.port");
        if (comPort == null) {
            comPort = properties.getProperty("comm");
        }

        // Must run after portCombo exists and comPort is set, since it fills that combo and
        // selects the entry matching comPort.
        populatePortList();

        // baud rate
        Label baudLabel = new Label(selectionComp, org.eclipse.swt.SWT.NONE);
        baudLabel.setText(resources.getString("settings.serial.baud.rate"));
        // Both labels get the wider preferred width plus 10 pixels, so the right-aligned labels
        // line up and the combos start at the same x position.
        int maxLabel = Math.max(baudLabel.computeSize(-1, -1).x,
                portLabel.computeSize(-1, -1).x) + 10;

        FormData labelFData = new FormData(maxLabel, -1);
        labelFData.top = new FormAttachment(portLabel, 15);
        baudLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);
        baudLabel.setLayoutData(labelFData);

        labelFData = new FormData(maxLabel, -1);
        labelFData.top = new FormAttachment(-25, 15);
        portLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);
        portLabel.setLayoutData(labelFData);

        baudCombo = new Combo(selectionComp, org.eclipse.swt.SWT.DROP_DOWN | org.eclipse.swt.SWT.READ_ONLY);
        FormData labelText = new FormData(80, 50); // width hint, height hint
        labelText.left = new FormAttachment(baudLabel, 5);
        labelText.top = new FormAttachment(baudLabel, 0, org.eclipse.swt.SWT.CENTER);
        baudCombo.setLayoutData(labelText);

        baudRate = AppUtils.getSetting("setting.baud.rate");
        // Fallback chain: saved setting, then the "baud" property, then "115200".
        if (baudRate == null) {
            baudRate = properties.getProperty("baud");
        }

        //Add default value for baudRate if it is null
        if (baudRate == null) {
            baudRate = "115200";
        }

        // Also sets baudIndex to the position of baudRate in the list.
        Vector bcc = parseBaudRates(baudRate);

        String bccStrings[] = new String[bcc.size()];
        bcc.toArray(bccStrings);


        // creates the Save button on the bottom edge of the dialog
        Button saveBtn = new Button(shell, org.eclipse.swt.SWT.FLAT);
        saveBtn.setText(resources.getString("settings.save"));
        saveBtn.setToolTipText(resources.getString("settings.ok.tip"));
        saveBtn.setFocus();

        saveBtn.addListener(org.eclipse.swt.SWT.Selection, new Listener() {
            public final void handleEvent(Event evt) {
                // Settings are read from the combos before the shell, and with it the combos, is
                // disposed.
                saveSettings();
                disposeShell();
            }
        });

        // creates the Cancel button on the bottom edge of the dialog
        Button cancel = new Button(shell, org.eclipse.swt.SWT.FLAT);
        cancel.setText(resources.getString("settings.cancel"));
        cancel.setToolTipText(resources.getString("settings.cancel.tip"));

        cancel.addListener(org.eclipse.swt.SWT.Selection, new Listener() {
            public final void handleEvent(Event evt) {
                disposeShell();
            }
        });

        FormData buttonFData = new FormData();
        buttonFData.left = new FormAttachment(baudLabel, 10,
                org.eclipse.swt.SWT.RIGHT);
        buttonFData.top = new FormAttachment(selectionComp, 10,
                org.eclipse.swt.SWT.BOTTOM);
        saveBtn.setLayoutData(buttonFData);

        buttonFData = new FormData();
        buttonFData.left = new FormAttachment(saveBtn, 10);
        buttonFData.top = new FormAttachment(selectionComp, 10,
                org.eclipse.swt.SWT.BOTTOM);
        cancel.setLayoutData(buttonFData);

        /***
         * Fill in the combo box values; if this fails the dialog is
         * disposed.
         */
        try {
            // On failure the shell is disposed and open() returns before pack() and open(), so no
            // dialog is shown and main's loop ends.
            baudCombo.setItems(bccStrings);
        } catch (Exception se) {
            System.err.println("setItems failed.");
            shell.dispose();
            return;
        }
        // parseBaudRates always returns at least one entry, so the combo always has a selection;
        // saveSettings relies on this when it reads the selected rate.
        baudCombo.select(baudIndex);

// ==================================================================
// Final Dialog Preparation
// ==================================================================

        /** "Pack" the shell so the components are nicely laid out */
        shell.pack();
        // pack() keeps the location set earlier but resizes the shell to fit its contents.
        shell.open();

    }

    protected final void saveSettings() {
        int portSelection = portCombo.getSelectionIndex();
        // getSelectionIndex gives -1 when the port list is empty or nothing is selected; the saved
        // port setting is then left unchanged.
        if (portSelection >= 0) {
            comPort = portCombo.getItem(portSelection);
            AppUtils.setSetting("setting.com.port", comPort);
        }


        baudRate = baudCombo.getItem(baudCombo.getSelectionIndex());
        AppUtils.setSetting("setting.baud.rate", baudRate);


    }

    // bounds the dialog is positioned relative to
    public final void setInitialBounds(Rectangle r) {
        initialBounds = r;

    }

    /**
     * Can be called again after open() to rebuild the port list, because loadPortIdentifiers
     * reloads the driver on each call; the entry matching comPort is selected again.
     */
    public final void populatePortList() {

        List ccc = listPorts(comPort);

        String cccStrings[] = new String[ccc.size()];
        ccc.toArray(cccStrings);
        try {
            portCombo.setItems(cccStrings);
        } catch (Exception se) {
            shell.dispose();
            return;
        }
        portCombo.select(portIndex);
    }
    static final Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _ex) {
            // The checked ClassNotFoundException is turned into an Error, so callers need no
            // throws clause, and it escapes handlers that catch only Exception.
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }
}
