/*
 * Takes drops onto a JFace viewer and passes the dropped data to the plugin as favorites; the data
 * is expected to be a String array of file names. validateDrop accepts every drop, so all checking
 * happens in performDrop. performDrop rejects null data and data that is not a String array, and
 * logs the outcome either way.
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
		// Turns off the viewer's automatic scrolling and expanding of items while something is
		// dragged over it.
		setScrollExpandEnabled(false);
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerDropAdapter#performDrop(java.lang.Object)
     */
    public boolean performDrop(Object data) {

    	if (data == null) {
    		return false;
    	}

    	String[] addedFavorites = null;
    	try {
        	// If the data is not a String array, the cast throws. The catch then fails the drop
        	// and logs the error, so addFavorites only ever receives a real array.
        	addedFavorites = (String[]) data;
        	SDKPlugin.getInstance().log("Dropped files: " + Arrays.asList(addedFavorites), 3);
    	} catch (Exception e) {
    		SDKPlugin.getInstance().log("Drop failed" + e.toString(), 3);
    		return false;
    	}

    	SDKPlugin.getInstance().addFavorites(addedFavorites);

        return true;
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#validateDrop(java.lang.Object, int, org.eclipse.swt.dnd.TransferData)
	 */
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Accepts every target, operation and transfer type.
		return true;
	}
}
