/*
 * Wraps the explorer view as a JFace action whose run asks the view's plugin to refresh the
 * device.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Refreshes through refreshDevice(false); no updateSelectedMIDlet call precedes it.
 */
final class RefreshAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  RefreshAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    // The flag is fixed at false, so every run requests the same kind of refresh.
    deviceExplorerView.pluginMain.refreshDevice(false);
  }
}
