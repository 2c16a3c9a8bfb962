/*
 * Fills the file explorer's context menu each time it opens, reading the view's current selection
 * and removal state and passing three flags to the view's createMenuGroup.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Show popup menu with commands.
 */
class PopupMenuListener implements IMenuListener {

    PopupMenuListener(FileExplorerView view) {

        this.view = view;
    }

    public void menuAboutToShow(IMenuManager manager) {
        // Recomputed on every showing, from the first selected item only.
        FileItem midlet = view.getSelection();
        boolean removable = view.canRemove();
        // False with no selection; otherwise true only for a jar or jad extension, in any case,
        // such as "GAME.JAR".
        boolean installable = midlet != null && midlet.isMidlet();
        boolean exists = view.getSelection() != null
            && view.getSelection().exists();

        view.createMenuGroup(manager, removable, installable, exists);
    }
    final FileExplorerView view;
}
