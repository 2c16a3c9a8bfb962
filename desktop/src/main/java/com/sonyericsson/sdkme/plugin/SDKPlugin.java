/*
 * Connects the workbench to a phone, and acts as this UI plugin's bundle activator and
 * early-startup hook. start builds the ToolAssistant and CommandInterpreter. The first
 * refreshDevice(boolean) call with an active window creates the status line and the device output
 * console. Most user actions go through performDeviceTask, which runs one AbstractOperation at a
 * time under the workbench progress service. The query methods send "about", "midlets" or
 * "instances" through the interpreter and return null on communication or command errors. Profiler
 * sessions are kept per entry point, and dialogs and status text are posted to the UI thread with
 * asyncExec.
 */
package com.sonyericsson.sdkme.plugin;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.OafErrorMessages;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.deviceoperations.AbstractOperation;
import com.sonyericsson.sdkme.deviceoperations.GcOperation;
import com.sonyericsson.sdkme.deviceoperations.InstallOperation;
import com.sonyericsson.sdkme.deviceoperations.MemoryOperation;
import com.sonyericsson.sdkme.deviceoperations.MidletOperation;
import com.sonyericsson.sdkme.deviceoperations.PropertiesOperation;
import com.sonyericsson.sdkme.deviceoperations.RefreshOperation;
import com.sonyericsson.sdkme.deviceoperations.ResourceMonitorOperation;
import com.sonyericsson.sdkme.deviceoperations.RmsDeleteOperation;
import com.sonyericsson.sdkme.deviceoperations.StorageOperation;
import com.sonyericsson.sdkme.fileexplorer.Favorite;
import com.sonyericsson.sdkme.fileexplorer.Favorites;
import com.sonyericsson.sdkme.fileexplorer.FileExplorerView;
import com.sonyericsson.sdkme.profiler.FilterDialog;
import com.sonyericsson.sdkme.profiler.Profiler;
import com.sonyericsson.sdkme.resourcemonitor.ResourceMonitorControllerImpl;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorController;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.BundleContext;

public class SDKPlugin extends AbstractUIPlugin implements IStartup {

	/**
	 * Set only while still null, by the constructor or by start, so a later instance never
	 * replaces the first one.
	 */
	private static SDKPlugin plugin;

	private ResourceBundle strings;
	private ResourceBundle imageNames;
	protected ToolAssistant assistant;
	/**
	 * Stays null until start runs, and every query method dereferences it, so none of them may be
	 * called before start.
	 */
	protected CommandInterpreter commandInt = null;
	/**
	 * Changed only by setDeviceConnected, which also starts or stops the console's watching of
	 * System.out.
	 */
	private boolean deviceConnected = false;

	private String lastInstallDir = null;

	protected DeviceExplorerView deviceExplorerView;
	protected FileExplorerView fileExplorerView;
	private ResourceMonitorController resMonController = null;
	/**
	 * Read and written only inside synchronized(this) in performDeviceTask; while true, further
	 * device tasks are dropped rather than queued.
	 */
	protected boolean deviceTaskInProgress;
	SStatusLine statusLine = null;
	/**
	 * Set through getInstance() in refreshDevice; once true, the status line and console are not
	 * built again until start resets it.
	 */
	public boolean startupFinished = false;
	/**
	 * Stays null until the first refreshDevice(boolean) call that finds an active window, so
	 * setDeviceConnected and the error path of execProfile depend on that call.
	 */
	private DeviceOutputConsole phoneOutputConsole;

	/**
	 * Refresh levels handed to RefreshOperation; for example, deployTask asks for REFRESH_TREE and
	 * execProfile for REFRESH_FULL.
	 */
	public static final int REFRESH_NONE = 0;

	public static final int REFRESH_FULL = 1;

	public static final int REFRESH_MIDLETS = 2;

	public static final int REFRESH_TREE = 3;


