/*
 * Builds and runs the install window where the user picks a JAD path, a JAR path or both. open()
 * lays the widgets out on an eight-column grid and pre-fills both text boxes from the last stored
 * paths. It then wires the choose buttons to BrowseJadListener and BrowseJarListener, and the
 * bottom buttons to InstallButtonListener and CancelButtonListener, before spinning the event loop
 * until the shell is disposed. Those listeners share the shell, both text boxes and the Install
 * button. The install listener reads the plugin field through the dialog reference, so setPlugin
 * affects which plugin reports a missing-file error.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class generates dialog window for installing.
 */
public class DEInstallDialog extends Dialog {

	/** Reference to plugin. */
	SDKPlugin plugin;

	/**
	 * Constructor for the dialog.
	 * 
	 * @param parent
	 *            Parent shell
	 * @param p
	 *            Reference to plugin
	 */
	public DEInstallDialog(Shell parent, SDKPlugin p) {
		// The title text comes from the plugin singleton's response strings, not from the p
		// argument.
		super(parent, SWT.TITLE | SWT.BORDER | SWT.CLOSE);
		this.plugin = p;
		setText(SDKPlugin.getInstance().getResponseString("guitool.install.name"));
	}

	/**
	 * Opens the dialog.
	 */
	public void open() {
		// Create the dialog window
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		final DEInstallDialog dlg = this;
		final int GRID_COLUMNS = 8;
		// Equal-width columns (true) make each column one eighth of the dialog width; every row
		// below adds up to exactly eight columns.
		final GridLayout gridLayout = new GridLayout(GRID_COLUMNS, true);
		shell.setLayout(gridLayout);
		// Create the widgets
		Label jadLabel = new Label(shell, SWT.NONE);
		// Grid children are placed in creation order, so these constructors fix the rows: JAD
		// label, JAD text with its button, JAR label, JAR text with its button, then the spacer
		// with Install and Cancel.
		final Text jadText = new Text(shell, SWT.BORDER);
		final Button jadButton = new Button(shell, SWT.PUSH);
		Label jarLabel = new Label(shell, SWT.NONE);
		final Text jarText = new Text(shell, SWT.BORDER);
		final Button jarButton = new Button(shell, SWT.PUSH);
		final Composite buttonBar = new Composite(shell, SWT.NONE);
		final Button installButton = new Button(shell, SWT.PUSH);
		final Button cancelButton = new Button(shell, SWT.PUSH);

		jadLabel.setText(Util.getInterfaceStrings().getString(
				"guitool.install.jadlabel"));

		final GridData gridRow01 = new GridData();
		gridRow01.horizontalSpan = GRID_COLUMNS;
		jadLabel.setLayoutData(gridRow01);

		// Seven columns for the path box plus one for the choose button fill the eight-column row.
		final int COLUMNS_ROW_01 = 7;
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = COLUMNS_ROW_01;
		jadText.setLayoutData(gridData);
		String setting = Util.getSetting("setting.guitool.l-jad-itds");
		// SWT's Text.setText rejects null, so a missing stored path becomes an empty box.
		if (setting == null) {
			setting = "";
		}
		jadText.setText(setting);

		jadButton.setText(Util.getInterfaceStrings().getString("guitool.install.choose"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		jadButton.setLayoutData(gridData);

		// Choosing a file here writes its path into jadText and enables Install, making it the
		// shell's default button.
		jadButton.addSelectionListener(new BrowseJadListener(dlg, shell, jadText,
				installButton));

		jarLabel.setText(Util.getInterfaceStrings().getString(
				"guitool.install.jarlabel"));

		final GridData gridRow02 = new GridData();
		gridRow02.horizontalSpan = GRID_COLUMNS;
		jarLabel.setLayoutData(gridRow02);

		final int COLUMNS_ROW_02 = 7;
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = COLUMNS_ROW_02;
		jarText.setLayoutData(gridData);
		setting = Util.getSetting("setting.guitool.l-jar-itds");
		if (setting == null) {
			setting = "";
		}
		jarText.setText(setting);

		jarButton.setText(Util.getInterfaceStrings().getString("guitool.install.choose"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		jarButton.setLayoutData(gridData);

		jarButton.addSelectionListener(new BrowseJarListener(dlg, shell, jarText,
				installButton));

		gridData = new GridData(GridData.FILL_BOTH);
		// An empty spacer of six columns, plus Install and Cancel at one column each, gives 6 + 1
		// + 1 = 8 and pushes both buttons to the right.
		gridData.horizontalSpan = 6;
		buttonBar.setLayoutData(gridData);

		installButton.setText(Util.getInterfaceStrings().getString(
				"guitool.install.install"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		installButton.setLayoutData(gridData);
		installButton.addSelectionListener(new InstallButtonListener(dlg, jadText,
				jarText, shell));

		cancelButton.setText(Util.getInterfaceStrings().getString(
				"guitool.install.cancel"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		cancelButton.setLayoutData(gridData);
		cancelButton.addSelectionListener(new CancelButtonListener(dlg, shell));

		// pack sizes the shell to its preferred size, which must happen before its bounds are read
		// for positioning.
		shell.pack();

		// Position the window relative to the parent
		Point loc = getParent().getLocation();

		Rectangle shellSize = getParent().getBounds();
		Rectangle dlgSize = shell.getBounds();
		// Offsets by a quarter of the spare space. For example, a parent 800 wide and a dialog 400
		// wide gives x = parent x + 100. A dialog larger than its parent gets a negative offset.
		loc.x = loc.x + (shellSize.width - dlgSize.width) / 4;
		loc.y = loc.y + (shellSize.height - dlgSize.height) / 4;

		shell.setLocation(loc);
		// Open the window and handle the events
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks until Install, Cancel or the close box disposes the shell, so open returns only
		// after the dialog is gone; sleep waits when no event is queued.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	/**
	 * @param newPlugin
	 *            The reference to plugin for this assistant
	 */
	public void setPlugin(SDKPlugin newPlugin) {
		// Replaces the plugin the install listener uses to show its missing-file error.
		this.plugin = newPlugin;
	}
}
