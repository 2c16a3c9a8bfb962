/*
 * Double-click listener that runs the view's install action only when the first selected item
 * exists and reports itself as a MIDlet.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

/**
 * Install selected item if its a MIDlet.
 */
class FileExplorerView$10 implements IDoubleClickListener {

    FileExplorerView$10(FileExplorerView arg1) {
        this.view = arg1;
    }

    public void doubleClick(DoubleClickEvent arg0) {
        FileItem midlet = view.getSelection();
        // The install action then deploys every selected item, even though only the first one is
        // checked here.
        if (midlet != null && midlet.isMidlet()) {
            view.installAction.run();
        }
    }
    final FileExplorerView view;
}
