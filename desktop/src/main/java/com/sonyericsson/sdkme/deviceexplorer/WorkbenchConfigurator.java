/*
 * Configures the Device Explorer workbench window. initialize turns on saving and restoring the
 * workbench state. preWindowOpen sets how the window looks. postWindowOpen removes one help
 * preference page. fillActionBars builds the File, Window and Help menus, but only when the
 * workbench asks for the menu bar. Most menu actions read their labels from the interface strings
 * each time a label is needed. The File menu toggles are stored as boolean settings, so their
 * state lasts beyond the current window.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.AboutDialogSWT;
import com.sonyericsson.sdkme.common.LogViewerSWT;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.FileNotFoundException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * This class specifies what to do when Eclipse starts up etc.
 * 
 */
public class WorkbenchConfigurator extends WorkbenchAdvisor {

    // WORKBENCHADVISOR =======================================================

    @Override
    public void postWindowOpen(IWorkbenchWindowConfigurer configurer)
    {
        // The base advisor runs first; the preference page is removed afterwards, once the
        // workbench and its preference manager exist.
        super.postWindowOpen(configurer);

        // Remove unwanted preference page
        PreferenceManager pm = SDKPlugin.getInstance().getWorkbench()
                .getPreferenceManager();
        // The page is removed by its string id, so it disappears from the preferences dialog
        // whichever plugin contributes it.
        pm.remove("org.eclipse.help.ui.browsersPreferencePage");
    }

    /**
     * @see org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId()
     */
    public String getInitialWindowPerspectiveId()
    {
        // The returned id must match a perspective registered under this id, because the first
        // window opens with that perspective.
        return "com.sonyericsson.sdkme.deviceexplorer.PerspectiveFactory";
    }

    /**
     * @see org.eclipse.ui.application.WorkbenchAdvisor#preWindowOpen(org.eclipse.ui.application.IWorkbenchWindowConfigurer)
     */
    @Override
    public void preWindowOpen(IWorkbenchWindowConfigurer configurer)
    {
        // The flags below are set on the configurer after the base advisor has applied its
        // defaults.
        super.preWindowOpen(configurer);

        // These flags are read before the window's controls exist: no cool bar, but a status line.
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(true);
        // The title is a fixed literal, unlike the menu labels, which come from the interface
        // strings.
        configurer.setTitle("Sony Ericsson Device Explorer");
    }

    /**
     * The workbench calls this with a bitmask of the bars to fill; only the menu-bar bit is
     * handled here.
     */
    @Override
    @SuppressWarnings("unused")
    public void fillActionBars(IWorkbenchWindow window,
            IActionBarConfigurer configurer, int flags)
    {
        super.fillActionBars(window, configurer, flags);

        // The action is created before fillMenuBar because createWindowMenu adds this field; the
        // order of these two steps must stay the same.
        if ((flags & FILL_MENU_BAR) != 0)
        {
            resetAction = ActionFactory.RESET_PERSPECTIVE.create(window);
            // This replaces the standard label of the reset-perspective action with "Reset
            // layout".
            resetAction.setText("Reset layout");
            resetAction.setEnabled(true);

            fillMenuBar(window, configurer);
        }
    }
    /**
     * The action is created per window in fillActionBars and read by createWindowMenu, so it stays
     * null until a menu bar has been filled.
     */
    ActionFactory.IWorkbenchAction resetAction;

    // COOL BAR ===============================================================

    private void fillCoolBar(
            @SuppressWarnings("unused") final IWorkbenchWindow window,
            IActionBarConfigurer configurer)
    {
        // The cool bar gets one toolbar, which holds only a "fileStart" group marker that other
        // contributions can attach to.
        ICoolBarManager coolBar = configurer.getCoolBarManager();

        ToolBarManager toolbar = new ToolBarManager();
        toolbar.add(new GroupMarker("fileStart"));

        coolBar.add(toolbar);
    }

