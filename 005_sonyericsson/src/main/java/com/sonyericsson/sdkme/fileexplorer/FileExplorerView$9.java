/*
 * Double-click listener that flips the expanded state of the first selected item, so a
 * double-click collapses an open folder and expands a closed one.
 */
package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

/**
 * Toggle the expansion of the selected item.
 */
class FileExplorerView$9 implements IDoubleClickListener {

    FileExplorerView$9(FileExplorerView arg1) {

        this.view = arg1;
    }

    public void doubleClick(DoubleClickEvent arg0) {
        boolean expanded = view.treeViewer.getExpandedState(view
            .getSelection());
        view.treeViewer.setExpandedState(view.getSelection(), !expanded);
    }
    final FileExplorerView view;
}
