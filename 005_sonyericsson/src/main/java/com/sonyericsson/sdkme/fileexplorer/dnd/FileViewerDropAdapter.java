package com.sonyericsson.sdkme.fileexplorer.dnd;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.Arrays;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

/**
 * Listener for drop operations in the favorites tree of the file explorer.
 * 
 * 
 */
public class FileViewerDropAdapter extends ViewerDropAdapter {

    /**
     * Creates a new viewer drop adapter for the tree viewer (file explorer).
     * 
     * @param viewer the file explorer tree viewer.
     */
    public FileViewerDropAdapter(Viewer viewer) {
        super(viewer);
        // Turns off the tree's automatic scrolling and expanding while something is dragged over
        // it.
        setScrollExpandEnabled(false);
    }

    /**
     * Adds the dropped folder to favorites.
     * 
     * @param data data to be used.
     */
    public boolean performDrop(Object data) {
        String[] files;
        // A null payload counts as a failed drop.
        if (data == null) {
            return false;
        } else {
            try {
                // Any payload that is not a String array fails this cast; the drop is then logged
                // and reports false.
                files = (String[]) data;
                SDKPlugin.getInstance().log("Dropped files: " + Arrays.asList(files), 3);
            } catch (Exception ex) {
                SDKPlugin.getInstance().log("Drop failed" + ex.toString(), 3);
                return false;
            }
            // Every dropped path is added, files as well as folders; nothing is filtered here.
            SDKPlugin.getInstance().addFavorites(files);
            return true;
        }
    }

    /**
     * Ensures D'n'D is valid for the operation.
     * 
     * @param target drop target.
     * @param operation DND#DROP_MOVE, DND#DROP_COPY, DND#DROP_LINK, DND#DROP_NONE
     * @param transferData data reference.
     */
    public boolean validateDrop(Object target, int operation, TransferData transferData) {
        // Accepts every target, operation and transfer type, so all checks rest on performDrop.
        return true;
    }
}