    // MENU BAR ================================================================

    private void fillMenuBar(IWorkbenchWindow window,
            IActionBarConfigurer configurer)
    {
        // The menus are added left to right in this order: File, Window, Help.
        IMenuManager menuBar = configurer.getMenuManager();
        menuBar.add(createFileMenu(window));
        menuBar.add(createWindowMenu(window));
        menuBar.add(createHelpMenu(window));
    }

    /**
     * Create the file menu.
     * 
     * @param window
     *            The window.
     * @return The menu manager.
     */
    private MenuManager createFileMenu(final IWorkbenchWindow window)
    {
        // The menu id "file" is the standard workbench id for this menu, so contributions aimed at
        // the File menu find it.
        MenuManager menu = new MenuManager("File", "file");
        // The "additions" marker sits at the top, above the install entry, as the attachment point
        // for contributed items.
        menu.add(new GroupMarker("additions"));

        menu.add(new Separator());
        // This group marker uses a name containing a space; contributions must use exactly "Phone
        // Options" to land here.
        menu.add(new GroupMarker("Phone Options"));

        // The label is computed in getText on each request, so a change in the interface strings
        // shows up without rebuilding the menu.
        Action installAction = new Action() {
            public String getText()
            {
                return Util.getInterfaceStrings().getString(
                        "guitool.command.install.name");
            }

            @Override
            public void run()
            {
                // The install dialog is parented to the shell that is active when the action runs,
                // which is the workbench window in the usual case.
                Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();

                DEInstallDialog deInstallDialog = new DEInstallDialog(
                        shell, SDKPlugin.getInstance());
                deInstallDialog.open();
            }
        };
        menu.add(installAction);
        menu.add(new Separator());

        // The action flips the stored "setting.kvm.serialntwk" flag and then reports the new
        // state. For example, a stored false becomes true, so the dialog shows the label followed
        // by the "isenabled" text.
        Action changeSerialNetworkingAction = new Action() {
            public String getText()
            {
                return Util.getInterfaceStrings().getString(
                        "guitool.filemenu.sntwk.name");
            }

            @Override
            public void run()
            {
                // The flag is negated from its current stored value, and false is used when
                // nothing is stored yet. The value is then read back, so the message reflects what
                // the setting store actually holds.
                Util.setBooleanSetting("setting.kvm.serialntwk", !Util
                        .getBooleanSetting("setting.kvm.serialntwk", false));
                boolean enabled = Util.getBooleanSetting(
                        "setting.kvm.serialntwk", false);
                if (enabled)
                {
                    MessageDialog.openInformation(Display.getCurrent()
                            .getActiveShell(), this.getText(), this.getText()
                            + " "
                            + Util.getInterfaceStrings().getString(
                                    "guitool.filemenu.isenabled"));
                }
                else
                {
                    MessageDialog.openInformation(Display.getCurrent()
                            .getActiveShell(), this.getText(), this.getText()
                            + " "
                            + Util.getInterfaceStrings().getString(
                                    "guitool.filemenu.isdisabled"));
                }
            }
        };
        // The checked state is taken from the setting once, when the menu is built; running the
        // action does not call setChecked again.
        changeSerialNetworkingAction.setChecked(Util.getBooleanSetting(
                "setting.kvm.serialntwk", false));

        menu.add(changeSerialNetworkingAction);

        // This toggle works the same way as the serial networking one, but uses the
        // "setting.kvm.trace" flag.
        Action changeKvmTraceAction = new Action() {
            public String getText()
            {
                return Util.getInterfaceStrings().getString(
                        "guitool.filemenu.kvmtrace.name");
            }

            @Override
            public void run()
            {
                Util.setBooleanSetting("setting.kvm.trace", !Util
                        .getBooleanSetting("setting.kvm.trace", false));
                boolean enabled = Util.getBooleanSetting("setting.kvm.trace", false);
                if (enabled)
                {
                    MessageDialog.openInformation(Display.getCurrent()
                            .getActiveShell(), this.getText(), this.getText()
                            + " "
                            + Util.getInterfaceStrings().getString(
                                    "guitool.filemenu.isenabled"));
                }
                else
                {
                    MessageDialog.openInformation(Display.getCurrent()
                            .getActiveShell(), this.getText(), this.getText()
                            + " "
                            + Util.getInterfaceStrings().getString(
                                    "guitool.filemenu.isdisabled"));
                }
            }
        };

        changeKvmTraceAction.setChecked(Util.getBooleanSetting(
                "setting.kvm.trace", false));
        menu.add(changeKvmTraceAction);

        menu.add(new Separator());
        // The standard Quit action is created for this window and placed after a separator, near
        // the bottom of the File menu.
        menu.add(ActionFactory.QUIT.create(window));

        // The "fileEnd" marker is the final item, so contributions to it appear after Quit.
        menu.add(new GroupMarker("fileEnd"));

        return menu;
    }

