package com.sonyericsson.sdkme.deviceexplorer;

import java.util.Iterator;

import com.sonyericsson.sdkme.profiler.MidletProfiler;
import com.sonyericsson.sdkme.tools.MidletEntry;

import org.eclipse.jface.action.Action;

/**
 * Stops profiling, passes each profiled entry point's samples to the view, then empties the entry
 * point list so the next session starts with none.
 */
final class StopProfilingAction extends Action
{

   /**
    * view.
    */
   private DeviceExplorerView view;

   /**
    * constructor.
    * 
    * @param aView
    *           the DeviceExplorerView.
    */
   StopProfilingAction(final DeviceExplorerView aView)
   {
      this.view = aView;
   }

   @Override
   public final void run()
   {
      this.view.checkPluginStatus();

      // Profiling is stopped before the loop, so every profiler is read after the stop.
      this.view.plugin.execStop();

      Iterator iterator = this.view.plugin.getProfilingEntryPoints()
            .iterator();
      while (iterator.hasNext())
      {
         MidletEntry entryPoint = (MidletEntry) iterator.next();
         MidletProfiler profiler = this.view.plugin.getProfiler(entryPoint);

         this.view.processNewSample(profiler, entryPoint);
      }

      // Cleared only after the loop; clearing earlier would leave no entry points to process.
      this.view.plugin.getProfilingEntryPoints().clear();
      this.view.viewerRefresh();
   }
}
