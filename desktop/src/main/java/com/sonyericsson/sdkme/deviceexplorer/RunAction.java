package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;

final class RunAction extends Action
{
	private DeviceExplorerView view;

	RunAction(DeviceExplorerView p_view)
	{
		view = p_view;
	}

	public final void run()
	{
        
		ISelection iSel = view.viewer.getSelection();
        // The selection update and the run happen only when something is selected. An empty selection
        // is only logged at level 2.
        if (!iSel.isEmpty())
        {
        	view.updateSelectedMIDlet();
            view.pluginMain.execRun();                        
        }
        else
        {
        	view.log("runAction.run(). selection.isEmpty()=" + iSel.isEmpty() + ". This shouldn't happend.", 2);
        }	
    }
}
