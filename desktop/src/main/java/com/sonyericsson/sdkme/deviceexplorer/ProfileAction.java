package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;

final class ProfileAction extends Action
{
	private DeviceExplorerView view;
    
	ProfileAction(DeviceExplorerView p_view)
	{
		view = p_view;
	}

/*
 * Starts profiling for the current selection.
 */
	public final void run()
	{		    
		ISelection iSel = view.viewer.getSelection();
        // The selection update and the profiling run happen only when something is selected. An empty
        // selection is only logged at level 2.
        if (!iSel.isEmpty())
        {
        	view.updateSelectedMIDlet();
            view.pluginMain.execProfile();            
        }
        else
        {
        	view.log("profileAction.run(). selection.isEmpty()=" + iSel.isEmpty() + ". This shouldn't happend.", 2);
        }
    }
}
