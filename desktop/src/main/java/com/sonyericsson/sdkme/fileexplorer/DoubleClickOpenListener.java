package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

/**
 * Adapter for double clicking on the file explorer items.
 * 
 * 
 */
final class DoubleClickOpenListener implements IDoubleClickListener {

    /**
     * Parent view.
     */
    private FileExplorerView view;

    /**
     * Constructor setting parent view to the adapter.
     * 
     * @param view view to be used as parent.
     */
    DoubleClickOpenListener(FileExplorerView view) {
        this.view = view;
    }

    /**
     * Execute the install action when the file explorer is double clicked.
     * 
     * @param event event causing the double-click.
     */
    public final void doubleClick(DoubleClickEvent event) {
        FileItem selFile;
        // Only a selected .jar or .jad entry runs install, using the view's current selection
        // rather than the event. A folder, any other file or an empty selection does nothing.
        if ((selFile = view.getSelection()) != null && selFile.isMidlet()) {
            view.installAction.run();
        }
    }
}
