package com.sonyericsson.sdkme.fileexplorer.filter;

import com.sonyericsson.sdkme.fileexplorer.FileItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A class used for filtering graphic presentation of a object
 */
public class ViewFilter extends ViewerFilter {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		//Only show non hidden files
		FileItem item = (FileItem) element;
		// Hidden items are dropped, and since the viewer filters each level, their subtrees never
		// appear.
		if(!item.isHidden()){
			return true;
		}
		return false;
	}

}
