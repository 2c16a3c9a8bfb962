/*
 * Eclipse plug-in activator and static hub for the device tools. start builds the ToolAssistant,
 * CommandInterpreter, resource monitor and resource bundles, and the views register themselves
 * through setters. Device commands are DeviceOperation objects funneled through runDeviceTask,
 * which runs them in the workbench progress service and refuses a new one while one is flagged as
 * running. The first successful refreshDevice(boolean) call also does the lazy UI setup (startup
 * action, output console) that setDeviceConnected and execProfile depend on. Dialogs and status
 * text are posted to the UI thread with asyncExec, and profilers are kept in a map keyed by midlet
 * entry point.
 */
package com.sonyericsson.sdkme.plugin;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.ErrorMessages;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.ProxyInfo;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.fileexplorer.Favorite;
import com.sonyericsson.sdkme.fileexplorer.Favorites;
import com.sonyericsson.sdkme.fileexplorer.FileExplorerView;
import com.sonyericsson.sdkme.operation.DeviceInfoRefresh;
import com.sonyericsson.sdkme.operation.DeviceOperation;
import com.sonyericsson.sdkme.operation.GcOperation;
import com.sonyericsson.sdkme.operation.InstallOperation;
import com.sonyericsson.sdkme.operation.MemoryReportOperation;
import com.sonyericsson.sdkme.operation.MidletOperation;
import com.sonyericsson.sdkme.operation.PropertiesOperation;
import com.sonyericsson.sdkme.operation.ResourceMonitorOperation;
import com.sonyericsson.sdkme.operation.RmsDeleteOperation;
import com.sonyericsson.sdkme.operation.StorageOperation;
import com.sonyericsson.sdkme.profiler.FilterDialog;
import com.sonyericsson.sdkme.profiler.MidletProfiler;
import com.sonyericsson.sdkme.resourcemonitor.ResourceMonitorController;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.MidletEntry;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used
 * in the desktop.
 */
public class SDKPlugin extends AbstractUIPlugin implements IStartup {
    /**
     * Both action callbacks are empty, so running or selecting the action has no effect through
     * this class.
     */
    class SStatusLine extends SDKStatusLine {

        public void run(IAction action) {
        }

        @Override
        public void selectionChanged(IAction action, ISelection selection) {
        }
    }

    /**
     * Set by whichever of the constructor or start first finds it null; a later plug-in object
     * never replaces it.
     */
    private static SDKPlugin instance;

    private ToolAssistant assistant;

    /**
     * Built in start from the assistant, so the query methods below only work after start has run.
     */
    private CommandInterpreter commandInterpreter = null;

    private boolean deviceConnected = false;

    private String lastInstallDir = null;

    private DeviceExplorerView deviceExplorerView;
    private FileExplorerView fileExplorerView;

    /**
     * Stays null when its construction in start throws.
     */
    private ResourceMonitorController resourceMonitor = null;

    /** Keep track of if we have a device task running or not. */
    private boolean deviceTaskRunning;
    /**
     * Interface strings loaded in start; getResourceString needs this to have been filled.
     */
    private ResourceBundle strings;
    /**
     * Maps each key in imageKeys to a bundle-relative image path, read by initializeImageRegistry.
     */
    private ResourceBundle imageNames;
    /**
     * Created and run by refreshDevice(boolean) during its one-time setup.
     */
    NoOpWindowAction startupTask = null;
    /**
     * Reset to false in start and set true only after the lazy setup in refreshDevice(boolean) has
     * completed.
     */
    public boolean startupFinished = false;
    /**
     * When no instance exists yet it only prints a warning and still returns null, so early
     * callers must cope with null.
     */
    public static SDKPlugin getInstance() {
        if (instance == null) {
            System.err.println("SDKplugin instance null");
        }
        return instance;
    }

    /**
     * Created only during the lazy setup in refreshDevice(boolean), so it is null until then; stop
     * checks for that, setDeviceConnected does not.
     */
    private DeviceOutputConsole phoneOutputConsole;

    /**
     * Refresh types handed to DeviceInfoRefresh through refreshDevice(int); this class itself uses
     * REFRESH_TREE after an install and REFRESH_FULL after profiling starts.
     */
    public static final int REFRESH_NONE = 0;
    public static final int REFRESH_FULL = 1;
    public static final int REFRESH_MIDLETS = 2;
    public static final int REFRESH_TREE = 3;

