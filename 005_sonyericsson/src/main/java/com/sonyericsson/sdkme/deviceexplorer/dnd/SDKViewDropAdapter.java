/*
 * Accepts drops onto a JFace viewer and hands the dropped paths to the plugin for deployment. The
 * constructor turns off drop feedback and scroll-expand, and both dropAccept and setFeedback set
 * the event feedback to DROP_NONE, so the target shows no visual hint. validateDrop accepts every
 * target, operation and transfer type, which leaves performDrop to turn the String[] payload into
 * IPath values, log each one at level 3 and pass the whole array to deployTask.
 */
package com.sonyericsson.sdkme.deviceexplorer.dnd;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop adapter that deploys the dropped files.
 */
public class SDKViewDropAdapter extends ViewerDropAdapter {

  public void dropx(DropTargetEvent event) {
    super.drop(event);
  }

  @Override
  public void dropAccept(DropTargetEvent event) {
    event.feedback = DND.DROP_NONE;
    super.dropAccept(event);
  }

  public SDKViewDropAdapter(Viewer viewer) {
    super(viewer);
    setFeedbackEnabled(false);
    setScrollExpandEnabled(false);
  }

  public void setFeedback(DropTargetEvent event, int operation) {
    event.feedback = DND.DROP_NONE;
  }

  public boolean performDrop(Object data) {
    if (data == null) {
      return false;
    }
    String[] dropped = null;
    try {
      // A payload that is not a String[] fails this cast, and the drop then reports false without
      // deploying anything.
      dropped = (String[]) data;
    } catch (Exception e) {
      System.err.println("err");
      return false;
    }

    IPath[] files = new IPath[dropped.length];
    for (int i = 0; i < dropped.length; i++) {
      if (dropped[i] instanceof String) {
        SDKPlugin.getInstance().log("Dropped file " + i + ": " + dropped[i], 3);
        files[i] = new Path(dropped[i]);
      }
    }
    SDKPlugin.getInstance().deployTask(files);
    return true;
  }

  public boolean validateDrop(Object target, int operation, TransferData transferType) {
    return true;
  }
}
