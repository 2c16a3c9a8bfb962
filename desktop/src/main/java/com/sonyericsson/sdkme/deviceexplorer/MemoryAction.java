package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Forwards to the plugin's execMemory; no updateSelectedMIDlet call precedes it.
 */
final class MemoryAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  MemoryAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.pluginMain.execMemory();
  }
}