    /**
     * Maps a MidletEntry to its MidletProfiler; lookups rely on MidletEntry's equals and hashCode,
     * and values are cast back on the way out.
     */
    private Map profilers = new HashMap();

    /**
     * Constructor.
     */
    public SDKPlugin() {
        super();
        // assistant is still null at this point, so log's null check drops this message.
        log("SDKPlugin constructor", 3);
        // The first constructed object wins; start makes the same check.
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * Only queues a DeviceRefreshTask on the UI thread with asyncExec, so the work runs later on
     * the display thread, not inside this call.
     */
    public void earlyStartup() {
        // invoked asynchronously after the UI is created and initialized early.
        Display.getDefault().asyncExec(new DeviceRefreshTask(this));

    }

    public boolean isWorkbenchRunning() {
        return PlatformUI.isWorkbenchRunning();
    }

    /**
     * Builds the [jad, jar] rows deployTask(String[][]) expects, one row per path and never
     * pairing files: {a.jad, b.jar} becomes {{"a.jad", null}, {null, "b.jar"}}. A path with any
     * other extension leaves both slots of its row null. toOSString gives platform separators.
     */
    public void deployTask(IPath[] paths) {
        String[][] s = new String[paths.length][2];

        for (int i = 0; i < paths.length; i++) {
            if (paths[i].getFileExtension().equalsIgnoreCase("jar")) {
                s[i][0] = null;
                s[i][1] = paths[i].toOSString();
            }

            if (paths[i].getFileExtension().equalsIgnoreCase("jad")) {
                s[i][0] = paths[i].toOSString();
                s[i][1] = null;
            }
        }
        assistant.log("files " + paths.length, 0);

        deployTask(s);
    }
    /**
     * Adds the given locations to the favorites. Only folders and jar/jad
     * files are accepted.
     * @param favoritesToAdd paths of the locations to add.
     */
    public void addFavorites(String[] favoritesToAdd) {
        // create the favorites
        List validatedFavoritesToAdd = new ArrayList();
        // Cleared when any entry is rejected; rejected entries are skipped, the valid ones are
        // still added, and one summary dialog follows.
        boolean success = true;
        for (int i = 0; i < favoritesToAdd.length; i++) {
            File f = new File(favoritesToAdd[i]);
            // Directories and entries with no parent skip the extension test, so a bare name such
            // as "notes.txt" is accepted; everything else must end in jar or jad,
            // case-insensitive.
            if (null != f.getParentFile() && !f.isDirectory()) {
                // plain files must have a jar or jad extension
                String name = f.getName();
                // The extension is everything after the last dot, so "app.v2.jar" yields "jar".
                int dot = name.lastIndexOf(".");
                // No dot yields a null extension, which both comparisons below treat as a
                // mismatch, so "README" is rejected; "app." yields "" and is rejected too.
                String extension = dot == -1 ? null : name.substring(dot + 1);
                if (!"jar".equalsIgnoreCase(extension) && !"jad".equalsIgnoreCase(extension)) {
                    success = false;
                    continue;
                }
            }
            // The string exactly as given is stored, not a normalized path.
            validatedFavoritesToAdd.add(Favorite.forLocation(favoritesToAdd[i]));
        }

        // The dialog is queued asynchronously, so it can appear after the valid favorites have
        // been saved and the view refreshed.
        if (!success)
            showMessage("Did not add all favorites",
                    "Some (or all) of the favorites you tried to add were not folders nor jar/jad files.\nThese will not be added to the favorites");
        // Runs even when nothing passed validation, in which case an empty array is added and the
        // view still refreshed.
        Favorites.getDefaultInstance().addFavorites(
                (Favorite[])validatedFavoritesToAdd.toArray(new Favorite[0]));
        refreshFavorites();
    }

    /**
     * Removes the given favorites.
     * @param favoritesToRemove an array of strings denoting the favorites' paths.
     */
    public void removeFavorites(String[] favoritesToRemove) {
        // Paths are passed on as given, without the validation addFavorites applies.
        Favorites.getDefaultInstance().removeFavorites(favoritesToRemove);
        refreshFavorites();
    }
    /**
     * Installs the given jad/jar pairs on the device.
     * @param s pairs of jad path (index 0) and jar path (index 1).
     */
    public void deployTask(String[][] s) {
        // The install bypasses runDeviceTask, so it neither checks nor sets deviceTaskRunning and
        // can overlap a running device task.
        IProgressService progressService = getWorkbench()
                .getProgressService();

        try {
            DeviceOperation task = new InstallOperation(s);
            assistant.log("Performing task: " + task, 3);
            // fork=true runs the install off the calling thread and cancelable=false offers no
            // cancel; the call returns only when the operation ends.
            progressService.run(true, false, task);
            assistant.log("Reload the list...", 0);
            // The tree is refreshed only when isAvailable is false after the run;
            // refreshDevice(int) in turn does nothing while no device explorer view is registered.
            if ( ! task.isAvailable() ) {
                assistant.log("Refreshing device (while deploying midlet)...", 1); 
                refreshDevice(SDKPlugin.REFRESH_TREE);
            }
        } catch (InterruptedException e) {
            // Failures are logged and printed but never shown to the user, and the method still
            // reaches its final log line.
            assistant.log("Failed to deploy task. InterruptedException:" + e,
                    0);
            System.err.println("Install task interrupted: " + e.getMessage());
        } catch (InvocationTargetException e) {
            assistant.log("Failed to deploy task. InvocationTargetException:"
                    + e, 3);
            System.err.println("Install task invocation target error: "
                    + e.getMessage());
            e.printStackTrace();
        }

        assistant.log("Deploy task done.", 0);
    }

    public ToolAssistant getAssistant() {
        return assistant;
    }

    /**
     * Get the command interpreter used by the plugin.
     *
     * @return The plugin's command interpreter.
     */
    public CommandInterpreter getCommandInterpreter() {
        return commandInterpreter;
    }

    /**
     * @return Returns the lastInstallDir.
     */
    public String getLastInstallDir() {
        return lastInstallDir;
    }

    /**
     * Helper method for retrieving a human-oriented name identifying the
     * currently connected phone (if any).
     *
     * @return A human-oriented phone name string, as returned by the phone's
     * about command.
     */
    public String getPhoneName(IProgressMonitor monitor) {

        // Returned when the reply's root tag is not "about"; command or communication failures
        // return null instead, so callers must handle both.
        String name = "Unknown";
        monitor.subTask("Querying phone...");
        String sdkHome = Util.getSdkHome();
        String tmpLog = sdkHome
                + Util.getConfiguration().getProperty(
                "logfile.deviceexplorer");
        monitor.subTask("Sending command...");
        XmlNode xmlDoc = null;

        try {
            // Sends the device's about command with no arguments and waits for the parsed XML
            // reply.
            xmlDoc = commandInterpreter.runCommand("about", null, null);
        } catch (CommunicationException cie) {
            assistant.log(
                    "communication exception querying about: "
                    + cie.toString(), 3);
            return null;
        } catch (CommandException cee) {
            assistant.log("command exception querying about: "
                    + cee.toString(), 3);
            return null;
        }
        monitor.subTask("Received response.");
        ProxyInfo info = null;
        // A parse failure only prints to stderr, leaving info null when it is handed to
        // getDisplayName.
        if (xmlDoc.getTag().equalsIgnoreCase("about")) {
            try {
                info = CommonUtils.parseAboutInfo(xmlDoc);
            } catch (Exception e) {
                System.err.println("error parsing phone");
            }
            name = CommonUtils.getDisplayName(info);
        }

        return name;
    }

    /**
     * Helper method for retrieving the phone's current about info.
     *
     * @param monitor
     *            Some monitor where work is reported in the waiting.
     * @return A ProxyInfo with info of currently connected device, or null if
     *         the query failed.
     */
    public ProxyInfo getPhoneAbout(IProgressMonitor monitor) {
        // Same query as getPhoneName but returns the parsed ProxyInfo, which is null on a failed
        // command, a reply not tagged "about", or a parse failure.
        monitor.subTask("Querying phone...");
        String sdkHome = Util.getSdkHome();
        String tmpLog = sdkHome
                + Util.getConfiguration().getProperty(
                "logfile.deviceexplorer");

        monitor.subTask("Sending command...");
        XmlNode xmlDoc = null;

        try {
            xmlDoc = commandInterpreter.runCommand("about", null, null);
        } catch (CommunicationException cie) {
            assistant.log(
                    "communication exception querying about: "
                    + cie.toString(), 3);
            return null;
        } catch (CommandException cee) {
            assistant.log("command exception querying about: "
                    + cee.toString(), 3);
            return null;
        }
        monitor.subTask("Received response.");
        ProxyInfo info = null;

        if (xmlDoc.getTag().equalsIgnoreCase("about")) {
            try {
                info = CommonUtils.parseAboutInfo(xmlDoc);
            } catch (Exception e) {
                System.err.println("error parsing phone");
            }
        }

        return info;
    }

    /**
     * A plain ResourceBundle lookup, so an unknown key throws MissingResourceException rather than
     * returning null.
     */
    public String getResourceString(String key) {
        return strings.getString(key);
    }

    /**
     * setStatusFromCode treats a null result from the assistant as "no message".
     */
    public String getResponseString(String messageKey) {
        return assistant.getMessage(messageKey);
    }
    /**
     * @uml.property name="strings"
     */
    public ResourceBundle getStrings() {
        return strings;
    }

    /**
     * Messages are silently dropped until start has created the assistant; the verbosity number is
     * passed through unchanged.
     */
    public void log(String message, int verbosity) {
        if (assistant != null) {
            assistant.log(message, verbosity);
        }
    }


    /**
     * Queries the device for its installed midlets.
     *
     * @param monitor monitor where progress is reported.
     * @return the device's response, or null if the query failed.
     */
    public XmlNode queryMidletsInfo(IProgressMonitor monitor) {
        // A null result means the query failed; a non-null one is the raw reply whatever its tag,
        // left for the caller to check.
        XmlNode xmlDoc = null;

        monitor.subTask("Requesting information from device...");

        try {
            xmlDoc = instance.getCommandInterpreter().runCommand("midlets",
                    null, null);
        } catch (CommunicationException cie) {
            assistant.log(
                    "communication exception querying for midlets: "
                    + cie.toString(), 3);
            return null;
        } catch (CommandException cee) {
            assistant.log("command exception querying for midlets: "
                    + cee.toString(), 3);
            return null;
        }

        return xmlDoc;
    }


    /**
     * Queries the device for its running midlet instances.
     *
     * @return the device's response, or null if the query failed.
     */
    public XmlNode queryInstances() {
        // Same pattern as queryMidletsInfo for the "instances" command, without progress
        // reporting.
        XmlNode xmlDoc = null;

        try {
            xmlDoc = instance.getCommandInterpreter().runCommand("instances",
                    null, null);
        } catch (CommunicationException cie) {
            assistant.log(
                    "communication exception querying for midlets: "
                    + cie.toString(), 3);
            return null;
        } catch (CommandException cee) {
            assistant.log("command exception querying for midlets: "
                    + cee.toString(), 3);
            return null;
        }

        return xmlDoc;
    }

    /**
     * The first call that finds an active window performs the one-time UI setup; every call that
     * gets past it then queues a refresh if a device explorer view is registered.
     */
    public void refreshDevice(boolean force) {
        if (!startupFinished) {
            // With no workbench, setup is skipped, startupFinished stays false and setup is tried
            // again on the next call.
            IWorkbench wb = getWorkbench();
            if (wb != null) {
                // Lazy start: run the startup action once in the active window.
                getInstance().startupTask = new NoOpWindowAction(this);
                IWorkbenchWindow activeWindow = getWorkbench().getActiveWorkbenchWindow();
                // With no active window the method returns early, skipping the refresh as well;
                // the next call creates a fresh startupTask.
                if (activeWindow == null) {
                    return;
                }
                // Created before setDeviceConnected can use it; its icon is the "phone"
                // descriptor, and fetching the image registry triggers initializeImageRegistry on
                // first use.
                getInstance().phoneOutputConsole =
                    new DeviceOutputConsole("Sony Ericsson mobile device output", getInstance()
                        .getImageRegistry().getDescriptor("phone"));

                getInstance().startupTask.init(activeWindow);
                // The action is run with a null IAction argument.
                getInstance().startupTask.run(null);
                // Set only after init and run return, so an exception in either leaves the flag
                // false and the setup is repeated next time.
                getInstance().startupFinished = true;

            }
        }

        // Skipped silently while no device explorer view has been registered.
        if (deviceExplorerView != null)
            runDeviceTask(new DeviceInfoRefresh(force));
    }
    /**
     * Refreshes the device information with the given refresh type.
     */
    public void refreshDevice(int refreshType) {
        // Unlike the boolean overload, this never performs the startup setup.
        if (deviceExplorerView != null)
            runDeviceTask(new DeviceInfoRefresh(refreshType));
    }

    public void refreshFavorites() {
        // Requires setFileExplorerView to have been called first.
        fileExplorerView.refreshFavorites();
    }

    /**
     * Only returns the current view; the view is registered through setDeviceExploreView.
     */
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
     * Registering a view enables both refreshDevice overloads, which do nothing while this is
     * null.
     */
    public void setDeviceExploreView(DeviceExplorerView view) {
        deviceExplorerView = view;
    }

    public void setLastInstallDir(String lastInstallDir) {
        this.lastInstallDir = lastInstallDir;
    }

    /**
     * Set the file explorer view.
     */
    public void setFileExplorerView(FileExplorerView view) {
        this.fileExplorerView = view;
    }

    /**
     * Updates the processes statusline based on the response from a command.
     *
     * @param command
     *            The command responsible for the status change.
     * @param status
     *            The status code received.
     * @param details
     *            Human friendly error details (if available).
     */
    public void setStatusFromCode(String command, String status, String details) {
        // The command name is read from guitool.command.<command>.name and followed by ": "; a
        // null command leaves the prefix empty.
        String commandName = "";

        if (command != null) {
            commandName = getResourceString("guitool.command." + command
                    + ".name")
                    + ": ";
        }

        String statusMessage = null;
        // Reads common.status.<status>; status "0" reads common.status.0. A null result is shown
        // and logged as an empty string.
        statusMessage = getResponseString("common.status." + status);
        log(commandName + ((statusMessage != null) ? statusMessage : ""),
                3);
        setStatusString(commandName
                + ((statusMessage != null) ? statusMessage : ""));
        // show an error dialogue if commands status is anything but "0".
        if (status.equals("0") == false) {
            // Any status other than "0" is an error: the decorated details go to an error dialog,
            // prefixed by the status message when one exists; null details count as empty.
            if (details == null) {
                details = "";
            }
            String message = ErrorMessages.decorateErrorMessage(details);

            if (statusMessage != null) {
                showError(statusMessage + "\n" + message);
            } else {
                showError(message);
            }

            // log error output to command console as well
            if (message.equals("") == false) {
                // Newlines become spaces so the message fits one log line; nothing is logged when
                // the decorated message is empty.
                String cleanMessage = message.replace('\n', ' ');
                assistant.log(commandName + cleanMessage, 3);
            }
        }
    }

    /**
     * Posted to the UI thread with asyncExec, so it returns before the status line changes and can
     * be called from a worker thread.
     */
    public void setStatusString(String s) {
        Display.getDefault().asyncExec(new InfoStatusTask(this, s));
    }

    public void setStatusError(String s) {
        Display.getDefault().asyncExec(new ErrorStatusTask(this, s));
    }
    /**
     * @param strings
     * @uml.property name="strings"
     */
    public void setStrings(ResourceBundle strings) {
        this.strings = strings;
    }

    public void showError(String s) {
        showError(s, null);
    }

    /**
     * A null details becomes empty, so the dialog text is always message, newline, details;
     * showError("Boom") shows "Boom\n".
     */
    public void showError(String message, String details) {
        if (details == null)
            details = "";

        final String message2 = message + "\n" + details;

        Display.getDefault()
                .asyncExec(new ErrorDialogTask(this, message2));
    }

    /**
     * The assistant turns the whole response into the error text.
     */
    public void showFaultyResponse(XmlNode doc) {
        String error = assistant.formatResponse(doc);
        showError(error, null);
    }

    public void showMessage(String s) {
        Display.getDefault().asyncExec(new DeviceExplorerInfoTask(this, s));
    }

    public void showMessage(final String header, final String message) {
        Display.getDefault().asyncExec(new InfoDialogTask(this, header, message));
    }

    /**
     * Keys registered by initializeImageRegistry; each must also exist in the imageNames bundle,
     * which supplies its path. "phone" provides the output console's icon.
     */
    private String[] imageKeys = new String[]{
            "midlet", //$NON-NLS-1$
            "midlet.active", //$NON-NLS-1$
            "midlet.active.paused", //$NON-NLS-1$
            "midlet.deploy", //$NON-NLS-1$
            "midlet.entrypoint", //$NON-NLS-1$
            "midlet.pause", //$NON-NLS-1$
            "midlet.start", //$NON-NLS-1$
            "midlet.profile", //$NON-NLS-1$
            "midlet.stop", //$NON-NLS-1$
            "phone.refresh", //$NON-NLS-1$
            "phone", //$NON-NLS-1$
            "midlet.resume", //$NON-NLS-1$
            "midlet.delete", //$NON-NLS-1$
            "folder", //$NON-NLS-1$
            "refresh", //$NON-NLS-1$
            "settings.icon", //$NON-NLS-1$
            "log.icon", //$NON-NLS-1$
            "memory", //$NON-NLS-1$
            "phonestorage", //$NON-NLS-1$
            "garbage", //$NON-NLS-1$
            "add-fav.icon", //$NON-NLS-1$
            "remove-fav.icon", //$NON-NLS-1$
            "resourcemonitor", //$NON-NLS-1$
    };

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        if (instance == null)
            instance = this;

        String logFileDeviceExplorer = Util.getConfiguration().getProperty(
                "logfile.deviceexplorer");

        startupFinished = false; // Do this BEFORE any fancy init!!!
        // A NumberFormatException from parsing the log level is ignored and start carries on.
        try {
            String logFileLevel = Util.getConfiguration().getProperty(
                    "deviceexplorer.loglevel");
            Logger.stringToThresholdLevel(logFileLevel, 0);
        } catch (NumberFormatException ex) {
            // ignore that.
        }

        // Any exception here is only logged, and log needs the assistant, so a failure in the
        // ToolAssistant constructor goes unrecorded; fields after the failing step, such as
        // strings and imageNames, stay null.
        try {
            assistant = new ToolAssistant();
            // Perform plugin initialization
            commandInterpreter = new CommandInterpreter(assistant);

            assistant.log("SDKPlugin: new ResourceMonitorControllerImpl()",
                    3);
            // A monitor failure is caught separately so the bundles below still load;
            // resourceMonitor then stays null.
            try {
                resourceMonitor = new ResourceMonitorController();
            } catch (Exception ex) {
                assistant.log("SDKPlugin failed, " + ex.getMessage(),
                        3);
            }

            assistant.log("BundleContext: " + context, 0);
            assistant.log("DefBundle: " + context.getBundle(), 0);
            // getResourceString and initializeImageRegistry depend on these bundles.
            strings = Util.getInterfaceStrings();
            imageNames = Util.getImageNames();
        } catch (Exception ex) {
            log("Exception in SDKPlugin: " + ex.toString(), 3);
        }
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Profilers are stopped and the console stops watching System.out before the bundle shuts
        // down; the null check covers a session in which the lazy setup in refreshDevice(boolean)
        // never ran.
        stopAllProfilers();
        if (phoneOutputConsole != null) {
            phoneOutputConsole.stopWatchingSystemOut();
        }
        super.stop(context);
    }

