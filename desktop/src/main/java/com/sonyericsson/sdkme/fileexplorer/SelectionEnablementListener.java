package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Enables correct actions when the user changes the selection in
 * the file explorer.
 * <p>Implements a listener to the changes in the file explorer.
 * 
 */
final class SelectionEnablementListener implements ISelectionChangedListener {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Initializes the selection listener.
     * Sets up the view to the one provided.
     * 
     * @param view the view to be used.
     */
    SelectionEnablementListener(FileExplorerView view) {
        this.view = view;
    }

    /**
     * Defines what actions are available for the selection.
     * If the selected element is a java archive then allow the
     * user to perform install action.
     * Remove favorite is available when a favorite is selected.
     * 
     * @param event event triggered when selection occurs.
     */
    public final void selectionChanged(SelectionChangedEvent event) {
        // Install is enabled only for a selected .jar or .jad entry, the same test the
        // double-click listener makes before running it. An empty selection disables it.
        if (this.view.getSelection() != null && this.view.getSelection().isMidlet()) {
            view.installAction.setEnabled(true);
        } else {
            view.installAction.setEnabled(false);
        }
        // This is recomputed on every change, including a change to an empty selection.
        view.removeFavoriteAction.setEnabled(view.canRemove());
    }
}
