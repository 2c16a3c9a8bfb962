/*
 * Sets up the Eclipse workbench for the device explorer through the hooks the workbench calls
 * itself. initialize turns on saving and restoring of workbench state, preWindowOpen sets each
 * window's title and which bars it shows, fillActionBars builds the File, Window and Help menus
 * from this package's action classes, and postWindowOpen drops the help browser preference page.
 * The File menu's check marks are read from the same boolean settings that SerialNetworkAction and
 * TraceAction flip when run.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class WorkbenchConfigurator extends WorkbenchAdvisor {

    /**
     * Set in fillActionBars and replaced each time the menu bar is filled; the Window menu holds
     * this instance.
     */
    private IWorkbenchAction resetPerspectiveAction;

    /**
     * Removes the browser preference page once the window is open.
     */
    public void postWindowOpen(IWorkbenchWindowConfigurer configurer) {
	// The superclass hook runs first, then the page is removed from the workbench preference
	// manager by its id, so the preferences dialog no longer lists it.
	super.postWindowOpen(configurer);
	PreferenceManager pm = SDKPlugin.getInstance().getWorkbench().getPreferenceManager();
	pm.remove("org.eclipse.help.ui.browsersPreferencePage");
    }

    /**
     * Returns the id of the initial perspective of this workbench.
     * 
     * @return Returns the id of the initial perspective of this workbench.
     */
    public String getInitialWindowPerspectiveId() {
	return "com.sonyericsson.sdkme.deviceexplorer.PerspectiveFactory";
    }

    /**
     * Runs before a window opens: the cool bar is hidden, while the status line and fast view bars
     * are shown.
     */
    public void preWindowOpen(IWorkbenchWindowConfigurer configurer) {
	super.preWindowOpen(configurer);
	configurer.setShowCoolBar(false);
	configurer.setShowStatusLine(true);
	configurer.setTitle("Sony Ericsson Device Explorer");
	configurer.setShowFastViewBars(true);
    }

    public void fillActionBars(final IWorkbenchWindow window, IActionBarConfigurer configurer, int flags) {
	super.fillActionBars(window, configurer, flags);

	// Menus are built only when the flags include the FILL_MENU_BAR bit; a call whose flags lack
	// that bit leaves the menu bar untouched.
	if ((flags & WorkbenchAdvisor.FILL_MENU_BAR) != 0) {

	    // The action is created only when the menu bar is filled; the Window menu below adds it.
	    resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window);
	    // The stock label is replaced, and the action is forced enabled.
	    resetPerspectiveAction.setText("Reset layout");
	    resetPerspectiveAction.setEnabled(true);

	    IMenuManager menubar = configurer.getMenuManager();
	    MenuManager colMenu;

	    // File Menu
	    colMenu = new MenuManager("File", IWorkbenchActionConstants.M_FILE);
	    // The additions marker gives other contributions a place in the File menu ahead of the
	    // phone options.
	    colMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	    colMenu.add(new Separator());
	    {
		colMenu.add(new GroupMarker("Phone Options"));
		colMenu.add(new InstallAction(this));
		colMenu.add(new Separator());

		SerialNetworkAction sntwAction = new SerialNetworkAction(this);
		// Each check mark starts from the stored setting, false when unset; running the action
		// flips that same key.
		sntwAction.setChecked(Util.getBooleanSetting("setting.kvm.serialntwk", false));
		colMenu.add(sntwAction);

		TraceAction traceAction = new TraceAction(this);
		traceAction.setChecked(Util.getBooleanSetting("setting.kvm.trace", false));
		colMenu.add(traceAction);

	    }
	    colMenu.add(new Separator());
	    // Quit and the FILE_END marker close the File menu.
	    colMenu.add(ActionFactory.QUIT.create(window));
	    colMenu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
	    menubar.add(colMenu);
	    // Window Menu
	    colMenu = new MenuManager("Window", IWorkbenchActionConstants.M_WINDOW);
	    colMenu.add(resetPerspectiveAction);
	    // The list of open workbench windows follows the reset item.
	    colMenu.add(ContributionItemFactory.OPEN_WINDOWS.create(window));
	    menubar.add(colMenu);

	    // Help Menu
	    colMenu = new MenuManager("Help", IWorkbenchActionConstants.M_HELP);
	    colMenu.add(new HelpAction(this));
	    // The help start, help end and additions markers sit between the help item and the log and
	    // about items, so contributed help entries land there.
	    colMenu.add(new GroupMarker(IWorkbenchActionConstants.HELP_START));
	    colMenu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
	    colMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	    colMenu.add(new LogAction(this));
	    colMenu.add(new Separator());
	    colMenu.add(new AboutAction(this));
	    menubar.add(colMenu);
	}

    }

    public void initialize(IWorkbenchConfigurer configurer) {
	// Save and restore is switched on before the superclass initialize runs, so the workbench
	// layout is saved on exit and restored at the next start.
	configurer.setSaveAndRestore(true);
	super.initialize(configurer);
    }
}
