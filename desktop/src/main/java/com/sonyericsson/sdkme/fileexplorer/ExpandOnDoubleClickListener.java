package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

/**
 * Enables expanding elements in the file explorer on double click.
 * Implements a double click listener.
 */
final class ExpandOnDoubleClickListener implements IDoubleClickListener {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Initializes the exapnd on double click listener.
     * Sets the current view for the one provided.
     * 
     * @param view the view to set.
     */
    ExpandOnDoubleClickListener(FileExplorerView view) {
        this.view = view;
    }

    /**
     * Defines the behavior when double click is performed.
     * Double click enables expanding the selected element,
     * if selected element is expanded allow collapsing.
     * 
     * @param event the double click event preformed.
     */
    public final void doubleClick(DoubleClickEvent event) {
        // This toggles rather than always expanding, so a second double-click collapses the entry.
        // It acts on the view's selected entry, not on the element carried by the event.
        if (view.getSelection() == null) {
            return;
        }
        boolean isExpanded = view.treeViewer.getExpandedState(view.getSelection());
        view.treeViewer.setExpandedState(view.getSelection(), !isExpanded);
    }
}
