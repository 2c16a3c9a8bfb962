/*
 * Menu listener that passes the manager to the view's fillMenu each time the menu is about to
 * show, so the Show submenu is rebuilt then.
 */
package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Show-submenu. Calls fillMenu to build menu.
 */
class FileExplorerView$12 implements IMenuListener {

    FileExplorerView$12(FileExplorerView arg1) {

        this.view = arg1;
    }

    public void menuAboutToShow(IMenuManager manager) {
        view.fillMenu(manager);
    }
    final FileExplorerView view;
}
