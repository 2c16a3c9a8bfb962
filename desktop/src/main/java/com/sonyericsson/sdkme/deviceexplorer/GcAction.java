package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Forwards to the plugin's execGc; no updateSelectedMIDlet call precedes it.
 */
final class GcAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  GcAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.pluginMain.execGc();
  }
}