    /**
     * Performs a device task, protecting it from concurrency problems.
     * @param operation the command to perform..
     */
    private void runDeviceTask(DeviceOperation operation) {
        log("Performing device task: " + operation, 3);
        // The guard and the whole blocking run sit inside synchronized(this), so another thread
        // calling in waits for the operation to finish, while a nested call on the same thread
        // reenters the lock, sees the flag set and returns without running.
        synchronized (this) {
            if (deviceTaskRunning) {
                log("DeviceTask not started (already in progress).",
                        3);
                return;
            } else {
                deviceTaskRunning = true;
                log("Performing device task. Getting progress service... ",
                        0);
                IWorkbench wb = PlatformUI.getWorkbench();
                IProgressService progressService = wb.getProgressService();
                try {
                    log("Performing device task. run... ", 0);
                    // Same progress-service settings as deployTask: run off the calling thread,
                    // with no cancel.
                    progressService.run(true, false, operation);
                } catch (InterruptedException e) {
                    log("Performing task: command=" + operation
                            + " gives InterruptedException.", 0);
                    deviceTaskRunning = false;
                } catch (InvocationTargetException e) {
                    log("Performing task: command=" + operation
                            + " gives InvocationTargetException.",
                            3);
                    System.err.println("Device task invocation target error: "
                            + e.getMessage());
                    e.printStackTrace();
                    deviceTaskRunning = false;
                } finally {
                    // Clears the flag on every exit, including success and unchecked exceptions.
                    deviceTaskRunning = false;
                }
            }
        }

        log("Performing device task(" + operation + "). done. ",
                2);
    }
    /**
     * Remove the selected midlet(s).
     */
    public void execDelete() {
        // Like resume, pause and start below, this sends one command name through MidletOperation
        // and the runDeviceTask guard, so it is dropped while another device task is running.
        runDeviceTask(new MidletOperation("remove"));
    }
    /**
     * Resume the selected midlet(s).
     */
    public void execResume() {
        runDeviceTask(new MidletOperation("resume"));
    }
    /**
     * Pause the selected midlet(s).
     */
    public void execPause() {
        runDeviceTask(new MidletOperation("pause"));
    }
    /**
     * Start the selected midlet(s).
     */
    public void execRun() {
        runDeviceTask(new MidletOperation("start"));
    }

