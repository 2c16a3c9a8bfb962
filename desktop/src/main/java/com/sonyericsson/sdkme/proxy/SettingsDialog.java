/*
 * Builds a modal SWT window in which the user picks a connection interface and, for plain COM
 * ports, a baud rate, then saves the choices through Util.setSetting. open() loads current values
 * from saved settings, falls back to configuration properties and a fixed default, fills two
 * read-only combos and lays them out with FormLayout. As a side effect, getBaudRates and
 * getInterfaceChoices record the index of the current value, which is then used to preselect an
 * item. Save writes the settings and disposes the shell; Cancel only disposes it. setParentBounds
 * must be called before open for the window to be placed relative to a parent.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialProxyUtils;
import com.sonyericsson.sdkme.common.Util;

import java.io.InputStream;
import java.io.RandomAccessFile;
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

public class SettingsDialog extends Dialog {

	/**
	 * Runs the dialog on its own display and pumps events until open's shell is disposed; main
	 * relies on open having assigned shell.
	 */
	public static void main(String[] args) {
		Display pdisplay = new Display();
		Shell pshell = new Shell(pdisplay);
		SettingsDialog set = new SettingsDialog(pshell);
		set.open();
		
		while (!set.shell.isDisposed()) {
			if (!pdisplay.readAndDispatch())
				pdisplay.sleep();
		}
		
		pdisplay.dispose();	
	}
	
	Properties configProperties = null;
	
	private String currentBaudRateSetting;
	private String currentInterfaceSetting;
	private String currentDeviceSetting;
	/**
	 * Read once at construction and written back unchanged by saveSettings, since no control in
	 * the dialog changes it.
	 */
	private boolean autoConnectOnStartup = Util.getBooleanSetting("connect.startup", true);
	/**
	 * Stays 0, selecting the first interface, when the current interface is not in the list.
	 */
	private int defaultInterfaceIdx = 0;
	/**
	 * Set by calculateMaxWidth during populateInterfaceList, which open calls before it builds the
	 * combo's layout data that reads this value.
	 */
	private int m_interFaceWidthMax;
	private int defaultRateIdx = 0;

	Display display;
	Font font;
	Color foregroundColor;
	Color backgroundColor;
	RandomAccessFile logFile = null;

	Shell parent;
	Rectangle parentBounds = null;
	Shell shell;
	Label speedLabel;
	Combo speedList;
	Combo interfaceList;
	ResourceBundle strings;
	ResourceBundle imageNames;

	int windowX = 300;
	int windowY = 300;

	public SettingsDialog (Shell parent) {
		this (parent, SWT.NONE);
	}

	public SettingsDialog (Shell parent, int style) {
		super (parent, style);
	}

	protected void exitAction() {
		shell.dispose();
	}

	/**
	 * Splits the comma-separated "baud.selections" property into trimmed entries, which the
	 * configuration must define. For example, "9600, 57600,115200" with default "115200" gives
	 * [9600, 57600, 115200] and sets defaultRateIdx to 2. If several entries equal the default,
	 * the last one wins.
	 */
	private List<String> getBaudRates(String defaultRate) {
		List<String> baudRates = new ArrayList<String>();
		String rates = configProperties.getProperty("baud.selections");
		int fromIdx = 0, commaIdx = 0;
		commaIdx = rates.indexOf(',', fromIdx);

		while (commaIdx != -1) {
			String nextRate = rates.substring(fromIdx, commaIdx).trim();
			baudRates.add(nextRate);
			if (defaultRate != null && defaultRate.compareTo(nextRate) == 0) {
				defaultRateIdx = baudRates.size() - 1;
			}
			
			fromIdx = commaIdx + 1;
			commaIdx = rates.indexOf(',', fromIdx);
		}
		
		// Handles the text after the final comma, or the whole string when there is no comma.
		String nextRate = rates.substring(fromIdx).trim();
		baudRates.add(nextRate);
		if (defaultRate != null && defaultRate.compareTo(nextRate) == 0) {
			defaultRateIdx = baudRates.size() - 1;
		}

		return baudRates;
	}

	private List<String> getInterfaceChoices(String currentInterface) {
		Logger.getLogger().log("Getting a list of interfaces for settings dialog. currentInterface="+currentInterface, 0);
		List<String> interfaces = new ArrayList<String>();

		try {
			// If listing fails, the combo is filled from an empty list and no default is found.
			interfaces.addAll(Arrays.asList(InterfaceList.getAvailableInterfaces(true)));
		} catch (Exception e) {
			Logger.getLogger().log("Failed to get interfaces", 3);
			Logger.getLogger().log(e.toString(), 3);
		}
		
		for (int i=0;i<interfaces.size();i++) {
			final String interfaceName = interfaces.get(i);
			// The first exact match wins. Without a match, defaultInterfaceIdx keeps its previous
			// value, which is 0 on the first call.
			if (currentInterface!=null && currentInterface.equals(interfaceName)){
				defaultInterfaceIdx = i;
				break;
			}
		}
		
		Logger.getLogger().log("Returning a list of interfaces for settings dialog. Default index:"+defaultInterfaceIdx, 0);
		return interfaces;
	}

	/**
	 * Shows the baud rate controls only for interfaces that are plain COM ports.
	 */
	void updateSpeedList() {
		int i = interfaceList.getSelectionIndex();
		// Does nothing when no item is selected, leaving the baud controls as they were.
		if (i >= 0) {
			String dispName = interfaceList.getItem(interfaceList.getSelectionIndex());
			boolean isComPort = !NetworkInterfaceList.isSonyEricssonCompatible(dispName);
			speedLabel.setVisible(isComPort);
			speedList.setVisible(isComPort);
		}		
	}

	public void open () {
		Logger.getLogger().log("Settings dialog. opening... ", 0);
		strings = Util.getInterfaceStrings();
		imageNames = Util.getImageNames();
	
		parent = getParent();
		display = parent.getDisplay();
	
		// The font and the icon belong to this dialog and are disposed by the shell's Dispose
		// listener; the system colours belong to the display and are not disposed.
		font = new Font(display, "Courier", 10, SWT.NORMAL);
		foregroundColor = display.getSystemColor(SWT.COLOR_BLACK);
		backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);
	
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.SYSTEM_MODAL);
		shell.setText(strings.getString("settings.window.name"));
		InputStream iconStream = SerialProxyUtils.imageInputStream("settings.icon");
		// The image is fully loaded from the stream at construction, so the stream can be closed
		// immediately afterwards.
		final Image icon = new Image(display, iconStream);
		Util.closeQuietly(iconStream);
		shell.setImage(icon);
		shell.addListener(SWT.Dispose, new Listener () {
			public void handleEvent (Event event) {
				icon.dispose();
				font.dispose();
			}
		});

		FormLayout formLayout = new FormLayout();
		shell.setLayout(formLayout);
	
		configProperties = Util.getConfiguration();
		Composite settings = new Composite(shell, SWT.NONE);
		settings.setLayout(new FormLayout());
		Label interfaceNameLabel = new Label(settings, SWT.NONE);
		interfaceNameLabel.setText(strings.getString("settings.serial.port.name"));
		interfaceNameLabel.setAlignment(SWT.LEFT);
		interfaceList = new Combo(settings, SWT.DROP_DOWN | SWT.READ_ONLY);
		currentInterfaceSetting = Util.getSetting("setting.interface.name");
		Logger.getLogger().log("Settings dialog. opening... currentInterfaceSetting="+currentInterfaceSetting, 0);

		if (currentInterfaceSetting == null) {
			Logger.getLogger().log("Current interface not found in settings. Setting comm port. ", 0);
			// With no saved interface, the configured "comm" value is used as the interface to
			// preselect.
			currentInterfaceSetting = configProperties.getProperty("comm");
		}	
		// Must run after interfaceList exists and currentInterfaceSetting is resolved, because it
		// fills the combo, selects the default and measures widths for the layout.
		populateInterfaceList();

		// The device name has no control; it is only carried through so that saveSettings can
		// write it back.
		currentDeviceSetting = Util.getSetting("setting.device.name");
		speedLabel = new Label(settings, SWT.NONE);
		speedLabel.setText(strings.getString("settings.serial.baud.rate"));
		
		// The baud rate falls back from the saved setting to the "baud" property and then to
		// 115200. The result is only used to find which rate entry to preselect.
		currentBaudRateSetting = Util.getSetting("setting.baud.rate");
		if (currentBaudRateSetting == null) {
			currentBaudRateSetting = configProperties.getProperty("baud");
		}
	
		if (currentBaudRateSetting == null) {
			currentBaudRateSetting = "115200";
		}
	
		speedList = new Combo(settings, SWT.DROP_DOWN | SWT.READ_ONLY);
		List<String> baudRates = getBaudRates(currentBaudRateSetting);

		String [] rateNames = new String[baudRates.size()];
		baudRates.toArray(rateNames);
		Button saveButton = new Button(shell, SWT.PUSH);
		saveButton.setText(strings.getString("settings.save"));
		saveButton.setToolTipText(strings.getString("settings.ok.tip"));
		saveButton.setFocus();
		
		saveButton.addListener(SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				saveSettings();
				exitAction();
			}
		});

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(strings.getString("settings.cancel"));
		cancelButton.setToolTipText(strings.getString("settings.cancel.tip"));

		cancelButton.addListener(SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				exitAction();
			}
		});

		FormData interfaceNameLabelData = new FormData();
		interfaceNameLabelData.bottom = new FormAttachment(interfaceList, -25, SWT.BOTTOM);
		interfaceNameLabelData.left = new FormAttachment(interfaceList, 0, SWT.LEAD);
		interfaceNameLabel.setAlignment(SWT.TRAIL);
		interfaceNameLabel.setLayoutData(interfaceNameLabelData);

		// The width is the widest item plus 10, but at least 140: a widest item of 200 px gives
		// 210, and one of 100 px gives 140.
		FormData interfaceNameData = new FormData(Math.max(140, m_interFaceWidthMax+10), 50);
		interfaceNameData.right = new FormAttachment(100, 0);
		interfaceNameData.top = new FormAttachment(0, 15);
		interfaceList.setLayoutData(interfaceNameData);

		interfaceList.addListener(SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				Logger.getLogger().log("Selected interface: " + interfaceList.getItem(interfaceList.getSelectionIndex()), 3);
				updateSpeedList();
			}
		});
		
		FormData speedLabelData = new FormData();
		speedLabelData.bottom = new FormAttachment(speedList, -25, SWT.BOTTOM);
		speedLabelData.left = new FormAttachment(speedList, 0, SWT.LEAD);
		speedLabel.setAlignment(SWT.TRAIL);
		speedLabel.setLayoutData(speedLabelData);

		FormData speedData = new FormData(80, 50);
		// Places the speed combo 60 px below the interface label.
		speedData.top = new FormAttachment(interfaceNameLabel, 60, SWT.BOTTOM);
		speedList.setLayoutData(speedData);

		FormData saveButtonData = new FormData();
		saveButtonData.right = new FormAttachment(cancelButton, -10, SWT.LEFT);
		saveButtonData.bottom = new FormAttachment(cancelButton, 0, SWT.BOTTOM);
		saveButtonData.width = 80;
		saveButton.setLayoutData(saveButtonData);

		FormData cancelButtonData = new FormData();
		// Cancel is pinned to the bottom-right corner; Save sits 10 px to its left, and the
		// settings composite fills the space above with a 20 px gap.
		cancelButtonData.right = new FormAttachment(100, -10);
		cancelButtonData.bottom = new FormAttachment(100, -16);
		cancelButtonData.width = 80;
		cancelButton.setLayoutData(cancelButtonData);

		FormData settingsData = new FormData();
		settingsData.top = new FormAttachment(0, 10);
		settingsData.right = new FormAttachment(cancelButton, 0, SWT.RIGHT);
		settingsData.left = new FormAttachment(0, 10);
		settingsData.bottom = new FormAttachment(cancelButton, -20, SWT.TOP);
		settings.setLayoutData(settingsData);

		try {
			speedList.setItems(rateNames);
		} catch (Exception ex) {
			System.err.println("setItems failed.");
			shell.dispose();
			return;
		}

		speedList.select(defaultRateIdx);
		// Applies the visibility rule to the preselected interface before pack, so the packed size
		// matches what is shown.
		updateSpeedList();
	
		shell.pack();
	
		if(parentBounds != null){
			windowX = parentBounds.x+20;
			windowY = parentBounds.y+20;
		}
		else
		{
			// Centres the window on the display assuming a size of about 200 by 200 px; a 1920 by
			// 1080 display gives the position (860, 440).
			windowX = (display.getBounds().width - 200) / 2;
			windowY = (display.getBounds().height - 200) / 2;
		}

		shell.setLocation(windowX, windowY);
		shell.open();
	}
	
	protected void saveSettings() {
		Logger.getLogger().log("Saving settings to settings.properties", 0);

		// Each combo is saved only when it has a selection, so an empty interface list leaves the
		// stored interface unchanged.
		if (interfaceList != null && interfaceList.getSelectionIndex() != -1) {
			currentInterfaceSetting = interfaceList.getItem(interfaceList.getSelectionIndex());
			Logger.getLogger().log("Saving settings to settings.properties. currentInterfaceSetting="+currentInterfaceSetting, 0);
			Util.setSetting("setting.interface.name", currentInterfaceSetting);
		}
		
		if (currentDeviceSetting != null) {
			Util.setSetting("setting.device.name", currentDeviceSetting);
		}
		
		if (speedList != null && speedList.getSelectionIndex() != -1) {
			currentBaudRateSetting = speedList.getItem(speedList.getSelectionIndex());
			Util.setSetting("setting.baud.rate", currentBaudRateSetting);
		}

		Util.setSetting("connect.startup", Boolean.toString(autoConnectOnStartup));
	}
	
	public void setParentBounds(Rectangle bounds){
		parentBounds = bounds;
	}

	public void populateInterfaceList() {
		Logger.getLogger().log("Populating Interface Combo. currentInterfaceSetting:"+currentInterfaceSetting, 0);

		List<String> interfacesV = getInterfaceChoices(currentInterfaceSetting);
		String [] interfaceNames = new String[interfacesV.size()];

		interfacesV.toArray(interfaceNames);
		try {
			interfaceList.setItems(interfaceNames);
		} catch (Exception ex) {
			Logger.getLogger().log("Populating Interface Combo. Exception:"+ex.getMessage(), 3);
			shell.dispose();
			return;
		}
		
		calculateMaxWidth();
		// Selects the index found by getInterfaceChoices; defaultInterfaceIdx must therefore be
		// computed before this line.
		interfaceList.select(defaultInterfaceIdx);
	}

	private void calculateMaxWidth() {
		// Measures each item with the combo's own font through a GC, which is disposed after the
		// loop.
		GC gc = new GC(interfaceList);

		m_interFaceWidthMax = 0;
		for (int i=0;i<interfaceList.getItemCount();i++) {
			String interfaceName = interfaceList.getItem(i);
			if (interfaceName != null) {
				Point size = gc.stringExtent(interfaceName);
				if (size.x > m_interFaceWidthMax) {
					m_interFaceWidthMax = size.x;
				}
			}
		}
		gc.dispose();

		Logger.getLogger().log("Max width for interface name combo="+m_interFaceWidthMax, 0);
	}
}
