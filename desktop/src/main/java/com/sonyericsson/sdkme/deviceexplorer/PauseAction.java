package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Pauses through the plugin; updateSelectedMIDlet is called before the plugin is touched.
 */
final class PauseAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  PauseAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.updateSelectedMIDlet();
    deviceExplorerView.pluginMain.execPause();
  }
}
