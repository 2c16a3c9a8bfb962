/*
 * Accepts drops on the file viewer. When the dropped data is an array of path strings, such as
 * FileDragListener puts on the event, it logs them and adds them to the plugin's favorites.
 * validateDrop accepts every target and operation.
 */
package com.sonyericsson.sdkme.fileexplorer.dnd;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.Arrays;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

public class FileViewerDropAdapter extends ViewerDropAdapter {

	public FileViewerDropAdapter(Viewer viewer) {
		super(viewer);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#performDrop(java.lang.Object)
	 */
	public boolean performDrop(Object data) {
		
		if(data == null) {
			return false;
		}
		
		String[] files; 
		
		// Data of any other type makes this cast throw; the exception is logged and the drop is
		// reported as failed by returning false.
		try {	
			files = (String[]) data;
			SDKPlugin.getInstance().log("Dropped files: " + Arrays.asList(files), 3);
		} catch (Exception e) {
			SDKPlugin.getInstance().log("Drop failed" + e.toString(), 3);
			return false;
		}
	
		// Add files to favorites
		SDKPlugin.getInstance().addFavorites(files);
		
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#validateDrop(java.lang.Object, int, org.eclipse.swt.dnd.TransferData)
	 */
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Default return value.
		return true;
	}

}
