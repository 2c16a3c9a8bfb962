/*
 * Action that refreshes the view's selected MIDlet and then asks the view's pluginMain to resume
 * it.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

final class ResumeAction extends Action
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
   ResumeAction(final DeviceExplorerView aView)
   {
      this.view = aView;
   }

   @Override
   public final void run()
   {
      this.view.updateSelectedMIDlet();

      this.view.pluginMain.execResume();
   }
}
