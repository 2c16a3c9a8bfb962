package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Forwards to the plugin's execMonitor; no updateSelectedMIDlet call precedes it.
 */
final class MonitorAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  MonitorAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.pluginMain.execMonitor();
  }
}
