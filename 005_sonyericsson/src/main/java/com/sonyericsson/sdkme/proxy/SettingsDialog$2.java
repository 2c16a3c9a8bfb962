/*
 * Selection listener that calls only the dialog's exitAction, so the combo choices are not passed
 * to saveSettings.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SettingsDialog$2 implements Listener {
  final SettingsDialog dialog;
  
  SettingsDialog$2(SettingsDialog dialog) {
    this.dialog = dialog;
  }
  
  public void handleEvent(Event e) {
    dialog.exitAction();
  }
}