    /**
     * Starts profiling of the selected entry point.
     */
    public void execProfile() {
        MidletProfiler profiler;
        MidletEntry entryPoint = null;

        // The profile command goes through the guard first; the rest runs whenever an entry point
        // is selected, even if that task was refused or failed.
        MidletOperation task = new MidletOperation("profile");
        runDeviceTask(task);
        // Needs a registered device explorer view; the selection is read after the profile task
        // has returned.
        if ((entryPoint = getDeviceExplorerView().getSelectedEntryPoint()) != null) {
            profiler = new MidletProfiler(entryPoint);

            // startProfiling reports what can be filtered on, and the dialog returns the user's
            // choice.
            try {
                // Let's find out what we can filter on..
                Map available = profiler.startProfiling();

                FilterDialog d = new FilterDialog(getDeviceExplorerView().parent.getDisplay().getActiveShell());
                List selected = d.showFilterDialog(available);

                // A null selection stops profiling and leaves the profiler map untouched.
                if (selected == null) {
                    profiler.stopProfiling();
                    return;
                }

                profiler.startCollecting(selected);
                // put returns any profiler already stored for this entry point; it is stopped so
                // only the newest one keeps collecting.
                MidletProfiler old = (MidletProfiler) profilers.put(entryPoint, profiler);
                log("EntryPoint at start: " + entryPoint, 0);

                if (old != null) {
                    old.stopProfiling();
                }
                // The full refresh runs before the profile task's stored response is handled with
                // the entry point's key.
                refreshDevice(SDKPlugin.REFRESH_FULL);
                task.handleResponse(task.getResponse(), entryPoint.getKey());
            } catch (IOException e) {
                // Only IOException is handled: its message goes to the output console, which
                // exists only after the lazy setup, and profiling stops; a profiler that failed
                // before put was never stored.
                getPhoneOutputConsole().addText(e.getMessage());
                setStatusError("Profiling: Command failed");
                profiler.stopProfiling();

            }
        }
    }

