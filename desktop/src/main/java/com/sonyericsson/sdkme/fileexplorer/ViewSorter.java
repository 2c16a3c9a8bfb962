package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Elements are sorted on kind, presence and name.
 */
public class ViewSorter extends ViewerSorter {

    /**
     * Get a comparable for the file element.
     *
     * @see {@link #sort(Viewer, Object[])}
     */
    public int category(Object element) {
        FileItem item = (FileItem) element;
        // Items that are not present get 256 added to their kind, so kind 3 gives 3 when present
        // and 259 when absent. Ties within a category are ordered by label text.
        return item.getType() + (item.exists() ? 0 : 256);
    }
   
    /**
     * Compare the two categories.
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        return super.compare(viewer, e1, e2);
    }
   
    /**
     * @see {@link #sort(Viewer, Object[])}
     */
    @Override
    public boolean isSorterProperty(Object element, String property) {
        return super.isSorterProperty(element, property);
    }
}
