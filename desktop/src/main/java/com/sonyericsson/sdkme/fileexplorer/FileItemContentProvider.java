package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the tree with File Items.
 */
public class FileItemContentProvider implements ITreeContentProvider {
    /**
     * Must mirror whether the MIDlet filter is on the viewer. It is false by default because the
     * view starts filtered.
     */
    private boolean showAll = false;
    /** Creates a new instance of FileItemContentProvider */
    public FileItemContentProvider() {
    }
   
    /**
     * Dispose is null method
     */
    public void dispose() {
    }

    /**
     * Get the children to parent element.
     */
    public Object[] getChildren(Object element) {
        // A null element yields an empty array rather than null, so the viewer always gets an
        // array.
        if (element == null) {
            return new FileItem[0];
        }
        FileItem item = (FileItem) element;
        return item.getChildren();
    }

    /**
     *  @see #getChildren(Object)
     */
    public Object[] getElements(Object element) {
        // The input's children are the top-level nodes, so the roots held by rootItem are shown
        // directly.
        return getChildren(element);
    }

    /**
     * The parent to the element passed to this method, null if not available.
     */
    public Object getParent(Object element) {
        if (element instanceof FileItem) {
            FileItem item = (FileItem) element;
            return item.getParent();
        } else {
            return null;
        }
    }

    /**
     * Reflect the fact that the ViewFilterMidlet is used in the Tree.
     */
    public void setMIDletFilter() {
        showAll = false;
    }
   
    /**
     * Reflect the fact that there is no filter used in the Tree.
     */
    public void removeMIDletFilter() {
        showAll = true;
    }
   
    /**
     * Check if element has children.
     *
     * It does, if
     *   - it's a directory and it has children
     *   - or if it's an archive and it's a jar file
     */
    public boolean hasChildren(Object element) {
        if (element instanceof FileItem) {
            boolean hasChildren = false;
            // Dont check if the element has children if its a midlet
            if (((FileItem) element).getType() != FileItem.ITEM_FILE) {
                FileItem[] children = ((FileItem) element).getChildren();
                // Children are listed on every call, so each expand-marker check reads that
                // directory once.
                if (children.length > 0 && showAll) {
                    // We are showing all items, just say true for any count > 0
                    // Check at this level!
                    // (otherwise we would have to check the entire tree)
                    hasChildren = true;
                } else if (children.length > 0) {
                    // If the item has children, check if there are any
                    // archives with midlets that apply.
                    for (int i = 0; !hasChildren && i < children.length; i++) {
                        if (children[i].getType() == FileItem.ITEM_FILE) {
                            hasChildren = children[i].isMidlet();
                        } else {
                            hasChildren = true;
                        }
                    }
                }
            }
            return hasChildren;
        } else {
            // Anything that is not a FileItem is always reported as expandable.
            return true;
        }
    }

    /**
     * This method is a null method
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