    /**
     * The removed profiler is returned without being stopped; stopping it is up to the caller.
     */
    public MidletProfiler removeProfiler(MidletEntry entry) {
        return (MidletProfiler) profilers.remove(entry);
    }

    /**
     * HashMap.keySet is a live view, so later puts and removes show through it, and removing a key
     * from it removes that profiler.
     */
    public Set getProfilingEntryPoints() {
        return profilers.keySet();
    }

    public MidletProfiler getProfiler(MidletEntry entryPoint) {
        return (MidletProfiler)profilers.get(entryPoint);
    }


    /**
     * Run the garbage collector on the device.
     */
    public void execGc() {
        runDeviceTask(new GcOperation());
    }

    /**
     * Request a memory report from the device.
     */
    public void execMemory() {
        runDeviceTask(new MemoryReportOperation());
    }
    public void execStorage() {
        runDeviceTask(new StorageOperation());
    }
   /**
     * Delete the record stores of the selection.
     */
    public void execRmsDelete() {
        runDeviceTask(new RmsDeleteOperation());
    }

    public void execMonitor() {
        try {
            // runDeviceTask throws no IOException, so a caught one comes from constructing
            // ResourceMonitorOperation, and in that case no device task starts.
            runDeviceTask(new ResourceMonitorOperation(resourceMonitor));
        } catch (IOException e) {
            assistant.log("Error performing task " + e.getMessage(), 2);
        }
    }


