package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Removes the favorite elements in the file explorer.
 * Creates a message dialog to verify if selection of elements to remove 
 * is correct.
 *
 */
final class RemoveFavoriteAction extends Action {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Creates this action for the provided view.
     * 
     * @param view the view to be used.
     * @param name the text string to appear on the action.
     */
    RemoveFavoriteAction(FileExplorerView view, String name) {
        super(name);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Prompts a message confirming that removal of selected elements is
     * correct.
     * Removes all selected elements.
     */
    public final void run() {
        // Returns before any dialog when no favorite is selected, so pressing Delete on an
        // ordinary entry shows nothing.
        if (!this.view.canRemove()) {
            return;
        }
        Shell shell = SDKPlugin.getInstance().getWorkbench().getDisplay().getActiveShell();
        MessageBox msgBox = new MessageBox(shell, SWT.ICON_INFORMATION
                | SWT.OK | SWT.CANCEL);
        msgBox.setText(view.getResourceStrings().getString(
                "devExp.fileExpView.confirmationbox.remove"));
        msgBox.setMessage(view.getResourceStrings().getString(
                "devExp.fileExpView.confirmationbox.removeMessage"));
        // open blocks until the box is closed. Only OK removes the selection; Cancel or any other
        // result leaves the favorites unchanged.
        int result = msgBox.open();
        if (result == SWT.OK) {
            this.view.removeFavoriteRoot();
        }
    }
}
