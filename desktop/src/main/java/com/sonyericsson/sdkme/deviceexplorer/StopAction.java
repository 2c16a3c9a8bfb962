/*
 * Context action that stops the selected MIDlet through the plugin, then offers to save the data
 * of each entry point being profiled, clears that set and refreshes the viewer.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;

import com.sonyericsson.sdkme.profiler.Profiler;
import com.sonyericsson.sdkme.tools.Midlet;

final class StopAction extends Action
{
	private DeviceExplorerView view;
	
	StopAction(DeviceExplorerView p_view)
	{
		view = p_view;		
	}

	public final void run()
	{			
		view.updateSelectedMIDlet();
        view.pluginMain.execStop();
        
        Set profilingEntryPoints = view.pluginMain.getProfilingEntryPoints();
        for(Iterator i = profilingEntryPoints.iterator(); i.hasNext();)
        {
        	Midlet.EntryPoint entry = (Midlet.EntryPoint)i.next();
        	Profiler profiler = view.pluginMain.getProfiler(entry);
        	// One save dialog is offered for each profiled entry point.
        	view.saveProfileFileDialog(profiler, entry);
        	}
        // The set is cleared only after the loop, since changing it while its iterator runs would
        // fail.
        view.pluginMain.getProfilingEntryPoints().clear();
        
        view.viewerRefresh();
	}
}