	/**
	 * Holds at most one Profiler per entry point, because addProfiler stops the session it
	 * replaces. It is a plain HashMap with no locking.
	 */
	Map<Midlet.EntryPoint, Profiler> profilingSessions = new HashMap<Midlet.EntryPoint, Profiler>();

	/**
	 * Each key is resolved through imageNames in initializeImageRegistry and becomes an image
	 * registry key; "phone", for example, is the console icon.
	 */
	String[] globalImagesArray = {
		"midlet", "midlet.active", "midlet.active.paused", "midlet.deploy", "midlet.entrypoint",
		"midlet.pause", "midlet.start", "midlet.profile", "midlet.stop", "phone.refresh",
		"phone", "midlet.resume", "midlet.delete", "folder", "refresh", "settings.icon",
		"log.icon", "memory", "phonestorage", "garbage", "add-fav.icon", "remove-fav.icon",
		"resourcemonitor"
	};
	
	public static SDKPlugin getInstance()
	{
		// Logs instead of throwing, so callers get null if neither the constructor nor start has
		// run.
		if (plugin == null)
		{
			System.err.println("SDKplugin instance null");
		}
		return plugin;
	}
	
	public SDKPlugin() {
		super();
		
		// The assistant is still null here, so log drops this message.
		log("SDKPlugin constructor", 3);
		if (plugin == null)
			plugin = this;
		
		Util.getSdkHome();
	}

	/**
	 * Deferred to the UI thread. A refresh happens only when the active perspective's label ends
	 * with "Device Explorer" (the platform's page label no longer carries it).
	 */
	public void earlyStartup() {
		// Posted with asyncExec so that the workbench check and page lookup run on the UI thread
		// after earlyStartup has returned.
		Display.getDefault().asyncExec(new Runnable() {
			public synchronized void run() {
				if (isWorkbenchRunning()) {
					IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
					// Early in startup the window or the page can be null; a null page skips the
					// refresh.
					IWorkbenchPage page = window == null ? null : window.getActivePage();
					if (page != null && page.getPerspective().getLabel().
							endsWith("Device Explorer")) {
						SDKPlugin.getInstance().refreshDevice(true);
					}
				}
			}
		});
	}

	public boolean isWorkbenchRunning()
	{
		return PlatformUI.isWorkbenchRunning();
	}
	
	
	/**
	 * Turns each path into a row of [jad, jar]: a .jar fills index 1 and a .jad fills index 0, so
	 * "a.jad" becomes {path, null}. A path with neither extension keeps the row {null, null}, and
	 * that row is still passed to InstallOperation.
	 */
	public void deployTask(IPath[] files) {
		String[][] arr = new String[files.length][2];

		for (int i = 0; i < files.length; i++) {
			if ("jar".equalsIgnoreCase(files[i].getFileExtension())) {
				arr[i][0] = null;
				arr[i][1] = files[i].toOSString();
			}

			if ("jad".equalsIgnoreCase(files[i].getFileExtension())) {
				arr[i][0] = files[i].toOSString();
				arr[i][1] = null;
			}
		}
		assistant.log("files " + files.length, 0);
		deployTask(arr);
	}

	/**
	 * Rejected entries are skipped while valid ones are still added, and one message is shown if
	 * any entry was rejected. For example, {"C:\apps", "C:\docs\x.txt"} adds only the folder and
	 * reports the other.
	 */
	public void addFavorites(String[] favorites) {
		List<Favorite> favoritesToReallyAdd = new ArrayList<Favorite>();
		boolean isOkToAddToFavorites = true;
		for (int i = 0; i < favorites.length; i++) {
			File file = new File(favorites[i]);
			if (!isOkToAddToFavorites(file)) {
				isOkToAddToFavorites = false;
			} else {
				favoritesToReallyAdd.add(Favorite.forLocation(favorites[i]));
			}
		}
		if (!isOkToAddToFavorites) {
			showMessage("Did not add all favorites",
					"Some (or all) of the favorites you tried to add were not " +
					"folders nor jar/jad files.\n" +
					"These will not be added to the favorites"
			);
		}
		// Runs even when nothing passed the check; refreshFavorites then needs a file explorer
		// view set through setFileExplorerView.
		Favorites.getDefaultInstance().addFavorites(favoritesToReallyAdd.toArray(new Favorite[0]));
		refreshFavorites();
	}

