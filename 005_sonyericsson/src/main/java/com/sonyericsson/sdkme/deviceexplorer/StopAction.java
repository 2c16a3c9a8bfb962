package com.sonyericsson.sdkme.deviceexplorer;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;

import com.sonyericsson.sdkme.profiler.MidletProfiler;
import com.sonyericsson.sdkme.tools.MidletEntry;

final class StopAction extends Action
{
	private DeviceExplorerView view;
	
	StopAction(DeviceExplorerView p_view)
	{
		view = p_view;		
	}

	public final void run()
	{			
		// Stops execution first, then offers a profile dialog for every entry point that was being
		// profiled.
		view.checkForDevicePlugin();
        view.plugin.execStop();
        
        Set profilingEntryPoints = view.plugin.getProfilingEntryPoints();
        for(Iterator i = profilingEntryPoints.iterator(); i.hasNext();)
        {
        	MidletEntry entry = (MidletEntry)i.next();
        	MidletProfiler profiler = view.plugin.getProfiler(entry);
        	view.openProfileDialog(profiler, entry);
        	}
        // The set is cleared only after all dialogs have been opened, so a later stop does not
        // offer the same entries again.
        view.plugin.getProfilingEntryPoints().clear();
        
        // The tree is refreshed last, so it shows the state after the stop.
        view.viewerRefresh();
	}
}
