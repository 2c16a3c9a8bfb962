/*
 * Actions begin on the event thread, which makes any choice needed (files, an entry, the selected
 * suite) and then hands the command to a new worker thread. The worker runs perform, which sends
 * the command and prints the formatted reply. For connect, refresh, disconnect, install and
 * remove, perform also rebuilds the phone and application list and posts showTree back to the
 * event thread. The connection and selection state held here drive updateControls, which enables
 * or disables the actions. Failures are logged and shown in an error dialog.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppEntry;
import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.device.DeviceSession;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Controller of the GUI tool: it owns the device session, the window with its device tree and
 * output console, and the actions of the menus and of the tree's popup menu. Device commands go
 * through the session (CommandSender, one connection to the Connection Proxy a command); each
 * action runs them off the event thread and writes the formatted reply to the console.
 */
public final class DeviceExplorer {
  private final ToolAssistant assistant;
  private final DeviceSession session;

  GuiToolFrame frame;
  DeviceTreePanel treePanel;
  OutputConsole console;

  /**
   * Only refresh sets this to true, and only after it succeeds; disconnect sets it to false.
   * updateControls reads it.
   */
  private boolean connected = false;
  /**
   * Written by refresh or disconnect on a worker thread and read by showTree on the event thread.
   * refresh replaces phone and categories only after both replies have parsed.
   */
  Phone phone = null;
  List categories = new ArrayList();
  /**
   * Set by the tree through the setters below. showTree resets both to null whenever the tree is
   * rebuilt.
   */
  private Application selectedCategory = null;
  private AppEntry selectedMidlet = null;

  private Command connectAction;
  private Command disconnectAction;
  private Command refreshAction;
  private Command deviceInfoAction;
  private Command installAction;
  private Command startAction;
  private Command stopAction;
  private Command pauseAction;
  private Command resumeAction;
  private Command deleteAction;
  private Command rmsDeleteAction;
  private Command propertiesAction;
  private Command exitAction;
  private Command clearAction;
  private Command memoryAction;
  private Command storageAction;
  private Command gcAction;

  public DeviceExplorer(ToolAssistant assistant) {
    this.assistant = assistant;
    this.session = new DeviceSession(assistant);
  }