	/**
	 * Implement rules for adding to favorites.  Does not need to be a valid directory.
	 * @param favorite
	 */
	private boolean isOkToAddToFavorites(File favorite) {
		// A path with no parent, such as a root or a bare name like "foo.txt", is accepted without
		// any further check.
		if (favorite.getParentFile() == null) {
			return true;
		}
		// A path that does not exist is not a directory, so it must end in .jar or .jad; an
		// existing directory passes whatever its name.
		if (!favorite.isDirectory()) {
			String name = favorite.getName();
			// Takes the last dot, so "app.v2.jar" yields "jar"; a name with no dot is rejected.
			int ixExtension = name.lastIndexOf(".");
			if (ixExtension == -1) {
				return false;
			}
			String extension = name.substring(ixExtension + 1);
			if (!"jar".equalsIgnoreCase(extension) && !"jad".equalsIgnoreCase(extension)) {
				return false; //Favorite is not a jar nor a jad
			}
		}
		return true;
	}

	public void removeFavorites(String[] favorites) {
		Favorites.getDefaultInstance().removeFavorites(favorites);
		refreshFavorites();
	}

	/**
	 * Runs the install in a forked, non-cancelable progress dialog and blocks until it ends.
	 * Afterwards it asks for a tree-level refresh unless the operation reports a connection
	 * failure. Errors are logged and printed, not rethrown, and "Deploy task done." is logged in
	 * every case.
	 */
	public void deployTask(String[][] files) {
		IProgressService ps = getWorkbench().getProgressService();
		try {
			AbstractOperation operation = new InstallOperation(files);
			assistant.log("Performing task: " + operation, 3);
			ps.run(true, false, operation);
			assistant.log("Reload the list...", 0);
			if (!operation.hasConnectionFailed()) {
				assistant.log("Refreshing device (while deploying midlet)...", 1);
				// This goes through performDeviceTask, so it does nothing if another device task
				// is running or no device explorer view is set.
				this.refreshDevice(REFRESH_TREE);
			}
		} catch (InterruptedException e) {
			assistant.log("Failed to deploy task. InterruptedException:" + e, 0);
			System.err.println("Install task interrupted: " + e.getMessage());
		} catch (InvocationTargetException ex) {
			assistant.log("Failed to deploy task. InvocationTargetException:" + ex,
					3);

			System.err.println("Install task invocation target error: " + ex.getMessage());
			ex.printStackTrace();
		}
		assistant.log("Deploy task done.", 0);
	}

	public ToolAssistant getAssistant() {
		return assistant;
	}

	public CommandInterpreter getCommandInterpreter() {
		return commandInt;
	}

	public String getLastInstallDir() {
		return lastInstallDir;
	}

	/**
	 * Returns the name of the phone connected as a String. Uses DeviceCommUtils to find the name of
	 * the device.
	 *
	 * @param pm Progressmonitor for reporting progress.
	 * @return A String containing the name of the currently connected phone.
	 */

