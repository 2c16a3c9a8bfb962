/*
 * Selection listener that calls the dialog's saveSettings and then its exitAction, so the chosen
 * values are stored before exitAction runs.
 */
package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SettingsDialog$1 implements Listener {
  final SettingsDialog dialog;
  
  SettingsDialog$1(SettingsDialog dialog) {
    this.dialog = dialog;
  }
  
  public void handleEvent(Event e) {
    dialog.saveSettings();
    dialog.exitAction();
  }
}
