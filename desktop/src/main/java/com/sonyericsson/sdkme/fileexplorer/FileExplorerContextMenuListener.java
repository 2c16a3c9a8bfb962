package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Menu listener that adds menu items (using file specific items).
 * 
 */
final class FileExplorerContextMenuListener implements IMenuListener {

    /**
     * Parent view. 
     */
    private FileExplorerView view;

    /**
     * Constructor for the menu listener.
     * 
     * @param view parent view to be used.
     */
    FileExplorerContextMenuListener(FileExplorerView view) {
        // The view is kept and read again on each menu opening, so the menu always reflects the
        // selection at that moment.
        this.view = view;
    }

    /**
     * Before showing the context menu, the menu items needs to be modified depnding
     * on the selection.
     * 
     * @param manager menu manager to use.
     */
    public final void menuAboutToShow(IMenuManager manager) {
        FileItem triggerElem = view.getSelection();

        boolean removable = view.canRemove();
        // The null check means an empty selection gives false rather than calling isMidlet on
        // null.
        boolean jarFile = triggerElem != null && triggerElem.isMidlet();
        // With no selection this is false, the same as for an entry that getChildren last marked
        // absent.
        boolean isPresent = view.getSelection() != null && view.getSelection().exists();

        this.view.createMenuGroup(manager, removable, jarFile, isPresent);
    }
}
