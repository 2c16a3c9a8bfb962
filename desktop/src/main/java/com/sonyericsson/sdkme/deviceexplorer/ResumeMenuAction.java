package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.action.Action;

/**
 * Resumes through the plugin; updateSelectedMIDlet is called before the plugin is touched.
 */
final class ResumeMenuAction extends Action {

  private DeviceExplorerView deviceExplorerView;

  ResumeMenuAction(DeviceExplorerView deviceExplorerView) {
    super();
    this.deviceExplorerView = deviceExplorerView;
  }

  @Override
  public final void run() {
    deviceExplorerView.updateSelectedMIDlet();
    deviceExplorerView.pluginMain.execResume();
  }
}
