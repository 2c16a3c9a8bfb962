package com.sonyericsson.sdkme.fileexplorer.filter;

import com.sonyericsson.sdkme.fileexplorer.FileItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A class used for filtering graphic presentation of a object
 */
public class ViewFilterMidlet extends ViewerFilter {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Show types 0 and 10, and type 100 items only when they are MIDlets
		FileItem item = (FileItem) element;
		if(item.getType() == 0 || item.getType() == 10) {
			return true;
		} 
		if(item.getType() == 100 && item.isMidlet()) {
			return true;
		}
		// Any other type is hidden along with its subtree; non-FileItem elements throw
		// ClassCastException.
		return false;
	}

}
