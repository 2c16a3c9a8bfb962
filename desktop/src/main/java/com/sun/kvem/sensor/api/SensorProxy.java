package com.sun.kvem.sensor.api;

import com.sun.kvem.sensor.model.Data;

import java.beans.PropertyChangeListener;

public interface SensorProxy {

	/**
	 * Name of sensor to be displayed in the UI.
	 */
	String getName();

	boolean init();

	boolean finish();

	boolean isAvailable();

	/**
	 * SensorProxyServer.measureData calls this only while isAvailable is true.
	 */
	Data measureData(int dataModel, int inquiryMode);

	SensorDataWriter getSensorDataWriter();

	/**
	 * Number of channels of the sensor.
	 */
	int getChannelsCount();

	/**
	 * The server forwards these events, tagged with this proxy's registry index.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

}
