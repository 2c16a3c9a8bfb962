/*
 * Builds and shows a modal SWT dialog for choosing a communication interface and a baud rate,
 * seeding each combo from saved settings and falling back to configuration values. open creates
 * the widgets and calls loadInterfaces and loadBaudRates, which record the indices to preselect in
 * interfaceIndex and baudIndex; it then lays everything out with FormLayout and positions the
 * shell. updateDeviceControls hides the baud controls for interfaces that NetworkInterfaceList
 * accepts, and both open and the interface listener call it. saveSettings writes the selected
 * values back through Util.setSetting, so open must have run first to create the combos.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Resources;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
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

/**
 * Represents the settings dialog.
 */
public class SettingsDialog extends Dialog {

    private Shell parent;
    /**
     * Dialog shell to use in the entire dialog.
     */
    Shell shell;
    /**
     * When set, the next open places the dialog 20 pixels right of and below these bounds instead
     * of near the screen centre.
     */
    Rectangle lastBounds = null;

    private Display display;

    private ResourceBundle messages;

    private Properties settings = null;

    private Combo baudCombo;
    private String baudRate;
    /**
     * Index to preselect in baudCombo. loadBaudRates moves it to the entry equal to the current
     * rate and leaves it unchanged when none matches, so it stays 0 on a first open.
     */
    private int baudIndex = 0;

    Combo interfaceList;
    /**
     * Read once when the dialog is created, defaulting to true, and written back unchanged by
     * saveSettings; nothing in this class changes it.
     */
    private boolean connectOnStartup = Util.getBooleanSetting("connect.startup", true);

    /**
     * Index of the saved interface in the combo, set by loadInterfaces; it stays 0 when no item
     * matches.
     */
    private int interfaceIndex = 0;
    private String interfaceName;
    private String deviceName;
    private Label baudLabel;

    private int dialogX = 300;

    private int dialogY = 300;

    /**
     * Pixel width of the widest interface name, filled by computeComboWidth and used to size the
     * interface combo.
     */
    private int comboWidth;
    /**
     * Opens the dialog on its own display.
     *
     * @param args
     *            unused.
     */
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        SettingsDialog dialog = new SettingsDialog(shell);
        dialog.open();

        // Runs the SWT event loop until the dialog's shell is disposed, sleeping whenever no event
        // is waiting; the display is disposed afterwards.
        while (dialog.shell.isDisposed() == false) {
            if (display.readAndDispatch()) {
                // Do nothing, just keep dispateched...
            } else {
                display.sleep();
            }
        }

