/*
 * Selection listener for the interface combo. It logs the newly selected item at level 3, then
 * calls updateDeviceControls to show or hide the baud controls for that interface.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SettingsDialog$3 implements Listener {
  final SettingsDialog dialog;
  
  // Listener for selecting interfaces.
  SettingsDialog$3(SettingsDialog dialog) {
    this.dialog = dialog;
  }
  
  public void handleEvent(Event event) {
    Logger.getLogger().log("Selected interface: " + dialog.interfaceList.getItem(dialog.interfaceList.getSelectionIndex()), 3);
    dialog.updateDeviceControls();
  }
}
