/*
 * JFace viewer filter that casts each element to FileEntry and keeps it unless it is hidden. Any
 * element that is not a FileEntry throws ClassCastException.
 */
package com.sonyericsson.sdkme.fileexplorer.filter;

import com.sonyericsson.sdkme.fileexplorer.item.FileEntry;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ViewFilter extends ViewerFilter {
    @Override
    public boolean select(final Viewer viewer, final Object parent, final Object element) {
        FileEntry entry = (FileEntry) element;
        // Shows only entries whose isHidden is false.
        return !entry.isHidden();
    }
}
