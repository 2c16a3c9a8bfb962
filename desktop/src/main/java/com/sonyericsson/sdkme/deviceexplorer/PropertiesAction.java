/*
 * Context action that shows the selected tree entry's MIDlet details through the plugin's
 * showMessage: name, version, vendor, RMS byte count, and the entry point's name and id, with each
 * label read from the view's resource strings.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView.TreeObject;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView.TreeRoot;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

final class PropertiesAction extends Action
{
	private DeviceExplorerView view;

	PropertiesAction(DeviceExplorerView p_view)
	{
		view = p_view;
	}

	public final void run() 
	{					
		// The selected MIDlet is updated before the selection is read.
		view.updateSelectedMIDlet();             
    	    
       	// Selection check   	
    	ISelection iSel = view.viewer.getSelection();
    	// The first selected element is cast to TreeObject; the version shown below comes from
    	// view.selectedMIDlet, refreshed by updateSelectedMIDlet at the start of run, while the
    	// other fields come from this object.
    	TreeObject obj = (TreeObject) ((IStructuredSelection) iSel).getFirstElement();
    	
    	// If not a midlet, don't show dialog.
    	if(obj instanceof TreeRoot)
    	{
    		return;
    	}
    	
    	// Display the midlet's properties in a dialog
    	view.pluginMain.showMessage(
    			view.getResourceStrings().getString("guitool.properties.windowname"), 
    			obj.midlet.getName() + "\n " + 
    			view.getResourceStrings().getString("devExp.properties.version") + ": " + view.selectedMIDlet.getVersion() + "\n " +
    			view.getResourceStrings().getString("devExp.properties.vendor") + ": " + obj.midlet.getVendor() + "\n " +
    			view.getResourceStrings().getString("devExp.properties.rms") + ": " + obj.midlet.getRMSBytes() + "\n " +
    			view.getResourceStrings().getString("devExp.properties.entrypoints") + ": " + 
    			obj.entryPoint.getName() +
    			" (" + view.getResourceStrings().getString("devExp.properties.entrypointsId") + ": " +
    			obj.entryPoint.getId() + ")");
	}
}
