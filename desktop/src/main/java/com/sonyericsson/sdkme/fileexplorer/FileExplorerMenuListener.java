/*
 * Menu listener for the view's menu manager, which is emptied before each show; fillMenu rebuilds
 * the Show submenu every time.
 */
package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Show menu.
 */
final class FileExplorerMenuListener implements IMenuListener {
    private FileExplorerView view;

    FileExplorerMenuListener(FileExplorerView view) {
        this.view = view;
    }

    public final void menuAboutToShow(IMenuManager manager) {
        view.fillMenu(manager);
    }
}