        /*
         * Dispose the display, as there is only one, for everything
         */
        display.dispose();
    }

    /**
     * Constructor.
     *
     * @param parent
     *            the parent shell.
     */
    public SettingsDialog(Shell parent) {
        this(parent, 0);
    }

    /**
     * Constructor.
     *
     * @param parent
     *            the parent shell.
     * @param style
     *            the style of this dialog.
     */
    private SettingsDialog(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Splits the comma-separated baud.selections property into trimmed entries and records in
     * baudIndex the position of the entry equal to currentSetting. For example, "9600,
     * 57600,115200" with "115200" gives three entries and baudIndex 2.
     */
    private List loadBaudRates(String currentSetting) {
        List baudRates = new ArrayList();

        String bauds = settings.getProperty("baud.selections");
        int start = 0;
        int end = bauds.indexOf(',', start);
        while (end != -1) {
            String baud = bauds.substring(start, end).trim();
            baudRates.add(baud);
            if (currentSetting != null && currentSetting.compareTo(baud) == 0) {
                baudIndex = baudRates.size() - 1;
            }
            start = end + 1;
            end = bauds.indexOf(',', start);
        }

        // The text after the last comma, or the whole string when there is no comma, becomes the
        // final entry, so a list with n commas yields n+1 entries.
        String baud = bauds.substring(start).trim();
        baudRates.add(baud);
        if (currentSetting != null && currentSetting.compareTo(baud) == 0) {
            baudIndex = baudRates.size() - 1;
        }
        return baudRates;
    }

    private List loadInterfaces(String currentInterface) {
        Logger.getLogger().log("Getting a list of interfaces for settings dialog. "
            + "currentInterface=" + currentInterface, 0);
        List interfaces = new ArrayList();

        try {
            // Any exception while listing interfaces is only logged and leaves the list empty, so
            // the dialog still opens with an empty interface combo.
            interfaces.addAll(
                Arrays.asList(AvailableInterfaces.getAvailableInterfaces(true)));

        } catch (Exception e1) {
            Logger.getLogger().log("Failed to get interfaces", 3);
            Logger.getLogger().log(e1.toString(), 3);
        }

        // Picks the first item equal to currentInterface; the break keeps that first match when a
        // name repeats.
        for (int iface = 0; iface < interfaces.size(); iface++) {
            String s = (String) interfaces.get(iface);
            if (currentInterface != null && currentInterface.equals(s)) {
                interfaceIndex = iface;
                break;
            }
        }
        Logger.getLogger().log("Returning a list of interfaces for settings dialog. "
            + "Default index:" + interfaceIndex, 0);
        return interfaces;
    }

    /**
     * Hides the baud label and combo when NetworkInterfaceList reports the selected interface as
     * compatible, and shows them otherwise; with nothing selected it changes nothing. It uses
     * baudLabel and baudCombo, so open calls it only after creating them.
     */
    final void updateDeviceControls() {
        int selectionIndex = interfaceList.getSelectionIndex();
        if (selectionIndex >= 0) {
            String interfaceName;
            interfaceName = interfaceList.getItem(interfaceList.getSelectionIndex());

            boolean done = NetworkInterfaceList.isSonyEricssonCompatible(interfaceName);
            baudLabel.setVisible(!done);
            baudCombo.setVisible(!done);
        }
    }
    /**
     * Open the dialog.
     */
    public final void open() {
        Logger.getLogger().log("Settings dialog. opening... ", 0);
        messages = Util.getInterfaceStrings();
        Util.getImageNames();

        parent = getParent();
        display = parent.getDisplay();
        Font font = new Font(display, "Courier", 10, 0);
        font.dispose();

        Color black = display.getSystemColor(SWT.COLOR_BLACK);
        Color white = display.getSystemColor(SWT.COLOR_WHITE);

        // The shell is system modal, with a title bar, a close box and a border.
        shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.SYSTEM_MODAL);

        shell.setText(messages.getString("settings.window.name"));
        // The icon stream is closed in the finally block once the Image has been read from it,
        // whether or not the Image could be built.
        InputStream iconStream = Resources.openResource("settings.icon");
        final Image icon;
        try {
            icon = new Image(display, iconStream);
        } finally {
            try {
                iconStream.close();
            } catch (IOException e) {
                Logger.getLogger().log(e.toString(), 3);
            }
        }
        shell.setImage(icon);
        // The icon Image holds a native resource, so it is disposed together with the shell.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                icon.dispose();
            }
        });
        FormLayout layout = new FormLayout();
        shell.setLayout(layout);

        // These properties supply the comm fallback below and baud.selections for loadBaudRates,
        // so they must be read before either is used.
        settings = Util.getConfiguration();


        Composite comboComposite = new Composite(shell, SWT.NONE);
        comboComposite.setLayout(new FormLayout());

        Label portName = new Label(comboComposite, SWT.NONE);
        portName.setText(messages.getString("settings.serial.port.name"));
        portName.setAlignment(SWT.LEFT);

        // Interface panel.
        interfaceList = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        interfaceName = Util.getSetting("setting.interface.name");
        Logger.getLogger().log("Settings dialog. opening... currentInterfaceSetting="
                                + interfaceName, 0);


        // Fall back to the configured comm port if no interface is saved
        if (interfaceName == null) {
            Logger.getLogger().log("Current interface not found in settings. Setting comm port. ",
                    0);
            // With no saved interface, the configured comm value becomes the one to preselect.
            interfaceName = settings.getProperty("comm");
        }

        Logger.getLogger().log("Populating Interface Combo. currentInterfaceSetting:"
            + interfaceName, 0);

        List interfaceNames = loadInterfaces(interfaceName);
        String[] ifs = new String[interfaceNames.size()];
        interfaceNames.toArray(ifs);
        boolean populated = true;
        try {
            // If the combo rejects the items, the shell is disposed and populated stays false, so
            // no width is measured and nothing is selected.
            interfaceList.setItems(ifs);
        } catch (Exception e2) {
            Logger.getLogger().log("Populating Interface Combo. Exception:" + e2.getMessage(),
                3);
            shell.dispose();
            populated = false;
        }

        if (populated) {
            // Runs after setItems because computeComboWidth reads the combo's items. The interface
            // combo later gets width max(140, comboWidth + 10), so a widest name of 200 pixels
            // gives 210 and one of 100 pixels gives 140.
            computeComboWidth();

            interfaceList.select(interfaceIndex);
        }

        // previously saved device
        deviceName = Util.getSetting("setting.device.name");


        // Baud panel.

        baudLabel = new Label(comboComposite, SWT.NONE);
        baudLabel.setText(messages.getString("settings.serial.baud.rate"));
        // The baud rate falls back from the saved setting to the configured baud property and then
        // to 115200, so loadBaudRates always gets a non-null current value.
        baudRate = Util.getSetting("setting.baud.rate");

        if (baudRate == null) {
            baudRate = settings.getProperty("baud");
        }

        if (baudRate == null) {
            baudRate = "115200";
        }

        baudCombo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        List baudrates = loadBaudRates(baudRate);
        String[] bauds = new String[baudrates.size()];
        baudrates.toArray(bauds);

        // ok button
        Button ok = new Button(shell, SWT.PUSH);
        ok.setText(messages.getString("settings.save"));
        ok.setToolTipText(messages.getString("settings.ok.tip"));
        ok.setFocus();
        ok.addListener(SWT.Selection, new SaveSettingsListener(this));

        // cancel button.
        Button cancel = new Button(shell, SWT.PUSH);
        cancel.setText(messages.getString("settings.cancel"));

        cancel.setToolTipText(messages.getString("settings.cancel.tip"));
        cancel.addListener(SWT.Selection, new CancelSettingsListener(this));

        // Layout stuff.
        FormData data = new FormData();
        // Each label is anchored to its combo, with left edges aligned and the label's bottom 25
        // pixels above the combo's bottom.
        data.bottom = new FormAttachment(interfaceList, -25,
                SWT.BOTTOM);
        data.left = new FormAttachment(interfaceList, 0, SWT.LEFT);
        portName.setAlignment(SWT.RIGHT);
        portName.setLayoutData(data);

        // layout interfaces.
        data = new FormData(Math.max(140, comboWidth + 10), 50);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 15);
        interfaceList.setLayoutData(data);

        // Listener for selecting interfaces.
        interfaceList.addListener(SWT.Selection, new InterfaceSelectionListener(this));

        data = new FormData();
        data.bottom = new FormAttachment(baudCombo, -25, SWT.BOTTOM);
        data.left = new FormAttachment(baudCombo, 0, SWT.LEFT);
        baudLabel.setAlignment(SWT.RIGHT);
        baudLabel.setLayoutData(data);

        data = new FormData(80, 50);
        // The baud combo's top sits 60 pixels below the bottom of the port label.
        data.top = new FormAttachment(portName, 60, SWT.BOTTOM);
        baudCombo.setLayoutData(data);

        // OK sits 10 pixels left of Cancel with their bottoms aligned, and Cancel is pinned 10
        // pixels from the right and 16 pixels from the bottom; both buttons are 80 pixels wide.
        data = new FormData();
        data.right = new FormAttachment(cancel, -10, SWT.LEFT);
        data.bottom = new FormAttachment(cancel, 0, SWT.BOTTOM);
        data.width = 80;
        ok.setLayoutData(data);

        data = new FormData();
        data.right = new FormAttachment(100, -10);
        data.bottom = new FormAttachment(100, -16);
        data.width = 80;
        cancel.setLayoutData(data);

        // The combo panel spans from 10 pixels in at the top left to 20 pixels above Cancel, and
        // its right edge lines up with Cancel's right edge.
        FormData comboLayoutData = new FormData();
        comboLayoutData.top = new FormAttachment(0, 10);
        comboLayoutData.right = new FormAttachment(cancel, 0, SWT.RIGHT);
        comboLayoutData.left = new FormAttachment(0, 10);
        comboLayoutData.bottom = new FormAttachment(cancel, -20, SWT.TOP);
        comboComposite.setLayoutData(comboLayoutData);

        try {
            // If setting the baud items fails, the shell is disposed and open returns before
            // selecting, packing or opening.
            baudCombo.setItems(bauds);
        } catch (Exception e2) {
            System.err.println("setItems failed.");
            shell.dispose();
            return;
        }
        // The selection uses the baudIndex from loadBaudRates, and updateDeviceControls then
        // matches the preselected interface before pack sizes the shell.
        baudCombo.select(baudIndex);

        updateDeviceControls();
        shell.pack();


        // Without previous bounds, the dialog is placed as if it were 200 by 200 pixels centred on
        // the display; a 1280 by 1024 display gives (540, 412).
        if (lastBounds != null) {
            dialogX = lastBounds.x + 20;
            dialogY = lastBounds.y + 20;
        } else {
            dialogX = (display.getBounds().width - 200) / 2;
            dialogY = (display.getBounds().height - 200) / 2;
        }

        shell.setLocation(dialogX, dialogY);

        shell.open();

    }

    /**
     * Save settings to properties.
     */
    protected final void saveSettings() {
        Logger.getLogger().log("Saving settings to settings.properties", 0);

        // Store info for device and interface
        if (interfaceList != null && interfaceList.getSelectionIndex() != -1) {
            // Each value is stored only when its combo exists and has a selection, so an empty or
            // unselected combo leaves the saved value as it was.
            interfaceName = interfaceList.getItem(interfaceList.getSelectionIndex());
            Logger.getLogger().log("Saving settings to settings.properties. "
                    + "currentInterfaceSetting=" + interfaceName, 0);
            Util.setSetting("setting.interface.name", interfaceName);
        }
        // The device name is written back exactly as open read it; nothing in this class changes
        // it.
        if (deviceName != null) {
            Util.setSetting("setting.device.name", deviceName);
        }
        if (baudCombo != null && baudCombo.getSelectionIndex() != -1) {
            baudRate = baudCombo.getItem(baudCombo.getSelectionIndex());
            Util.setSetting("setting.baud.rate", baudRate);
        }

        Util.setSetting("connect.startup", Boolean.toString(connectOnStartup));
    }

    /**
     * Finds the pixel width of the widest interface item by measuring each one with the combo's GC
     * and keeping the maximum; with no items it stays 0, and items 120 and 180 pixels wide give
     * 180.
     */
    private void computeComboWidth() {
        GC gc = new GC(interfaceList);
        comboWidth = 0;
        for (int i = 0; i < interfaceList.getItemCount(); i++) {
            String itemAt = interfaceList.getItem(i);
            if (itemAt != null) {
                Point textSize = gc.stringExtent(itemAt);
                if (textSize.x > comboWidth) {
                    comboWidth = textSize.x;
                }
            }
        }

        // The GC holds a native resource, so it is disposed once measuring is done.
        gc.dispose();
        Logger.getLogger().log("Max width for interface name combo=" + comboWidth, 0);
    }
}
