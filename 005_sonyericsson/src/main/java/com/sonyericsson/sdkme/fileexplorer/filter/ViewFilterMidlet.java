/*
 * JFace viewer filter that keeps FileEntry elements of kind 0 or 10, and keeps kind 100 only when
 * isJavaArchive is true. Every other kind is filtered out.
 */
package com.sonyericsson.sdkme.fileexplorer.filter;

import com.sonyericsson.sdkme.fileexplorer.item.FileEntry;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ViewFilterMidlet extends ViewerFilter {
    @Override
    public boolean select(final Viewer viewer, final Object parent, final Object element) {
        FileEntry entry = (FileEntry) element;
        if (entry.getKind() == 0
                || entry.getKind() == 10) {
            return true;
        } else if (entry.getKind() == 100 && entry.isJavaArchive()) {
            return true;
        }
        return false;
    }
}
