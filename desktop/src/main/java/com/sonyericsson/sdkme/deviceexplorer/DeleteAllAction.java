/*
 * Action that deletes through the view's pluginMain, but only after the user confirms in an
 * OK/Cancel message box whose title and text come from the view's resource strings.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

final class DeleteAllAction extends Action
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
   DeleteAllAction(final DeviceExplorerView aView)
   {
      this.view = aView;
   }

   @Override
   public final void run()
   {
      // The view's selected MIDlet is refreshed before the box appears, so the delete uses the
      // selection current at that moment.
      this.view.updateSelectedMIDlet();

      // ask for confirmation
      Display display = SDKPlugin.getInstance().getWorkbench().getDisplay();
      // The box is parented on whichever workbench shell is active.
      Shell currentShell = display.getActiveShell();
      MessageBox msgBox = new MessageBox(currentShell,
            SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION);

      msgBox.setText(this.view.getResourceStrings().getString(
            "devExp.devExpView.confirmationbox.deleteAll"));
      msgBox.setMessage(this.view.getResourceStrings().getString(
            "devExp.devExpView.confirmationbox.deleteAllMessage"));
      // Only OK proceeds; Cancel or closing the box returns another value and nothing is deleted.
      if (msgBox.open() == SWT.OK)
      {
         this.view.pluginMain.execDelete();
      }
   }
}
