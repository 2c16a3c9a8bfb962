/*
 * Key listener for the device tree that turns Delete, F5 and Enter into runs of the owning
 * DeviceExplorerView's actions. Delete and Enter choose by the selected MIDlet's state, looked up
 * by its id in the view's midletStateList. Each key press is logged at level 1 first.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Constants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Keyboard shortcuts for the device tree.
 */
final class DeviceKeyListener extends KeyAdapter
{
	private DeviceExplorerView view;

	DeviceKeyListener(final DeviceExplorerView p_view) {
		view = p_view;
	}

	public final void keyPressed(final KeyEvent e) {
		view.log("KeyListener started for KeyAdapter. keyCode=" + e.keyCode, 1);
		
		// Starts at -1 and is replaced by the map lookup; a missing entry gives null, and then the
		// key does nothing.
		Integer midletState = Integer.valueOf(-1);
		
		switch (e.keyCode) {
		case SWT.DEL: {
			// A midlet must be selected, since its id is used as the key into the state map.
			midletState = view.midletStateList.get(view.getSelectedMidlet().getId());
			if (midletState != null) {
				// A MIDlet is deleted only when it is stopped and the selection is a suite; paused
				// or running MIDlets are left alone.
				switch (midletState.intValue()) {
				case Constants.MIDLET_STOPPED:
					if (view.getSelection().isMidletSuite()) {
			            view.deleteAction.run();
			        }
					break;

				case Constants.MIDLET_PAUSED:
				case Constants.MIDLET_RUNNING:
					break;
				}
			}
			break;
		}
		case SWT.F5:
	        // F5 refreshes whatever the selection is.
	        view.refreshAction.run();
	        break;
		case SWT.CR: // ENTER
			midletState = view.midletStateList.get(view.getSelectedMidlet().getId());
			if (midletState != null) {
				// Stopped does nothing; paused runs pauseAction and running runs resumeAction.
				switch (midletState.intValue()) {
				case Constants.MIDLET_STOPPED:
					break;
				case Constants.MIDLET_PAUSED:
					view.pauseAction.run();
					break;
				case Constants.MIDLET_RUNNING:
					view.resumeAction.run();
					break;
				}
			}
			break;
		}
	}
}
