package com.sonyericsson.sdkme.deviceexplorer.dnd;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

/**
 * Extension of ViewerDropAdapter to handle files and
 * create and begin a task with the dropped file as
 * the only parameters to the task.
 *
 */
public class SDKViewDropAdapter extends ViewerDropAdapter {
	
	public void dropx(org.eclipse.swt.dnd.DropTargetEvent event) {	
		super.drop(event);
	}

	public void dropAccept(org.eclipse.swt.dnd.DropTargetEvent event) {	
		//disable cursor feedback in the tree view
		event.feedback = DND.FEEDBACK_NONE;
		super.dropAccept(event); //call default implementation
	}

	/**
	 * Constructor.
	 * 
	 * @param viewer the viewer
	 */
	public SDKViewDropAdapter(Viewer viewer) {
		super(viewer);
		setFeedbackEnabled(false); //disable drop feedback
        setScrollExpandEnabled(false); //disable scroll expanding.
	}


	/**
	 * Sets feedback to zero - no effect.
	 */
	public void setFeedback(org.eclipse.swt.dnd.DropTargetEvent event, int operation) {
		event.feedback = DND.FEEDBACK_NONE;
	}

	/**
	 * Performs the drop, ie creates a task with the dropped file and
	 * invokes it.
	 * 
	 * @param data an array (?) of the files
	 * @return true unless an exception happens
	 */
	public boolean performDrop( Object data ) {
		if( data == null )
			return false;		
		
		String[] filenames = null;
		try {
			// The drop data must be a String array of file paths; any other type ends the drop
			// with false.
			filenames = (String[]) data;
		} catch( Exception ex ) {
			System.err.println( "err" );
			return false;
		}
		
		// paths has the same length and order as filenames; a null entry leaves its path null,
		// because instanceof is false for null.
		IPath[] paths = new IPath[ filenames.length ];
		for( int i = 0; i<filenames.length; i++ ) {
			if( filenames[i] instanceof String ) {
				SDKPlugin.getInstance().log(
						"Dropped file " + i + ": " + filenames[i],
						3 );
				paths[i] = new Path( filenames[i] );
			}
		}
		// All dropped paths go to one deployTask call, so several files dropped together start a
		// single task.
		SDKPlugin.getInstance().deployTask( paths );		
		return true;
	}

	/**
	 * Accepts every drop.
	 */
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		return true;
	}
}
