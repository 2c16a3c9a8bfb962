package com.sonyericsson.sdkme.fileexplorer.dnd;

import com.sonyericsson.sdkme.fileexplorer.FileItem;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/** 
* DragSourceAdapter listening for selections in a file tree viewer.
* Adds the selected files as an array of file paths to the dragSourceEvents
*
*/
public class FileDragListener extends DragSourceAdapter {

	private StructuredViewer viewer;
	
	public FileDragListener(StructuredViewer viewer) {
		super();
		this.viewer = viewer;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceAdapter#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragFinished(DragSourceEvent event) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceAdapter#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragSetData(DragSourceEvent event) {
		// Dragged selection
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		
		// toArray throws ArrayStoreException if the selection holds anything but FileItems.
		FileItem[] elements = (FileItem[]) selection.toList().toArray(new FileItem[selection.size()]);
		
		String[] files = new String[selection.size()];
		for(int i=0; i < elements.length; i++) {
			files[i] = elements[i].getPath();
		}
		
		// A String array of paths, the form FileViewerDropAdapter.performDrop casts back to.
		event.data = files;
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceAdapter#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event) {
		// An empty selection cancels the drag before any data is requested.
		event.doit = !viewer.getSelection().isEmpty(); 
	} 
	
}
