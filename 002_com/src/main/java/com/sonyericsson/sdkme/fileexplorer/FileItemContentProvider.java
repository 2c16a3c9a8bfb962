package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies FileItem children to a tree viewer; the viewer input acts as an invisible root.
 */
public class FileItemContentProvider implements ITreeContentProvider {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object element)	{
		// No input yields an empty array, so the viewer shows nothing.
		if (element == null) {
			return new FileItem[0];
		}
		
		// Any non-null element other than a FileItem throws ClassCastException.
		FileItem item = (FileItem) element;
		return item.getChildren();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The input's children are the top-level rows; the input item itself is never shown.
		return getChildren(inputElement);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element)	{
		if (element instanceof FileItem) {
			FileItem item = (FileItem) element;
			return item.getParent();
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		
		// Reported without listing, so every item of another type gets an expand marker even when
		// it is empty.
		if(element instanceof FileItem) {
			
			// Items of type 100 have no children
			if(((FileItem)element).getType() != 100){
				return true;
			}else{
				return false;
			}
		}else{
			// don't know what this is, return hasChilren
			return true;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
