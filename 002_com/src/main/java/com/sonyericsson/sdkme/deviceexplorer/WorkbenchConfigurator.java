/*
 * Workbench advisor for the standalone device explorer. The workbench calls initialize first,
 * which turns on save and restore of the layout. preWindowOpen sets the window's look before it is
 * created, and getInitialWindowPerspectiveId names the layout it opens with. fillActionBars
 * creates the reset-perspective action before building menus, because the Window menu adds that
 * field. postWindowOpen removes the browser preference page once the window exists. The File menu
 * opens the install dialog and toggles two boolean settings, and the Help menu opens local docs,
 * the log viewer and the about dialog.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.AboutDialog;
import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.common.LogViewer;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.FileNotFoundException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * WorkbenchConfigurator.java
 * 
 * Configures the workbench.
 * 
 */
public class WorkbenchConfigurator extends WorkbenchAdvisor {
    
    /**
     * Handles the reset perspective action. 
     */
    ActionFactory.IWorkbenchAction resetPerspectiveAction;

    /**
     * After a WorkbenchWindow has opened. Removes the browser
     * preference page.
     * 
     * @param configurer the WorkbenchWindowConfigurer.
     */
    public void postWindowOpen(IWorkbenchWindowConfigurer configurer) {
        super.postWindowOpen(configurer);
        PreferenceManager prm = SDKPlugin.getInstance().getWorkbench().getPreferenceManager();
        // The page is removed from the workbench-wide preference manager, so Window > Preferences
        // no longer lists it.
        prm.remove("org.eclipse.help.ui.browsersPreferencePage");
    }

    /**
     * @return the default Perspective id. 
     */
    public String getInitialWindowPerspectiveId() {
        // Must match the id under which PerspectiveFactory is registered.
        return PerspectiveFactory.ID_PERSPECTIVE;
    }

    /**
     * Before the WorkbenWindow is created. Configurator
     * tunes the behaviour and appearance of the view.
     * 
     * @param configurer the WorkbenchWIndowConfigurer.
     */
    public void preWindowOpen(IWorkbenchWindowConfigurer configurer) {
        super.preWindowOpen(configurer);

        // With no cool bar, the menus are the only place these actions appear.
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(true);
        configurer.setTitle("Example Device Explorer");
        configurer.setShowFastViewBars(true);
    }

    /**
     * Fills the contents of the action bars.
     * 
     * @param window the IWorkbenchWindow.
     * @param config the IActionBarConfigurer.
     * @param flags the flags for fill actionbars.
     */
    public void fillActionBars(IWorkbenchWindow window,
            IActionBarConfigurer config, int flags) {
        super.fillActionBars(window, config, flags);

        // Created and stored before addMenus runs, because createWindowMenu adds this field.
        // Swapping the order would add a null or stale action.
        resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window);
        resetPerspectiveAction.setText("Reset layout");
        resetPerspectiveAction.setEnabled(true);

