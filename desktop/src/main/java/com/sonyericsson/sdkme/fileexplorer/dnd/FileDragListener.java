package com.sonyericsson.sdkme.fileexplorer.dnd;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Listener for drag operations in the file explorer tree.
 * 
 * 
 */
public class FileDragListener extends DragSourceAdapter {

    /**
     * Viewer for the file explorer items.
     */
    private StructuredViewer viewer;

    /**
     * Creates a new drag'n'drop listener.
     * 
     * @param viewer the file explorer tree viewer.
     */
    public FileDragListener(StructuredViewer viewer) {
        super();
        this.viewer = viewer;
    }

    /**
     * After the drag has finished (for example when the user moved the mouse
     * outside the SWT window while dragging).
     * 
     * @param event not used.
     */
    public void dragFinished(DragSourceEvent event) {
    }

    /**
     * Return data to be used for the drag'n'drop operation.
     * Preferrably the filepaths.
     * 
     * @param event event requiring data.
     */
    public void dragSetData(DragSourceEvent event) {
        // Return data
        IStructuredSelection selection = ((IStructuredSelection) viewer.getSelection());
        // Every selected element must be a FileItem; otherwise toArray throws
        // ArrayStoreException.
        FileItem[] list = (FileItem[]) selection.toList().toArray(
                new FileItem[selection.size()]);
        // One path for each selected entry, in selection order; an entry with no path gives null.
        String[] paths = new String[selection.size()];
        for (int i = 0; i < list.length; i++) {
            paths[i] = list[i].getPath();
        }
        // A String array is what FileViewerDropAdapter casts the dropped data to.
        event.data = paths;
    }

    /**
     * Starts the drag'n'drop operation, if files are selected.
     * 
     * @param event event requiring data.
     */
    public void dragStart(DragSourceEvent event) {
        // Cancels the drag when nothing is selected, so no drag starts without entries to carry.
        if (viewer.getSelection().isEmpty()) {
            event.doit = false;
        } else {
            event.doit = true;
        }
    }
}
