package com.sonyericsson.sdkme.fileexplorer.filter;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * ViewFilter is a class filter
 */
public class ViewFilter extends ViewerFilter{

	/**
	 * ViewFilter Select filter.
	 * Returns true if this file is not hidden.
	 * 
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Elements must be FileItems, or the cast throws ClassCastException. Hidden items are
		// filtered out.
		FileItem fileitem = (FileItem)element;		
		return(!fileitem.isHidden());
	}	
}
