/*
 * Deletes the selected MIDlet after a confirmation dialog, or hands off to the view's delete-all
 * action. updateSelectedMIDlet is called first, and the view's selectedMIDlet is read after it. A
 * null selection, or one whose name equals the device name ignoring case, goes to deleteAllAction
 * without this dialog; any other selection runs execDelete only when the user presses OK.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

final class DeleteAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  DeleteAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.updateSelectedMIDlet();

    if (deviceExplorerView.selectedMIDlet == null
        || deviceExplorerView.selectedMIDlet.getName().equalsIgnoreCase(deviceExplorerView.deviceName)) {
      deviceExplorerView.deleteAllAction.run();
    } else {
      Shell shell = SDKPlugin.getInstance().getWorkbench().getDisplay().getActiveShell();
      MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK
          | SWT.CANCEL);
      messageBox.setText(deviceExplorerView.getResourceStrings().getString(
          "devExp.devExpView.confirmationbox.delete"));
      messageBox.setMessage(deviceExplorerView.getResourceStrings().getString(
          "devExp.devExpView.confirmationbox.deleteMessage"));

      if (messageBox.open() == SWT.OK) {
        deviceExplorerView.pluginMain.execDelete();
      }
    }
  }
}
