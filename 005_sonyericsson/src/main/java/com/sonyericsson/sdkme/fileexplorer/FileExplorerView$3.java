/*
 * Action that asks the user to pick a directory and, if one is chosen, logs it and adds it to the
 * plugin's favorites as a one-element array.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;

/**
 * Let the user choose a directory and add it to the favorites.
 */
class FileExplorerView$3 extends Action {

    FileExplorerView$3(FileExplorerView arg1, String x0) {
        super(x0);
        this.view = arg1;
    }

    @Override
    public void run() {
        org.eclipse.swt.widgets.Shell active = SDKPlugin.getInstance()
            .getWorkbench().getDisplay().getActiveShell();
        org.eclipse.swt.widgets.DirectoryDialog dirDialog = new org.eclipse.swt.widgets.DirectoryDialog(
                active, org.eclipse.swt.SWT.NULL);
        // The dialog starts at a fixed Windows drive path, but the user can browse anywhere from
        // there.
        dirDialog.setFilterPath("C:\\");
        dirDialog.setMessage(view.getResourceStrings().getString(
                "devExp.fileExpView.messagebox.add"));
        // open blocks until the dialog closes and returns null on cancel, so nothing is added in
        // that case.
        String path = dirDialog.open();
        if (path != null) {
            SDKPlugin.getInstance().log("Adding file to favorites: " + path,
                    3);
            SDKPlugin.getInstance().addFavorites(new String[] { path });
        }
    }
    final FileExplorerView view;
}
