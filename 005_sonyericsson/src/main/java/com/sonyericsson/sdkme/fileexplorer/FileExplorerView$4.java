/*
 * Action that removes favorites after asking for confirmation: it stops at once if canRemove
 * refuses, shows an OK/Cancel box with localized title and text, and calls removeFavoriteRoot only
 * on OK.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;

/**
 * Remove the selected file item for this view.
 */
class FileExplorerView$4 extends Action {

    FileExplorerView$4(FileExplorerView arg1, String x0) {
        super(x0);
        this.view = arg1;
    }

    @Override
    public void run() {
        // canRemove checks only the first selected item, while removeFavoriteRoot removes the
        // paths of every selected item.
        if (!view.canRemove()) {
            return;
        }
        org.eclipse.swt.widgets.Shell active = SDKPlugin.getInstance()
            .getWorkbench().getDisplay().getActiveShell();
        int buttons = org.eclipse.swt.SWT.OK | org.eclipse.swt.SWT.CANCEL
            | org.eclipse.swt.SWT.ICON_INFORMATION;
        org.eclipse.swt.widgets.MessageBox alert = new org.eclipse.swt.widgets.MessageBox(
                active, buttons);
        alert.setText(view.getResourceStrings().getString(
                "devExp.fileExpView.confirmationbox.remove"));
        alert.setMessage(view.getResourceStrings().getString(
                "devExp.fileExpView.confirmationbox.removeMessage"));
        // open blocks until the box closes, and Cancel or closing the window leaves the favorites
        // unchanged.
        int rc = alert.open();
        if (rc == org.eclipse.swt.SWT.OK) {
            view.removeFavoriteRoot();
        }
    }
    final FileExplorerView view;
}
