/*
 * Wraps the explorer view as a JFace action; each run refreshes the view's selected midlet and
 * then asks the view's plugin to pause.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Same behaviour as PauseAction: updateSelectedMIDlet, then the plugin's execPause.
 */
final class PauseMenuAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  PauseMenuAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    // execPause receives no argument, so the selection is updated on the view beforehand rather
    // than handed over.
    deviceExplorerView.updateSelectedMIDlet();
    deviceExplorerView.pluginMain.execPause();
  }
}