	public String getPhoneName(IProgressMonitor pm) {
		SimpleNode n;
		Phone phone = null;
		// Returned when the response node's name is not "about".
		String name = "Unknown";

		pm.subTask("Querying phone...");

		String logfileName = Util.getSdkHome();
		logfileName += Util.getConfiguration().getProperty("logfile.deviceexplorer");

		pm.subTask("Sending command...");
		n = null;
		try {
			n = commandInt.runCommand("about", null);
		} catch (CommunicationException e) {
			assistant.log("communication exception querying about: " + e.toString(), 3);
			// Returns null rather than "Unknown" when the command fails, so callers must handle
			// both outcomes.
			return null;
		} catch (CommandException e) {
			assistant.log("command exception querying about: " + e.toString(), 3);
			return null;
		}
		pm.subTask("Received response.");

		// Compares the root node name without regard to case; any other name leaves the default in
		// place.
		if (n.getName().equalsIgnoreCase("about")) {
			try {
				// If parsing throws, phone stays null, and that null is what matchDevice then
				// receives.
				phone = DeviceCommUtils.parsePhone(n);
			} catch (Exception e) {
				System.err.println("error parsing phone");
			}
			name = DeviceCommUtils.matchDevice(phone);
		}
		return name;
	}

	/**
	 * Returns all present details of the phone connected as a Phone object. Sends the "about"
	 * command to the device.
	 *
	 * @param pm Progressmonitor for reporting progress.
	 * @return The parsed phone details, or null if the query failed.
	 */
	public Phone getPhoneAbout(IProgressMonitor pm) {
		SimpleNode n;
		Phone phone = null;

		pm.subTask("Querying phone...");

		String logfileName = Util.getSdkHome();
		logfileName += Util.getConfiguration().getProperty("logfile.deviceexplorer");

		pm.subTask("Sending command...");
		n = null;
		try {
			n = commandInt.runCommand("about", null);
		} catch (CommunicationException e) {
			assistant.log("communication exception querying about: " + e.toString(), 3);
			return null;
		} catch (CommandException e) {
			assistant.log("command exception querying about: " + e.toString(), 3);
			return null;
		}
		pm.subTask("Received response.");

		// If the name does not match or parsing fails, phone stays null and null is returned, the
		// same result as a failed command.
		if (n.getName().equalsIgnoreCase("about")) {
			try {
				phone = DeviceCommUtils.parsePhone(n);
			} catch (Exception e) {
				System.err.println("error parsing phone");
			}
		}
		return phone;
	}

	public String getResourceString(String name) {
		// ResourceBundle.getString throws MissingResourceException for a key it does not hold.
		return strings.getString(name);
	}

	public String getResponseString(String name) {
		return assistant.getResponseString(name);
	}

	public ResourceBundle getStrings() {
		return strings;
	}

	public void log(String msg, int priority) {
		// Drops messages silently until start has created the assistant.
		if (assistant != null)
			assistant.log(msg, priority);
	}

	/**
	 * Queries the device for new midlet information and returns a Simplenode to be parsed.
	 *
	 * @param pm IProgressMonitor to report progress to.
	 * @return A node containing response from the device.
	 */
	public SimpleNode queryMidletsInfo(IProgressMonitor pm) {
		SimpleNode n = null;

		pm.subTask("Requesting information from device...");

		try {
			// Reads the interpreter from the static instance, and pm is used only for the subtask
			// label.
			n = plugin.getCommandInterpreter().runCommand("midlets", null);
		} catch (CommunicationException e) {
			assistant.log("communication exception querying "
				+ "for midlets: " + e.toString(), 3);
			// A failed query gives null instead of a node, so callers must check for it.
			return null;
		} catch (CommandException e) {
			assistant.log("command exception querying "
				+ "for midlets: " + e.toString(), 3);
			return null;
		}
		return n;
	}

	/**
	 * Queries the device for new midlet instance information and returns a Simplenode to be parsed.
	 *
	 * @return A node containing response from the device.
	 */
	public SimpleNode queryInstances() {
		SimpleNode n;
		n = null;
		try {
			// Sends "instances"; on failure it logs the same "for midlets" text as
			// queryMidletsInfo and returns null.
			n = plugin.getCommandInterpreter().runCommand("instances", null);
		} catch (CommunicationException e) {
			assistant.log("communication exception querying "
				+ "for midlets: " + e.toString(), 3);
			return null;
		} catch (CommandException e) {
			assistant.log("command exception querying "
				+ "for midlets: " + e.toString(), 3);
			return null;
		}
		return n;
	}