    public void execProperties() {
        // The message box is built after runDeviceTask returns, so getProperties shows whatever
        // the operation stored, and the box still opens if the task was refused; it needs the UI
        // thread and a registered device explorer view for its title.
        PropertiesOperation task = new PropertiesOperation();
        runDeviceTask(task);

        Shell shell= PlatformUI.getWorkbench().getDisplay().getActiveShell();

        MessageBox mb = new MessageBox(shell);
        mb.setText(deviceExplorerView.getResourceStrings().getString("guitool.properties.windowname"));
        mb.setMessage(task.getProperties());
        mb.open();

    }

    public void execStop() {
        MidletEntry entryPoint = getDeviceExplorerView().getSelectedEntryPoint();
        MidletProfiler profiler;
        log("EntryPoint at stop: " + entryPoint, 0);
        if (entryPoint != null) { // Normal stop. Keep the profiling data.
            runDeviceTask(new MidletOperation("stop"));
            // Only the selected entry point's profiler is stopped, and it stays in the map with
            // its data.
            if ((profiler = (MidletProfiler) profilers.get(entryPoint)) != null) {
                profiler.stopProfiling();
            }
        } else { // stop ALL and attemt to clean up i.e. dispose all profiler(s).
            // With no selection all midlets are stopped, every profiler is stopped but kept in the
            // map, and a non-forced refresh follows.
            runDeviceTask(new MidletOperation("stopall"));
            stopAllProfilers();
            refreshDevice(false);
        }
    }

