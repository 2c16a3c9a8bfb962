package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;

/**
 * Refresh all files in tree currently displayed by the view.
 */
class FileExplorerView$6 extends Action {

    FileExplorerView$6(FileExplorerView arg1, String x0) {
        super(x0);
        this.view = arg1;
    }

    @Override
    public void run() {
        // Rebuilds the roots from the favorites and then refreshes the tree. This is also reached
        // through the F5 key and the workbench Refresh command.
        view.refreshFavorites();
        SDKPlugin.getInstance().log("Refreshed favorites",
                3);
    }
    final FileExplorerView view;
}