	public void refreshDevice(boolean startup) {

		// One-time UI setup: the status line, then the output console with the "phone" image, then
		// the startup flag. With no active window it returns without refreshing and without
		// setting the flag, so the next call tries again. The status line is created before that
		// check, so each such retry builds a new one.
		if (!startupFinished) {
			IWorkbench wb = getWorkbench();
			if (wb != null) {
				getInstance().statusLine = new SStatusLine();
				IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
				if (window == null)
					return;
				getInstance().phoneOutputConsole = new DeviceOutputConsole("Sony Ericsson mobile device output",
						getInstance().getImageRegistry().getDescriptor("phone"));
				getInstance().statusLine.init(window);
				getInstance().statusLine.run(null);

				getInstance().startupFinished = true;
			}
		}

		// With no device explorer view set, no refresh happens even after setup.
		if (deviceExplorerView != null) {
			performDeviceTask(new RefreshOperation(startup));
		}
	}

	/**
	 * Skips the one-time setup; level should be one of the REFRESH_ constants.
	 */
	public void refreshDevice(int level) {

		if (deviceExplorerView != null) {
			performDeviceTask(new RefreshOperation(level));
		}
	}

	public void refreshFavorites() {
		// Requires setFileExplorerView to have been called first.
		fileExplorerView.refreshFavorites();
	}

	public DeviceExplorerView registerDeviceExplorer() {
		return deviceExplorerView;
	}

	public ResourceBundle returnImageNames() {
		return imageNames;
	}

	public void setAssistant(ToolAssistant assistant) {
		this.assistant = assistant;
	}

	/**
	 * (Re)set the deviceExploreView. Use if you have more than one
	 * DeviceExplorerView open. The last one called with setDeviceExploreView
	 * will recieve the commands.
	 *
	 * @param deviceExploreView The view to use for subsequent commands.
	 */
	public void setDeviceExploreView(DeviceExplorerView deviceExploreView) {
		this.deviceExplorerView = deviceExploreView;
	}


	public void setLastInstallDir(String lastInstallDir) {
		this.lastInstallDir = lastInstallDir;
	}

	public void setFileExplorerView(FileExplorerView fileExplorerView)
	{
		this.fileExplorerView = fileExplorerView;
	}

	/**
	 * Builds the text from "guitool.command.<command>.name" and "common.status.<code>". For
	 * example, command "start" with code "0" only shows "<name>: <status>" in the status line. Any
	 * other code also opens an error dialog with the status and info extended by OafErrorMessages,
	 * and logs that info. code must not be null.
	 */
	public void setStatusFromCode(String command, String code, String info) {
		String commandName = "";

		if (command != null) {
			commandName = getResourceString("guitool.command." + command + ".name");
			commandName = commandName + ": ";
		}
		String response = getResponseString("common.status." + code);
		log(commandName + (response != null ? response : ""), 3);
		setStatusString(commandName + (response != null ? response : ""));

		if (!code.equals("0")) {
			if (info == null) {
				info = "";
			}
			info = OafErrorMessages.appendErrorMessage(info);

			if (response != null) {
				showError(response + "\n" + info);
			} else {
				showError(info);
			}
			if (!info.equals("")) {
				// Newlines are flattened so the log entry stays on a single line.
				info = info.replace('\n', ' ');
				assistant.log(commandName + info, 3);
			}
		}
	}