    private void stopAllProfilers() {
        // Stops each stored profiler but leaves every map entry in place.
        for (Iterator iter = profilers.values().iterator(); iter.hasNext();) {
            MidletProfiler profiler = (MidletProfiler) iter.next();
            profiler.stopProfiling();
        }
    }

    /**
     * Initialize the image registry with all the images needed to be used by
     * the plug-in.
     */
    synchronized protected void initializeImageRegistry(ImageRegistry registry) {
        ImageDescriptor imgDesc;

        // AbstractUIPlugin calls this when the image registry is first requested; it needs
        // imageNames from start.
        for (int i = 0; i < imageKeys.length; i++) {
            URL resourcePth = null;
            try {
                // A failed lookup, such as a key missing from imageNames, is printed and leaves
                // the URL null; Bundle.getResource also returns null for a missing resource.
                resourcePth = getBundle()
                        .getResource(imageNames.getString(imageKeys[i]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Even a null URL is passed on, and the resulting descriptor is registered under the
            // key.
            imgDesc = ImageDescriptor.createFromURL(resourcePth);
            registry.put(imageKeys[i], imgDesc);

        }
    }
    /**
     * @return The deviceExplorer.
     */
    public DeviceExplorerView getDeviceExplorerView() {
        return deviceExplorerView;
    }

    /**
     * @return True if a device is currently connected, false otherwise
     */
    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean connected) {
        // Needs phoneOutputConsole from the lazy setup and, when connecting, a registered device
        // explorer view; connecting starts the console watching System.out and enables the view's
        // actions, and disconnecting only stops the watching.
        this.deviceConnected = connected;
        if (connected) {
            phoneOutputConsole.startWatchingSystemOut();
            deviceExplorerView.enableActions();
        } else {
            phoneOutputConsole.stopWatchingSystemOut();
        }
    }

    /**
     * Stores the SDK path preference.
     */
    public void setPathPreference(String path) {
        IPreferenceStore store = PlatformUI.getPreferenceStore();
        // Stored under the key "SEMC", the same key getPathPreference reads.
        store.setValue("SEMC", path);
    }

    public DeviceOutputConsole getPhoneOutputConsole() {
        return phoneOutputConsole;
    }

    public String getPathPreference() {
        IPreferenceStore store = PlatformUI.getPreferenceStore();
        String result = null;
        // an unset preference is returned as an empty string
        if (null == (result = store.getString("SEMC")) || result.length() == 0) {
            // Falls back to the SDK home, so a stored empty string and an unset preference give
            // the same result.
            result = Util.getSdkHome();
        }
        return result;
    }
}
