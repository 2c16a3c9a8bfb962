/*
 * Selection listener that keeps the buttons in step with the tree: install is enabled only when
 * the first selected item is a MIDlet, and remove follows canRemove.
 */
package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Enable installation of the selected item if its a MIDlet.
 */
class FileExplorerView$8 implements ISelectionChangedListener {

    FileExplorerView$8(FileExplorerView arg1) {
        this.view = arg1;
    }
    final FileExplorerView view;

    public void selectionChanged(SelectionChangedEvent arg0) {
        if (view.getSelection() != null
            && view.getSelection().isMidlet()) {
            view.installAction.setEnabled(true);
        } else {
            view.installAction.setEnabled(false);
        }
        // This is recomputed on every change, so an empty selection disables removal again.
        view.removeFavoriteAction.setEnabled(view.canRemove());
    }
}
