package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Runs the plugin's RMS delete; updateSelectedMIDlet is called before the plugin is touched.
 */
final class RmsDeleteAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  RmsDeleteAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.updateSelectedMIDlet();
    deviceExplorerView.pluginMain.execRmsDelete();
  }
}
