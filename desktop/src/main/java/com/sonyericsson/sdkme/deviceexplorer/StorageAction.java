package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Forwards to the plugin's execStorage; no updateSelectedMIDlet call precedes it.
 */
final class StorageAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  StorageAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.pluginMain.execStorage();
  }
}