        // 2: fill the menu bar
        if ((flags & 2) != 0) {
            // The existing comment names the bit; only when it is set are the menus added.
            addMenus(window, config);
        }
    }

    /**
     * Adds MenuItems to menubar.
     * 
     * @param window the window.
     * @param config the actionbarconfigurer.
     */
    private final void addMenus(IWorkbenchWindow window,
            IActionBarConfigurer config) {
        // Menus appear left to right in the order they are added below.
        IMenuManager menuManager = config.getMenuManager();

        // menu items
        menuManager.add(createFileMenu(window));
        menuManager.add(createEditMenu(window));
        menuManager.add(createWindowMenu(window));
        menuManager.add(createHelpMenu(window));
    }

    private final MenuManager createFileMenu(IWorkbenchWindow window) {
        // File Menu
        MenuManager menuManager = new MenuManager("File",
                IWorkbenchActionConstants.M_FILE);
        // Named group markers are insertion points where other contributions can be placed by id.
        menuManager.add(new GroupMarker("additions"));
        menuManager.add(new Separator());

        // Add device specific menu items here...
        menuManager.add(new GroupMarker("Phone Options"));
        // The label comes from getText, which reads the resource bundle each time it is asked, not
        // from a stored setText value.
        menuManager.add(new Action() {

            public final void run() {

                // The active shell at click time becomes the parent, so the install dialog is
                // positioned relative to it.
                Shell shell = PlatformUI.getWorkbench().getDisplay()
                        .getActiveShell();
                DEInstallDialog installDialog = new DEInstallDialog(shell, SDKPlugin.getInstance());
                // Blocks in the dialog's own event loop until it closes.
                installDialog.open();

            }

            public final String getText() {
                return AppUtils.getResources().getString(
                        "guitool.command.install.name");
            }
        });

        menuManager.add(new Separator());

        // Menu items under phone menu.
        Action serialNetworkAction = new Action() {

            public final void run() {
                // Toggles by writing the negation of the stored value, with false as the default.
                // Example: unset reads false, so true is written.
                AppUtils.setBooleanSetting("setting.kvm.serialntwk", 
                        ! AppUtils.getBooleanSetting("setting.kvm.serialntwk", false));
                // Re-reads the value just written to pick the message, so in the example above the
                // "enabled" text is shown.
                if (AppUtils.getBooleanSetting("setting.kvm.serialntwk", false) == true) {
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(), getText() + " " + AppUtils.getResources().getString("guitool.filemenu.isenabled"));
                } else {
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(), getText() + " " + AppUtils.getResources().getString("guitool.filemenu.isdisabled"));
                }
            }

            public final String getText() {
                return AppUtils.getResources().getString(
                        "guitool.filemenu.sntwk.name");
            }
        };
        // The checked state is taken once from the setting when the menu is built; run changes
        // only the setting.
        serialNetworkAction.setChecked(AppUtils.getBooleanSetting("setting.kvm.serialntwk", false));
        menuManager.add(serialNetworkAction);
        
        Action kvmTraceAction = new Action() {

            public final void run() {
                // Same toggle-and-report flow as the serial network action, but on the trace
                // setting.
                AppUtils.setBooleanSetting("setting.kvm.trace", 
                        ! AppUtils.getBooleanSetting("setting.kvm.trace", false));
                if (AppUtils.getBooleanSetting("setting.kvm.trace", false) == true) {
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(), getText() + " " + AppUtils.getResources().getString("guitool.filemenu.isenabled"));
                } else {
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(), getText() + " " + AppUtils.getResources().getString("guitool.filemenu.isdisabled"));
                }
            }

            public final String getText() {
                return AppUtils.getResources().getString("guitool.filemenu.kvmtrace.name");
            }
        };
        kvmTraceAction.setChecked(AppUtils.getBooleanSetting("setting.kvm.trace", false));
        
        menuManager.add(kvmTraceAction);
        
        menuManager.add(new Separator());

        // Standard quit action bound to this window, placed after the device options.
        menuManager.add(ActionFactory.QUIT.create(window));
        menuManager.add(new GroupMarker("fileEnd"));
        return menuManager;
    }

    private final MenuManager createEditMenu(IWorkbenchWindow window) {
        // Edit menu.
        MenuManager menuManager = new MenuManager("Edit",
                IWorkbenchActionConstants.M_EDIT);
        menuManager.add(new GroupMarker("editStart"));

        // A retargetable Delete action, enabled only when the active part supplies a handler.
        menuManager.add(ActionFactory.DELETE.create(window));
        menuManager.add(new Separator());
        menuManager.add(new GroupMarker("add.ext"));

        // if there are additional actions add them here...
        menuManager.add(new GroupMarker("editEnd"));
        // A separator named "additions" at the end of the menu marks where further contributions
        // go.
        menuManager.add(new Separator("additions"));
        return menuManager;
    }

    private final MenuManager createWindowMenu(IWorkbenchWindow window) {
        // Window Menu
        MenuManager menuManager = new MenuManager("Window",
                IWorkbenchActionConstants.M_WINDOW);
        // Relies on fillActionBars having assigned this field before addMenus runs.
        menuManager.add(resetPerspectiveAction);
        menuManager.add(ActionFactory.PREFERENCES.create(window));
        // Lists the open workbench windows as menu entries.
        menuManager.add(ContributionItemFactory.OPEN_WINDOWS.create(window));
        return menuManager;
    }

    private final MenuManager createHelpMenu(IWorkbenchWindow window) {
        // Help menu.
        MenuManager menuManager = new MenuManager("Help",
                IWorkbenchActionConstants.M_HELP);

        menuManager.add(new Action() {

            public final void run() {
                // Finds the program associated with the .html extension. If none is found, the
                // action does nothing and shows no message.
                Program program = Program.findProgram(".html");
                if (program != null) {
                    // Builds the documentation URL by appending a relative docs path to the
                    // install directory.
                    program.execute("file://" + AppUtils.getInstallDir()
                            + "\\..\\docs\\index.html");
                }
            }

            public final String getText() {
                return AppUtils.getResources().getString(
                        "proxy.helpmenu.name");
            }
        });
        menuManager.add(new GroupMarker("helpStart"));
        menuManager.add(new GroupMarker("helpEnd"));
        menuManager.add(new GroupMarker("additions"));
        menuManager.add(new Action() {

            public final void run() {
                // Shows the Logger's file in a viewer parented to the active shell.
                LogViewer lv = new LogViewer(Display.getCurrent().getActiveShell());
                try {
                    lv.show(Logger.getLogFile());
                } catch (FileNotFoundException fnf) {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(),
                            "Error launching log", "Log file not found!");
                }
            }

            public final String getText() {
                return "Log...";
            }
        });
        menuManager.add(new Separator());
        menuManager.add(new Action() {

            public final void run() {
                AboutDialog aboutDlg = new AboutDialog(Display.getCurrent().getActiveShell());
                // The about dialog takes the full bounds of the active shell.
                aboutDlg.setBounds(Display.getCurrent().getActiveShell().getBounds());
                aboutDlg.open();
            }

            public final String getText() {
                return "About";
            }
        });
        
        return menuManager;
    }
    
    /**
     * Initialize.
     * 
     * @param configurer the IWorkbenchConfigurer.
     */
    public void initialize(IWorkbenchConfigurer configurer) {
        // Set before super.initialize so the window layout is saved on exit and restored on the
        // next start.
        configurer.setSaveAndRestore(true);
        super.initialize(configurer);
    }
}