  /**
   * Starts the tool: -Dsdkhome=<dir> names the SDK home whose lib/sdkme.properties gives the
   * Connection Proxy's tool port.
   */
  public static void main(String[] args) {
    final DeviceExplorer explorer = new DeviceExplorer(new ToolAssistant());
    explorer.assistant.setLogPriority(Util.getSetting("guitool.loglevel", "ALL"));
    // Swing components are created on the event thread, so the window is built there rather than
    // on the main thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        explorer.createWindow();
      }
    });
  }

  final void createWindow() {
    // Every action must exist before updateControls runs at the end of this method, because it
    // dereferences each of them.
    connectAction = new Command("connect", "guitool.command.connect");
    disconnectAction = new Command("disconnect", "guitool.command.disconnect");
    refreshAction = new Command("refresh", "guitool.viewmenu.refresh");
    deviceInfoAction = new Command("about", "guitool.command.about");
    installAction = new Command("install", "guitool.command.install");
    startAction = new Command("start", "guitool.command.start");
    stopAction = new Command("stop", "guitool.command.stop");
    pauseAction = new Command("pause", "guitool.command.pause");
    resumeAction = new Command("resume", "guitool.command.resume");
    deleteAction = new Command("remove", "guitool.command.remove");
    rmsDeleteAction = new Command("rmsdelete", "guitool.command.rmsdelete");
    propertiesAction = new Command("properties", "guitool.command.properties");
    exitAction = new Command("exit", "guitool.command.exit");
    clearAction = new Command("clear", "guitool.viewmenu.clear");
    memoryAction = new Command("memory", "guitool.commandmenu.memory");
    storageAction = new Command("storage", "guitool.commandmenu.storage");
    gcAction = new Command("gc", "guitool.commandmenu.gc");
    try {
      // The panel's constructor can throw ExpandVetoException. It is rethrown unchecked with only
      // its text, so startup fails.
      treePanel = new DeviceTreePanel(this);
    } catch (javax.swing.tree.ExpandVetoException e) {
      throw new IllegalStateException(e.toString());
    }
    console = new OutputConsole(this, assistant);
    frame = new GuiToolFrame(this);
    frame.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, console),
        BorderLayout.CENTER);
    // Runs before the frame is shown, so the window first appears with connect enabled and the
    // device and suite actions disabled.
    updateControls();
    frame.pack();
    frame.setVisible(true);
  }

  // ---- strings, images, log, settings

  public final String getString(String key) {
    return assistant.getResponseStrings().getString(key);
  }

  /** Null when the key is missing. */
  public final String lookupMessage(String key) {
    return assistant.getResponseString(key);
  }

  public final String getResourcePath(String key) {
    return Util.getImageNames().getString(key);
  }

  public final void log(String message, int priority) {
    assistant.log(message, priority);
  }

  public final String getLogFileName() {
    return assistant.getLogger().getLogFile().getPath();
  }

  public final boolean isKvmTrace() {
    // Read by start, which adds the t flag when this is on. It is off unless the setting says
    // otherwise.
    return Util.getBooleanSetting("setting.kvm.trace", false);
  }

  public final void setKvmTrace(boolean on) {
    Util.setBooleanSetting("setting.kvm.trace", on);
  }

  public final boolean isNetworkTrace() {
    // Read by start, which adds the s flag when this is on.
    return Util.getBooleanSetting("setting.kvm.serialntwk", false);
  }

  public final void setNetworkTrace(boolean on) {
    Util.setBooleanSetting("setting.kvm.serialntwk", on);
  }

  /**
   * Stops console output, then the session, then disposes the window and closes the log before
   * exiting the process with status 0. Only console is checked for null.
   */
  public final void shutdown() {
    if (console != null) {
      console.stop();
    }
    session.disconnect();
    frame.dispose();
    assistant.getLogger().close();
    System.exit(0);
  }

  // ---- menus and actions

  public final Action getFileMenuFirstItem() { return installAction; }
  public final Action getFileMenuSecondItem() { return startAction; }
  public final Action getFileMenuThirdItem() { return stopAction; }
  public final Action getFileMenuFourthItem() { return pauseAction; }
  public final Action getFileMenuFifthItem() { return resumeAction; }
  public final Action getFileMenuSixthItem() { return deleteAction; }
  public final Action getFileMenuSeventhItem() { return rmsDeleteAction; }
  public final Action getFileMenuEighthItem() { return propertiesAction; }
  public final Action getFileMenuLastItem() { return exitAction; }
  public final Action getViewMenuFirstItem() { return refreshAction; }
  public final Action getViewMenuSecondItem() { return clearAction; }
  public final Action getCommandMenuFirstItem() { return memoryAction; }
  public final Action getCommandMenuSecondItem() { return storageAction; }
  public final Action getCommandMenuThirdItem() { return gcAction; }

  public final Action getConnectAction() { return connectAction; }
  public final Action getDisconnectAction() { return disconnectAction; }
  public final Action getRefreshAction() { return refreshAction; }
  public final Action getDeviceInfoAction() { return deviceInfoAction; }
  public final Action getInstallAction() { return installAction; }
  public final Action getStartAction() { return startAction; }
  public final Action getDeleteAction() { return deleteAction; }

  // ---- selection

  public final void setSelectedCategory(Application category) {
    selectedCategory = category;
  }

  public final void setSelectedMidlet(AppEntry midlet) {
    selectedMidlet = midlet;
  }

  /** Enables the actions that fit the connection state and the selection in the tree. */
  public final void updateControls() {
    // Connect is enabled only while disconnected. Exit and clear are not touched here, so they
    // stay enabled.
    connectAction.setEnabled(!connected);
    Command[] device = { disconnectAction, refreshAction, deviceInfoAction, installAction,
        stopAction, pauseAction, resumeAction, memoryAction, storageAction, gcAction };
    for (int i = 0; i < device.length; i++) {
      device[i].setEnabled(connected);
    }
    // Suite actions also need a selected application. selectedMidlet is not checked, so a selected
    // entry alone does not enable them.
    Command[] suite = { startAction, deleteAction, rmsDeleteAction, propertiesAction };
    for (int i = 0; i < suite.length; i++) {
      suite[i].setEnabled(connected && selectedCategory != null);
    }
  }

  // ---- device commands

  /**
   * Reads the phone (about) and its applications (midlets) into the tree's data.
   */
  final void refresh() throws CommunicationException, CommandException {
    // The about reply must parse as a phone. If it does not, the formatted reply becomes the error
    // text.
    SimpleNode about = session.getQueries().execute("about");
    Phone newPhone = DeviceCommUtils.parsePhone(about);
    if (newPhone == null) {
      throw new CommunicationException(assistant.formatResponse(about));
    }
    SimpleNode reply = session.getDeviceManager().listMidlets(null);
    List midlets = DeviceCommUtils.parseMidlets(reply);
    if (midlets == null) {
      throw new CommunicationException(assistant.formatResponse(reply));
    }
    List newCategories = new ArrayList();
    for (Iterator i = midlets.iterator(); i.hasNext();) {
      Midlet midlet = (Midlet)i.next();
      // Each suite becomes an Application bound to the device manager, with its entry points added
      // as entries in the order given.
      Application app = new Application(session.getDeviceManager(), midlet.getName(),
          midlet.getId());
      app.setVendor(midlet.getVendor());
      app.setVersion(midlet.getVersion());
      for (Iterator e = midlet.entryPoints(); e.hasNext();) {
        Midlet.EntryPoint entry = (Midlet.EntryPoint)e.next();
        app.addEntry(entry.getName(), entry.getId());
      }
      newCategories.add(app);
    }
    // State changes only after both replies have parsed, so an exception above leaves the old
    // phone, list and flag in place. Connect and refresh share this method, and it is the one
    // place that sets connected.
    phone = newPhone;
    categories = newCategories;
    connected = true;
  }

  /**
   * Installs a jar, or a jad and its jar, after the storage check; waits for the handset's reply.
   * The storage warning, if any, goes to the console.
   */
  final SimpleNode install(List files) throws Exception {
    ProgressMonitor monitor = new ProgressMonitor();
    // The file list is copied before the call, so the caller's list reaches the device manager
    // unchanged.
    String warning = session.getDeviceManager().installWithCallback(new ArrayList(files), monitor);
    if (warning != null) {
      print(warning);
    }
    // Polls every 100 ms until the monitor holds a reply or reports progress -1. There is no time
    // limit, so the worker waits for as long as neither happens.
    while (monitor.getResponse() == null && monitor.getProgress() != -1) {
      Thread.sleep(100);
    }
    // Progress -1 with no reply counts as a failed install. The message may be null, because
    // lookupMessage returns null for a missing key.
    if (monitor.getResponse() == null) {
      throw new CommunicationException(lookupMessage("guitool.install.error"));
    }
    return monitor.getResponse();
  }

  /**
   * Starts one entry of an application, with the trace switches as start flags.
   */
  final SimpleNode start(AppEntry entry) throws Exception {
    // Trace switches become flags: kvm trace adds t and network trace adds s, so both on gives ts.
    // With neither on, an empty flags argument is still passed after the entry id.
    String flags = "";
    if (isKvmTrace()) {
      flags = flags + "t";
    }
    if (isNetworkTrace()) {
      flags = flags + "s";
    }
    List args = new ArrayList();
    args.add(entry.getId());
    args.add(flags);
    return entry.getApplication().start(args);
  }

  /**
   * Stops console output before dropping the session. It then clears the phone and list, so
   * showTree draws the not-connected root.
   */
  private void disconnect() {
    console.stop();
    session.disconnect();
    connected = false;
    phone = null;
    categories = new ArrayList();
  }

  /** The entry to start: the selected one, else one the user picks from the selected suite. */
  private AppEntry chooseEntry() {
    // A selected entry is started directly. Otherwise the user picks one of the selected suite's
    // entries, and actionPerformed does nothing if the result is null.
    if (selectedMidlet != null) {
      return selectedMidlet;
    }
    List entries = new ArrayList();
    // Start is enabled only while an application is selected, so selectedCategory is set when this
    // runs.
    for (Iterator i = selectedCategory.entryIterator(); i.hasNext();) {
      entries.add(i.next());
    }
    ListDialog.initialize(entries.toArray(), getString("guitool.command.start.name"),
        getString("guitool.command.start.tooltip"));
    return ListDialog.showDialog();
  }

  private List chooseFiles() {
    final JadFilter jads = new JadFilter();
    final JarZipFilter jars = new JarZipFilter();
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(getString("guitool.install.name"));
    chooser.setMultiSelectionEnabled(true);
    // Directories are accepted so the user can browse, along with names the jad and jar/zip
    // filters match.
    chooser.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() || jads.matchesExtension(f.getName())
            || jars.matchesExtension(f.getName());
      }

      public String getDescription() {
        return getString("guitool.install.name");
      }
    });
    // Cancelling or closing the dialog returns null, so no install runs.
    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    // The jad goes first: install takes "jad jar" or a lone jar.
    File[] chosen = chooser.getSelectedFiles();
    List files = new ArrayList();
    // Example: choosing app.jar and then app.jad gives [app.jad, app.jar]. Non-jad files keep
    // their selection order.
    for (int i = 0; i < chosen.length; i++) {
      if (jads.matchesExtension(chosen[i].getName())) {
        files.add(0, chosen[i].getPath());
      } else {
        files.add(chosen[i].getPath());
      }
    }
    return files;
  }

  /**
   * perform calls this from a worker thread, so the text is appended on the event thread.
   */
  private void print(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        console.appendText(text + "\n");
      }
    });
  }

  /**
   * Rebuilds the tree from phone and categories on the event thread. The selection is then cleared
   * and updateControls disables the suite actions until something is selected again.
   */
  private void showTree() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (phone != null) {
          treePanel.setRootInfo(phone);
        } else {
          treePanel.rootNode.setUserObject(getString("guitool.tree.notconnected"));
        }
        treePanel.setCategories(categories);
        selectedCategory = null;
        selectedMidlet = null;
        updateControls();
      }
    });
  }

  /**
   * Runs on its own thread; the choices (files, entry) are made on the event thread before.
   */
  private void perform(String id, Object choice) throws Exception {
    // Connect and refresh both reread the device. Only connect starts console output, and only if
    // it is not already running.
    if (id.equals("connect") || id.equals("refresh")) {
      refresh();
      if (id.equals("connect") && !console.running) {
        console.start();
      }
      showTree();
    } else if (id.equals("disconnect")) {
      disconnect();
      showTree();
    } else if (id.equals("install")) {
      print(assistant.formatResponse(install((List)choice), true));
      // After an install the device is reread, so the tree shows the new suite.
      refresh();
      showTree();
    } else if (id.equals("start")) {
      if (!console.running) {
        console.start();
      }
      // Starting an entry also starts the console if needed, so the application's output appears.
      print(assistant.formatResponse(start((AppEntry)choice)));
    } else if (id.equals("remove")) {
      List item = new ArrayList();
      // The suite is removed by its jar name, not its id, and the device is then reread.
      item.add(((Application)choice).getJarName());
      print(assistant.formatResponse(session.getDeviceManager().remove(item)));
      refresh();
      showTree();
    } else if (id.equals("rmsdelete")) {
      print(assistant.formatResponse(((Application)choice).deleteRmsData()));
    } else if (id.equals("properties")) {
      print(assistant.formatResponse(((Application)choice).fetchDetails(), true));
    } else {
      // about, stop, pause, resume, memory, storage, gc: the command alone (stop, pause and
      // resume without an id reach every instance)
      print(assistant.formatResponse(session.sendCommand(id, null), true));
    }
  }

  /** One action of the menus or the popup menu, named from the string table. */
  private final class Command extends AbstractAction {
    /**
     * The command name that actionPerformed and perform switch on. The key passed in is used only
     * for the label and mnemonic.
     */
    private final String id;

    Command(String id, String key) {
      super(getString(key + ".name"));
      this.id = id;
      // The mnemonic is the upper-cased first character of the .mnemonic string. An empty string
      // throws StringIndexOutOfBoundsException during createWindow.
      putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(getString(key + ".mnemonic")
          .charAt(0))));
    }

    public void actionPerformed(ActionEvent e) {
      // Exit and clear act at once on the event thread and never reach perform.
      if (id.equals("exit")) {
        shutdown();
        return;
      }
      if (id.equals("clear")) {
        console.clearText();
        return;
      }
      final Object choice;
      // Dialogs open here on the event thread. Remove, rmsdelete and properties take the selected
      // application, and other commands pass their own id so that choice is non-null.
      if (id.equals("install")) {
        choice = chooseFiles();
      } else if (id.equals("start")) {
        choice = chooseEntry();
      } else if (id.equals("remove") || id.equals("rmsdelete") || id.equals("properties")) {
        choice = selectedCategory;
      } else {
        choice = id;
      }
      // A cancelled file or entry dialog gives null, and the action ends here.
      if (choice == null) {
        return;
      }
      // Each action runs on its own thread named after its command, so two actions can be in
      // progress at once.
      new Thread(new Runnable() {
        public void run() {
          try {
            perform(id, choice);
          } catch (final Exception ex) {
            // The failure is logged at priority 3 and then reported on the event thread, with the
            // exception message as the detail.
            log("GUI tool: " + id + " failed: " + ex, 3);
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                frame.showErrorWithDetail("guitool.error.see_log", ex.getMessage());
              }
            });
          }
        }
      }, "DeviceExplorer " + id).start();
    }
  }
}
