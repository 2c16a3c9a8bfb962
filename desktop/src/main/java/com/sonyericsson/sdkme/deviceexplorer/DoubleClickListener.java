/*
 * Handles viewer double-clicks by logging at level 1 and running the view's doubleClickAction, so
 * that action alone decides what a double-click does.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

final class DoubleClickListener implements IDoubleClickListener {

  private DeviceExplorerView deviceExplorerView;

  DoubleClickListener(DeviceExplorerView deviceExplorerView) {
    this.deviceExplorerView = deviceExplorerView;
  }

  public final void doubleClick(DoubleClickEvent doubleclickevent) {
    deviceExplorerView.log("IDoubleClickListener starts", 1);
    deviceExplorerView.doubleClickAction.run();
  }
}
