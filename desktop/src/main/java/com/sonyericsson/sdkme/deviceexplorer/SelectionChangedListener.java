/*
 * Recomputes which device explorer actions are enabled each time the viewer selection changes.
 * Each pass first disables the per-MIDlet actions and then enables a subset based on two inputs:
 * whether the view supports multitasking and the states of the MIDlets it tracks. With no MIDlet
 * selected, the decision rests on the whole list; with one selected, it rests on that MIDlet's
 * entry in midletStateList.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Constants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

final class SelectionChangedListener implements ISelectionChangedListener {

  private DeviceExplorerView deviceExplorerView;

  SelectionChangedListener(DeviceExplorerView deviceExplorerView) {
    this.deviceExplorerView = deviceExplorerView;
  }

  public final void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
    deviceExplorerView.log("Selection changed. Selection="
        + selectionChangedEvent.getSelection() + ". supportsMultitasking="
        + deviceExplorerView.supportsMultitasking(), 1);

    deviceExplorerView.runAction.setEnabled(false);
    deviceExplorerView.profileAction.setEnabled(false);
    deviceExplorerView.deleteAction.setEnabled(false);

    // Stop, resume and pause are reset only under multitasking; otherwise they keep their previous
    // state unless a branch below enables them.
    if (deviceExplorerView.supportsMultitasking()) {
      deviceExplorerView.stopAction.setEnabled(false);
      deviceExplorerView.resumeAction.setEnabled(false);
      deviceExplorerView.pauseAction.setEnabled(false);
    }

    if (deviceExplorerView.getSelection() == null
        || deviceExplorerView.getSelection().midlet == null) {
      // states 2 (active) and 1 (paused)
      int[] states = {
          2, 1
      };
      boolean statesarefound = deviceExplorerView.anyMidletsWithState(states);
      // Any active or paused MIDlet enables stopping, while pause is offered only when something
      // is active and resume only when something is paused. For example, with one active MIDlet
      // and none paused, this pass does not enable resume.
      if (statesarefound) {
        if (deviceExplorerView.supportsMultitasking()) {
          deviceExplorerView.stopAllActionEnabled(true);
          if (deviceExplorerView.anyMidletsWithState(2)) {
            deviceExplorerView.pauseAllActionEnabled(true);
          }
          if (deviceExplorerView.anyMidletsWithState(1)) {
            deviceExplorerView.resumeAllActionEnabled(true);
          }
        } else {
          // Without multitasking, the single stop, pause and resume actions are enabled instead of
          // the -all variants, and their labels and tooltips are reset to the plain stop, pause
          // and resume strings.
          deviceExplorerView.stopActionEnabled(true);
          deviceExplorerView.stopAction.setText(deviceExplorerView.getResourceStrings()
              .getString("devExp.devExpView.stop.name"));
          deviceExplorerView.stopAction.setToolTipText(deviceExplorerView.getResourceStrings()
              .getString("devExp.devExpView.stop.tooltip"));
          if (deviceExplorerView.anyMidletsWithState(2)) {
            deviceExplorerView.pauseActionEnabled(true);
            deviceExplorerView.pauseAction.setText(deviceExplorerView.getResourceStrings()
                .getString("devExp.devExpView.pause.name"));
            deviceExplorerView.pauseAction.setToolTipText(deviceExplorerView
                .getResourceStrings().getString("devExp.devExpView.pause.tooltip"));
          }
          if (deviceExplorerView.anyMidletsWithState(1)) {
            deviceExplorerView.resumeActionEnabled(true);
            deviceExplorerView.resumeAction.setText(deviceExplorerView.getResourceStrings()
                .getString("devExp.devExpView.resume.name"));
            deviceExplorerView.resumeAction.setToolTipText(deviceExplorerView
                .getResourceStrings().getString("devExp.devExpView.resume.tooltip"));
          }
        }
      } else if (!deviceExplorerView.midletsList.isEmpty()) {
        deviceExplorerView.deleteAllActionEnabled(true);
      }
    } else {
      // updateSelectedMIDlet runs before the plugin is queried.
      deviceExplorerView.updateSelectedMIDlet();
      // Profiling is enabled only when the plugin reports no profiling entry points, and the
      // RUNNING case below switches it off again.
      deviceExplorerView.profileAction.setEnabled(
          deviceExplorerView.pluginMain.getProfilingEntryPoints().isEmpty());
      Integer selectedMidletState = deviceExplorerView.midletStateList
          .get(deviceExplorerView.getSelectedMidlet().getId());
      // A MIDlet with no recorded state leaves run and delete disabled, and nothing beyond the
      // profile setting above changes.
      if (selectedMidletState != null) {
        if (deviceExplorerView.supportsMultitasking()) {
          switch (selectedMidletState.intValue()) {
            case Constants.MIDLET_STOPPED:
              deviceExplorerView.runAction.setEnabled(true);
              deviceExplorerView.deleteActionEnabled(true);
              break;
            case Constants.MIDLET_PAUSED:
              deviceExplorerView.stopActionEnabled(true);
              deviceExplorerView.resumeActionEnabled(true);
              break;
            case Constants.MIDLET_RUNNING:
              deviceExplorerView.stopActionEnabled(true);
              deviceExplorerView.pauseActionEnabled(true);
              deviceExplorerView.profileAction.setEnabled(false);
              break;
            default:
              break;
          }
        } else {
          // Without multitasking, any MIDlet with a recorded state can be run or deleted, whatever
          // that state is.
          deviceExplorerView.runAction.setEnabled(true);
          deviceExplorerView.deleteActionEnabled(true);
        }
      }
    }
  }
}
