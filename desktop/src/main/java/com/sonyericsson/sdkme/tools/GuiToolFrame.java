/*
 * Builds the main desktop window for the device explorer. The constructor assembles the File,
 * View, Command and Help menus, mostly from items the explorer supplies, and wires the items it
 * creates itself to private handlers. The trace checkboxes push their state back to the explorer.
 * The log item creates one log viewer on first use and reuses it afterwards. Closing the window
 * saves the viewer's position and size as settings, then asks the explorer to shut down. Errors go
 * through showErrorWithDetail, which looks up a message key, logs it and can append decoded phone
 * error names.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AboutDialogSWT;
import com.sonyericsson.sdkme.common.LogViewerWindow;
import com.sonyericsson.sdkme.common.OafErrorMessages;
import com.sonyericsson.sdkme.common.SerialProxyUtils;
import com.sonyericsson.sdkme.common.Util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class GuiToolFrame extends JFrame {
	DeviceExplorer explorer = null;

	LogViewerWindow logViewer;

	JCheckBoxMenuItem kvmTraceItem = null;

	JCheckBoxMenuItem networkTraceItem = null;

	JMenuItem aboutItem = null;

	JMenuItem helpItem = null;

	JMenuItem logViewItem = null;

	public GuiToolFrame(DeviceExplorer explorer) {
		// The title and every menu label and mnemonic come from explorer.getString; each mnemonic
		// is the first character of its string, so an empty string would make charAt(0) throw
		// StringIndexOutOfBoundsException while the frame is built.
		super(explorer.getString("guitool.window.name"));
		this.explorer = explorer;
		// FOR APP ICON
		URL populatedImageURL = ClassLoader
				.getSystemResource(explorer.getResourcePath("window.cornericon"));
		setIconImage(new ImageIcon(populatedImageURL).getImage());
		// Closing is routed through onWindowClosing so the log viewer geometry is stored before
		// the explorer shuts down.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onWindowClosing(e);
			}
		});
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu(explorer.getString("guitool.filemenu.name"));
		fileMenu.setMnemonic(explorer.getString("guitool.filemenu.mnemonic")
				.charAt(0));
		menuBar.add(fileMenu);
		fileMenu.add(explorer.getFileMenuFirstItem());
		fileMenu.addSeparator();
		fileMenu.add(explorer.getFileMenuSecondItem());
		fileMenu.add(explorer.getFileMenuThirdItem());
		fileMenu.add(explorer.getFileMenuFourthItem());
		fileMenu.add(explorer.getFileMenuFifthItem());
		fileMenu.addSeparator();
		fileMenu.add(explorer.getFileMenuSixthItem());
		fileMenu.add(explorer.getFileMenuSeventhItem());
		fileMenu.add(explorer.getFileMenuEighthItem());
		fileMenu.addSeparator();
		// the start options menu is built but never added to the menu bar
		JMenu startOptionsMenu = new JMenu(explorer
				.getString("guitool.filemenu.startoptions.name"));
		startOptionsMenu
				.setMnemonic(explorer.getString("guitool.filemenu.startoptions.mnemonic")
						.charAt(0));
		kvmTraceItem = new JCheckBoxMenuItem(explorer
				.getString("guitool.filemenu.kvmtrace.name"));
		kvmTraceItem.setMnemonic(explorer
				.getString("guitool.filemenu.kvmtrace.mnemonic").charAt(0));
		// Each trace checkbox starts from the explorer's current setting, so the menu matches the
		// state that will be sent with the next start.
		kvmTraceItem.setState(explorer.isKvmTrace());
		kvmTraceItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleKvmTrace(e);
			}
		});
		// Both trace checkboxes sit directly in the File menu, between the eighth item and the
		// last item.
		fileMenu.add(kvmTraceItem);
		networkTraceItem = new JCheckBoxMenuItem(explorer
				.getString("guitool.filemenu.sntwk.name"));
		networkTraceItem.setMnemonic(explorer
				.getString("guitool.filemenu.sntwk.mnemonic").charAt(0));
		networkTraceItem.setState(explorer.isNetworkTrace());
		networkTraceItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleNetworkTrace(e);
			}
		});
		fileMenu.add(networkTraceItem);
		fileMenu.addSeparator();
		fileMenu.add(explorer.getFileMenuLastItem());
		JMenu viewMenu = new JMenu(explorer.getString("guitool.viewmenu.name"));
		viewMenu.setMnemonic(explorer.getString("guitool.viewmenu.mnemonic").charAt(0));
		menuBar.add(viewMenu);
		viewMenu.add(explorer.getViewMenuFirstItem());
		viewMenu.add(explorer.getViewMenuSecondItem());
		logViewItem = new JMenuItem(explorer.getString("guitool.viewmenu.log.name"));
		logViewItem.setMnemonic(explorer.getString("guitool.viewmenu.log.mnemonic")
				.charAt(0));
		viewMenu.add(logViewItem);
		// The one log item both opens and refocuses the viewer; see toggleLogViewer for how it
		// chooses.
		logViewItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleLogViewer(e);
			}
		});
		JMenu commandMenu = new JMenu(explorer.getString("guitool.commandmenu.name"));
		commandMenu.setMnemonic(explorer.getString("guitool.commandmenu.mnemonic")
				.charAt(0));
		menuBar.add(commandMenu);
		commandMenu.add(explorer.getCommandMenuFirstItem());
		commandMenu.add(explorer.getCommandMenuSecondItem());
		commandMenu.add(explorer.getCommandMenuThirdItem());
		JMenu helpMenu = new JMenu(explorer.getString("guitool.helpmenu.name"));
		helpMenu.setMnemonic(explorer.getString("guitool.helpmenu.mnemonic").charAt(0));
		menuBar.add(helpMenu);
		helpItem = new JMenuItem(explorer.getString("guitool.helpmenu.help.name"));
		helpItem.setMnemonic(explorer.getString("guitool.helpmenu.help.mnemonic")
				.charAt(0));
		helpMenu.add(helpItem);
		helpItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openDocs(e);
			}
		});
		helpMenu.addSeparator();
		aboutItem = new JMenuItem(explorer.getString("guitool.helpmenu.about.name"));
		aboutItem.setMnemonic(explorer.getString("guitool.helpmenu.about.mnemonic")
				.charAt(0));
		helpMenu.add(aboutItem);
		aboutItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showAbout(e);
			}
		});
	}

	private final void onWindowClosing(WindowEvent e) {
		try {
			// Location and size share one try, so if the location call fails, the size is not
			// saved either, while shutdown below still runs in every case.
			SerialProxyUtils.setPointSetting("setting.guitool.log.location", logViewer.getLocationOnScreen());
			Dimension size = logViewer.getSize();
			// The size is stored as a Point with width in x and height in y; toggleLogViewer turns
			// it back into a Dimension.
			SerialProxyUtils.setPointSetting("setting.guitool.log.size", new Point(size.width, size.height));
		} catch (Exception exception) {
			// the log viewer may not exist or may not be showing
		}
		explorer.shutdown();
	}

	private final void openDocs(ActionEvent e) {
		// Opens <sdkhome>/../docs/index.html in the system browser.
		Util.showHelp();
	}

	private final void showAbout(ActionEvent e) {
		// The about dialog is the SWT one; it runs its own event loop until it is closed.
		Display display = new Display();
		try {
			new AboutDialogSWT(new Shell(display)).open();
		} finally {
			display.dispose();
		}
	}

	private final void toggleLogViewer(ActionEvent e) {
		// The first call builds the viewer from the saved location and size. Later calls reopen a
		// hidden viewer or focus a visible one, so at most one viewer exists. If the log file is
		// missing, logViewer stays null and the next click tries again.
		if (logViewer == null) {
			try {
				Point location = SerialProxyUtils.getPointSetting("setting.guitool.log.location");
				Point extent = SerialProxyUtils.getPointSetting("setting.guitool.log.size");
				Dimension size = new Dimension(extent.x, extent.y);
				logViewer = new LogViewerWindow(explorer.getLogFileName(), explorer.getString("guitool.logviewer.name"),
						this, location, size);
			} catch (FileNotFoundException exception) {
				showError(explorer.getString("logviewer.error.filenotfound"));
			}
		} else {
			if (!logViewer.isVisible()) {
				logViewer.reopen();
			} else
				logViewer.requestFocus();
		}
	}

	private final void toggleKvmTrace(ActionEvent e) {
		// Swing has already flipped the checkbox when the listener runs, so isSelected gives the
		// new state to pass on.
		if (kvmTraceItem.isSelected())
			explorer.setKvmTrace(true);
		else
			explorer.setKvmTrace(false);
	}

	private final void toggleNetworkTrace(ActionEvent e) {
		if (networkTraceItem.isSelected())
			explorer.setNetworkTrace(true);
		else
			explorer.setNetworkTrace(false);
	}

	protected final void showError(String error) {
		showErrorWithDetail(error, null);
	}

	protected final void showErrorWithDetail(String error, String detail) {
		// The argument is a message key, not display text. The lookup result is logged before the
		// fallback, so an empty lookup is logged as "Error: " and only the dialog gets the general
		// default message.
		String localizedError = explorer.lookupMessage(error);
		explorer.log(new StringBuffer().append("Error: ").append(localizedError).toString(), 3);
		if (localizedError == null || localizedError.equals(""))
			localizedError = explorer.lookupMessage("common.error.general.default");
		// With a detail, the dialog text has four lines: the localized message, the raw detail,
		// and the two names OafErrorMessages derives from it. For example, key k with detail d
		// shows "msg(k)\nd\noaf(d)\nexe(d)".
		if (detail != null) {
			OafErrorMessages errorDetails = new OafErrorMessages();
			String message = new StringBuffer().append(localizedError).append("\n").append(
					detail).toString();
			explorer.log(new StringBuffer().append("Error message: '").append(detail).append(
					"'").toString(), 3);
			message = new StringBuffer().append(message).append("\n").append(
					errorDetails.getOafErrorNameFromPhoneErrorString(detail)).toString();
			message = new StringBuffer().append(message).append("\n").append(
					errorDetails.getExeErrorNameFromPhoneErrorString(detail)).toString();
			localizedError = message;
		}
		JOptionPane.showMessageDialog(this, localizedError, explorer
				.getString("guitool.error.name"), JOptionPane.ERROR_MESSAGE);
	}

}
