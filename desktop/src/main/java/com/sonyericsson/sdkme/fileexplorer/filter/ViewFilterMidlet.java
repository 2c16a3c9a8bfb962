package com.sonyericsson.sdkme.fileexplorer.filter;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * ViewFilter is a class filter
 */
public class ViewFilterMidlet extends ViewerFilter{

	/**
	 * ViewFilter Select filter.
	 * Returns true for drives, folders and midlet files.
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		FileItem fileitem = (FileItem)element;	
		// Drives and folders always pass. Files pass only with a jar or jad extension. Other types
		// are rejected.
		if (fileitem.getType() == FileItem.ITEM_DRIVE ||
			fileitem.getType() == FileItem.ITEM_FOLDER) {
			return true;
		}
		return ((fileitem.getType() == FileItem.ITEM_FILE)&&(fileitem.isMidlet()));
	}	
}