    /**
     * Create the window menu.
     * 
     * @param window
     *            The window.
     * @return The menu manager.
     */
    private MenuManager createWindowMenu(final IWorkbenchWindow window)
    {
        // The Window menu holds the reset action created in fillActionBars, followed by the list
        // of open workbench windows.
        MenuManager menu = new MenuManager("Window", "window");

        menu.add(resetAction);

        menu.add(ContributionItemFactory.OPEN_WINDOWS.create(window));
        return menu;
    }

    /**
     * Create the help menu.
     * 
     * @param window
     *            The window.
     * @return The menu manager.
     */
    private MenuManager createHelpMenu(final IWorkbenchWindow window)
    {
        MenuManager menu = new MenuManager("Help", "help");
        // The Help entry delegates entirely to Util.showHelp; its label key is
        // "proxy.helpmenu.name".
        Action helpAction = new Action() {

            @Override
            public void run()
            {
                Util.showHelp();
            }

            public String getText()
            {
                return Util.getInterfaceStrings().getString(
                        "proxy.helpmenu.name");
            }
        };
        menu.add(helpAction);
        // Standard help group markers follow the Help entry, so contributed help items appear
        // between it and the Log entry.
        menu.add(new GroupMarker("helpStart"));
        menu.add(new GroupMarker("helpEnd"));
        menu.add(new GroupMarker("additions"));

        Action logAction = new Action() {

            @Override
            public void run()
            {
                LogViewerSWT logViewer = new LogViewerSWT(Display.getCurrent()
                        .getActiveShell());
                try
                {
                    // The log viewer opens on the shared logger. If the log file cannot be found,
                    // an error dialog is shown instead of letting the exception escape.
                    logViewer.open(Logger.getLogger());
                }
                catch (FileNotFoundException e)
                {
                    MessageDialog.openError(Display.getCurrent()
                            .getActiveShell(), "Error launching log",
                            "Log file not found!");
                }
            }

            public String getText()
            {
                // This label and "About" are fixed English text, not looked up in the interface
                // strings.
                return "Log...";
            }
        };

        menu.add(logAction);

        menu.add(new Separator());

        Action aboutAction = new Action() {

            @Override
            public void run()
            {
                AboutDialogSWT aboutDialog = new AboutDialogSWT(Display
                        .getCurrent().getActiveShell());
                // The about dialog receives the bounds of the active shell, so it can place itself
                // relative to that window.
                aboutDialog.setParentBounds(Display.getCurrent()
                        .getActiveShell().getBounds());
                aboutDialog.open();
            }

            public String getText()
            {
                return "About";
            }

        };
        menu.add(aboutAction);

        return menu;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer)
    {
        // Save-and-restore is enabled before the base initialize runs. With it on, the workbench
        // keeps the window layout and perspective between sessions.
        configurer.setSaveAndRestore(true);
        super.initialize(configurer);
    }

}
