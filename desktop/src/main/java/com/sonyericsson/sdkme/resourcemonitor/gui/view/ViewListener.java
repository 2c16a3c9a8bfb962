package com.sonyericsson.sdkme.resourcemonitor.gui.view;

/**
 * View Listener.
 */
public interface ViewListener {
	/**
	 * Notification of a view change.
	 * @param viewEvent A view event.
	 */
	public void viewChanged(ViewEvent viewEvent);
}
