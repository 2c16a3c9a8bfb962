/*
 * Orders file-explorer items by a category taken from the item type, with items missing on disk
 * moved to a higher band. Items in the same category fall back to the inherited label comparison.
 */
package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class ViewSorter extends ViewerSorter {
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerSorter#category(java.lang.Object)
	 */
	public int category(Object element) {
		FileItem item = (FileItem) element;
		int cat = item.getType();
	        
		// Adding 256 puts missing items after existing ones: a type 100 item gets 100 if it exists
		// and 356 if not, as long as types stay below 256.
		if(!item.exists()){
	            cat += 256;
	        }

		return cat;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {	
		return super.compare(viewer, e1, e2);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerComparator#isSorterProperty(java.lang.Object, java.lang.String)
	 */
	public boolean isSorterProperty(Object element, String property) {		
		return super.isSorterProperty(element, property);
	}
	
	
}