	public void setStatusString(final String s) {
		// The runnable reads statusLine only when it runs, so it relies on refreshDevice having
		// created the status line by then.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				SDKPlugin.this.statusLine.showMessage(s, false, null);
			}
		});

	}

	public void setStatusError(final String s) {
		// Same as setStatusString, except that the message is flagged as an error.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				SDKPlugin.this.statusLine.showMessage(s, true, null);
			}
		});
	}

	public void setStrings(ResourceBundle strings) {
		this.strings = strings;
	}

	public void showError(String message) {
		showError(message, null);
	}



	public void showError(String error, String info) {
		if (info == null) {
			info = "";
		}

		// A null info becomes empty, so an error with no info still ends in "\n".
		final String message = error + "\n" + info;

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The active shell is looked up when the runnable runs; the dialog title comes
				// from "guitool.error.name".
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().
					getActiveShell(), getResourceString("guitool.error.name"), message);
			}

		});
	}

	public void showFaultyResponse(SimpleNode responseNode) {
		showError(assistant.formatResponse(responseNode), null);
	}

	public void showMessage(final String message) {
		// Uses the fixed title "Device Explorer"; the two-argument overload takes a
		// caller-supplied header.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().
					getActiveShell(), "Device Explorer", message);
			}

		});
	}

	public void showMessage(final String header, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().
					getActiveShell(), header, message);
			}

		});
	}



	public void start(BundleContext context) throws Exception {
		super.start(context);
		if (plugin == null)
			plugin = this;

		String logfileName = Util.getConfiguration().getProperty("logfile.deviceexplorer");
		// Cleared so the next refreshDevice(boolean) builds the status line and console again.
		startupFinished = false;

		int logLevel;
		try {
			String level = Util.getConfiguration().getProperty("deviceexplorer.loglevel");
			logLevel = Logger.stringToThresholdLevel(level, 0);
		} catch (NumberFormatException e) {
			logLevel = 0;
		}

		try {
			assistant = new ToolAssistant();
			commandInt = new CommandInterpreter(assistant);
			assistant.log("SDKPlugin: new ResourceMonitorControllerImpl()", 3);
			try {
				// If this fails, it is logged and start continues with resMonController null,
				// which execMonitor later passes to ResourceMonitorOperation.
				resMonController = new ResourceMonitorControllerImpl();
			} catch (Exception exception) {
				assistant.log("SDKPlugin failed, " + exception.getMessage(), 3);
			}
			assistant.log("BundleContext: " + context, 0);

			assistant.log("DefBundle: " + context.getBundle(), 0);

			strings = Util.getInterfaceStrings();
			imageNames = Util.getImageNames();

		} catch (Exception exception) {
			log("Exception in SDKPlugin: " + exception.toString(), 3);
		}
	}

	public void stop(BundleContext context) throws Exception {
		// Profiler sessions and the console's watching are stopped before the superclass shuts the
		// bundle down.
		stopProfilingSessions();
		if (phoneOutputConsole != null) {
			phoneOutputConsole.stopWatchingSystemOut();
		}
		super.stop(context);
	}

	/**
	 * The flag is checked and set under this lock, and the operation runs forked with no cancel
	 * button while the lock is still held; finally clears the flag on every path. Because the lock
	 * is reentrant, a nested call on the same thread reaches the check and is dropped, while a
	 * call from another thread waits for the lock.
	 */
	private void performDeviceTask(AbstractOperation command) {
		log("Performing device task: " + command, 3);
		synchronized (this) {
			if (deviceTaskInProgress) {
				log("DeviceTask not started (already in progress).", 3);
				return;
			}
			deviceTaskInProgress = true;
			log("Performing device task. Getting progress service... ", 0);
			IWorkbench wb = PlatformUI.getWorkbench();
			IProgressService ps = wb.getProgressService();
			try {
				log("Performing device task. run... ", 0);
				// Blocks until the operation ends; anything the operation throws arrives wrapped
				// in InvocationTargetException.
				ps.run(true, false, command);
			} catch (InterruptedException ex) {
				log("Performing task: command=" + command + " gives InterruptedException.",
						0);
				deviceTaskInProgress = false;
			} catch (InvocationTargetException ex) {
				log("Performing task: command=" + command + " gives InvocationTargetException.",
						3);
				System.err.println("Device task invocation target error: " + ex.getMessage());
				ex.printStackTrace();
				deviceTaskInProgress = false;
			} finally {
				deviceTaskInProgress = false;
			}
		}
		log("Performing device task(" + command + "). done. ", 2);
	}

	/**
	 * As execStop: with nothing selected, the device-wide command (removeall, resumeall, pauseall)
	 * is sent and the view is refreshed.
	 */
	public void execDelete() {
		execOneOrAll("remove");
	}

	public void execResume() {
		execOneOrAll("resume");
	}

	public void execPause() {
		execOneOrAll("pause");
	}

	/**
	 * With an entry point selected, the action is sent as is (for example "pause"). Otherwise
	 * "all" is appended ("pauseall") and the device is refreshed with startup false. A device
	 * explorer view must be set.
	 */
	private void execOneOrAll(String action) {
		if (getDeviceExplorerView().getSelectedEntryPoint() != null) {
			performDeviceTask(new MidletOperation(action));
		} else {
			performDeviceTask(new MidletOperation(action + "all"));
			this.refreshDevice(false);
		}
	}

	public void execRun() {
		performDeviceTask(new MidletOperation("start"));
	}

	/**
	 * The "profile" task runs before the selection is read, so it runs even when nothing is
	 * selected. With a selected entry point, a Profiler starts and a FilterDialog lets the user
	 * choose methods; cancel (null) stops the profiler. Otherwise the exclusion list is sent, the
	 * session is stored, a full refresh runs, and the operation's stored result is handled for the
	 * entry point's id.
	 */
	public void execProfile() {
		SimpleNode responseNode = null;
		MidletOperation midletOp = new MidletOperation("profile");
		performDeviceTask(midletOp);
		Midlet.EntryPoint entryPoint = getDeviceExplorerView().getSelectedEntryPoint();
		if (entryPoint != null) {
			Profiler profiler = new Profiler(entryPoint);
			try {
				Map<Integer, String> methods = profiler.start();
				FilterDialog dialog = new FilterDialog(getDeviceExplorerView().parent.getShell());
				List<Integer> methodIds = dialog.open(methods);
				if (methodIds == null) {
					profiler.stop();
				} else {
					profiler.sendExclusionList(methodIds);
					addProfiler(entryPoint, profiler);
					refreshDevice(REFRESH_FULL);
					responseNode = midletOp.getResult();
					midletOp.handleResponse(responseNode, entryPoint.getId());
				}
			} catch (IOException ioException) {
				// An IO failure is reported to the output console and the status line, and the
				// profiler is stopped.
				getPhoneOutputConsole().addText(ioException.getMessage());
				setStatusError("Profiling: Command failed");
				profiler.stop();
			}
		}
	}

	private void addProfiler(Midlet.EntryPoint entryPoint, Profiler profiler) {
		// put returns the earlier session for the same entry point, which is then stopped so only
		// the new one stays active.
		Profiler previous = profilingSessions.put(entryPoint, profiler);
		log("EntryPoint at start: " +  entryPoint, 0);
		if (previous != null) {
			previous.stop();
			previous = null;
		}
	}

	public Profiler removeProfiler(Midlet.EntryPoint entryPoint) {
		// Removes the session without stopping it; the caller gets the returned Profiler.
		return profilingSessions.remove(entryPoint);
	}

	public Set<Midlet.EntryPoint> getProfilingEntryPoints() {
		// HashMap.keySet is a live view, so later adds and removes show through it.
		return profilingSessions.keySet();
	}

	public Profiler getProfiler(Midlet.EntryPoint entryPoint) {
		return profilingSessions.get(entryPoint);
	}

	public void execGc() {
		performDeviceTask(new GcOperation());
	}

	public void execMemory() {
		performDeviceTask(new MemoryOperation());
	}

	public void execStorage() {
		performDeviceTask(new StorageOperation());

	}

	public void execRmsDelete() {
		performDeviceTask(new RmsDeleteOperation());
	}

	public void execMonitor() {
		try {
			// If the ResourceMonitorOperation constructor throws IOException, it is logged and no
			// task runs.
			performDeviceTask(new ResourceMonitorOperation(resMonController));
		} catch (IOException ioException) {
			assistant.log("Error performing task " + ioException.getMessage(), 2);
		}
	}

	public void execProperties() {
		// Runs the properties query, then shows its result in a blocking SWT message box titled
		// from the view's resource strings. It needs a device explorer view and an active shell.
		PropertiesOperation propOp = new PropertiesOperation();
		performDeviceTask(propOp);
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		MessageBox mBox = new MessageBox(shell);
		mBox.setText(deviceExplorerView.getResourceStrings().getString(
			"guitool.properties.windowname"));
		mBox.setMessage(propOp.getResult());
		mBox.open();
	}

	/**
	 * With a selection, "stop" is sent and that entry's profiler is stopped. Otherwise "stopall"
	 * is sent, every session is stopped and the device is refreshed. In both cases the sessions
	 * stay in the map.
	 */
	public void execStop() {
		Midlet.EntryPoint entryPoint = getDeviceExplorerView().getSelectedEntryPoint();
		log("EntryPoint at stop: " +  entryPoint, 0);
		if (entryPoint != null) {
			performDeviceTask(new MidletOperation("stop"));
			Profiler profiler = profilingSessions.get(entryPoint);
			if (profiler != null) {
				profiler.stop();
			}
		} else {
			performDeviceTask(new MidletOperation("stopall"));
			stopProfilingSessions();
			this.refreshDevice(false);
		}
	}

	private void stopProfilingSessions() {
		for (Profiler profiler : profilingSessions.values()) {
			profiler.stop();
		}
	}

	/**
	 * Each key's path comes from imageNames, which start loads, and is resolved inside the bundle.
	 * If a lookup throws, the trace is printed and the key is registered with a null URL.
	 */
	protected synchronized void initializeImageRegistry(ImageRegistry reg) {
		for (String imageName : globalImagesArray) {
			URL iconURL = null;
			try {
				iconURL = getBundle().getResource(imageNames.getString(imageName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			reg.put(imageName, ImageDescriptor.createFromURL(iconURL));
		}
	}

	/**
	 * Action callbacks that do nothing; refreshDevice calls run(null) right after init, and here
	 * that has no effect.
	 */
	class SStatusLine extends SDKStatusLine {

		public void run(IAction action) {
		}

		public void selectionChanged(IAction action, ISelection selection) {
		}
	}

	public DeviceExplorerView getDeviceExplorerView() {
		return deviceExplorerView;
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	/**
	 * Needs the console created by refreshDevice. Connecting also enables the view's actions;
	 * disconnecting leaves them as they are.
	 */
	public void setDeviceConnected(final boolean connected) {
		this.deviceConnected = connected;
		if (connected) {
			phoneOutputConsole.startWatchingSystemOut();
			deviceExplorerView.enableActions();

		} else {
			phoneOutputConsole.stopWatchingSystemOut();
		}
	}

	public DeviceOutputConsole getPhoneOutputConsole() {
		return phoneOutputConsole;
	}
	
	public void setPathPreference(String path) {
		// Stored under the key "SEMC" in the workbench preference store; getPathPreference reads
		// the same key.
		PlatformUI.getPreferenceStore().setValue("SEMC", path);
	}
	
	public String getPathPreference() {
		String s = PlatformUI.getPreferenceStore().getString("SEMC");
		// An unset preference comes back as an empty string
		if (s == null || s.length() == 0)
			s = Util.getSdkHome();
		return s;
	}

}
