package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Rebuilds the device tree's context menu through the view each time the menu is about to show.
 */
final class DeviceMenuListener implements IMenuListener
{
    private DeviceExplorerView view;

    DeviceMenuListener(DeviceExplorerView p_view)
    {
        view = p_view;
    }

    /*
     * manager is the root menu manager for the menu to be shown; may be null when there's no root menu manager e.g /* in
     * a multi-page editor not implementing the IEditorActionBarContributor2.getMenuManager()
     */
    public final void menuAboutToShow(IMenuManager manager)
    {
    	// Logged at level 0 every time the menu opens.
    	view.log("MenuManagers IMenuListener Starts", 0);
    	view.fillContextMenu(manager);
    }
}
