package com.sonyericsson.sdkme.resourcemonitor.gui.view;

/**
 * View Event.
 */
public interface ViewEvent {
	/**
	 * Get the event data.
	 * @return The event data.
	 */
	public Object getEventData();


	/**
	 * Set event data.
	 * @param eventData The event data.
	 */
	public void setEventData(Object eventData);

}
