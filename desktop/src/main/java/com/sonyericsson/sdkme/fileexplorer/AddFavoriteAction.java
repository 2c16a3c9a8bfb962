package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Adds new favorite elements in the file explorer view.
 *
 */
final class AddFavoriteAction extends Action {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Creates this action based with provided string.
     * 
     * @param view the view to be used.
     * @param name the text string to appear on the action.
     */
    AddFavoriteAction(FileExplorerView view, String name) {
        super(name);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Creates a directory dialog where user may select the
     * favorite directory to be added.
     * Adds the new selected elements to the explorer tree.
     */
    public final void run() {
        Shell shell = SDKPlugin.getInstance().getWorkbench().getDisplay().getActiveShell();
        DirectoryDialog fileDialog = new DirectoryDialog(shell, SWT.NONE);
        // The dialog always starts at a fixed Windows drive root, not at the last folder chosen.
        fileDialog.setFilterPath("C:\\");
        fileDialog.setMessage(this.view.getResourceStrings().getString(
                "devExp.fileExpView.messagebox.add"));
        String result = fileDialog.open();
        // A null result means the dialog was cancelled, so nothing is logged or added.
        if (result == null) {
            return;
        } else {
            SDKPlugin.getInstance().log("Adding file to favorites: " + result, 3);
            // addFavorites takes an array, so the one chosen directory is wrapped in a one-element
            // array. FileViewerDropAdapter passes dropped paths the same way.
            String[] dirs = new String[1];
            dirs[0] = result;
            SDKPlugin.getInstance().addFavorites(dirs);
        }
    }
}
