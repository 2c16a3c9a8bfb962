/*
 * Stops the selected MIDlet through pluginMain. Then, for each entry point still listed as
 * profiling, it looks up that entry point's profiler and lets the view offer a dialog to save its
 * profile. Finally it empties the profiling list and refreshes the tree.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import java.util.Iterator;

import com.sonyericsson.sdkme.profiler.Profiler;
import com.sonyericsson.sdkme.tools.Midlet;

import org.eclipse.jface.action.Action;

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
      this.view.updateSelectedMIDlet();

      // The stop comes before the save dialogs, so profiles are saved only after execStop has
      // returned.
      this.view.pluginMain.execStop();

      Iterator iterator = this.view.pluginMain.getProfilingEntryPoints()
            .iterator();
      while (iterator.hasNext())
      {
         Midlet.EntryPoint entryPoint = (Midlet.EntryPoint) iterator.next();
         Profiler profiler = this.view.pluginMain.getProfiler(entryPoint);

         this.view.saveProfileFileDialog(profiler, entryPoint);
      }

      // Emptied after the loop, so every entry point gets its save dialog first and the next run
      // starts with an empty list.
      this.view.pluginMain.getProfilingEntryPoints().clear();
      this.view.viewerRefresh();
   }
}
