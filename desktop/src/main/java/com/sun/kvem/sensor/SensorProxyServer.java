/*
 * Keeps the list of sensor proxies, builds them by reflection from the classes named in a config
 * file, and gives each one an external id equal to its position in that list. The static entry
 * points look a proxy up by that id and delegate to it; measureData also serializes the result
 * with the proxy's own writer. Every registered proxy shares one forwarding listener, so its
 * property changes are re-fired by the server under the single sensorProxy property, tagged with
 * the proxy's index. Adding a proxy also fires a change carrying the whole old and new lists.
 */
package com.sun.kvem.sensor;

import com.sun.kvem.beans.IndexedEmbeddedPropertyChangeEvent;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.impl.InvalidSensorProxy;
import com.sun.kvem.sensor.model.Data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class SensorProxyServer {
	/** Name of this bean property when it changes */
	public static final String SENSORS_PROXY_PROPERTY = "sensorProxy"; //NOI18N

	/**
	 * The shared instance is built during class initialization from internal.config in the toolkit
	 * API directory, and every static entry point goes through it.
	 */
	private static SensorProxyServer INSTANCE = new SensorProxyServer(
			new SensorConfig(new File(ToolkitDirs.API, "internal.config")));

	/** Holds the sensor proxies registered in this server */
	private final List<SensorProxy> sensorRegistry = new ArrayList<SensorProxy>();

	/**
	 * Field initializers run before the constructor body calls init, so this listener, the
	 * registry and pcs already exist when addSensorProxy runs.
	 */
	private PropertyChangeListener propertyChangeForwarder = new PropertyChangeForwarder();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public static SensorProxyServer getInstance() {
		return INSTANCE;
	}

	/**
	 * Create a new proxy server as configured in the specified config.
	 */
	SensorProxyServer(SensorConfig config) {
		init(config);
	}

	public static boolean initSensor(int extId) {
		return getInstance().getSensorProxy(extId).init();
	}

	public static boolean finishSensor(int extId) {
		return getInstance().getSensorProxy(extId).finish();
	}

	public static boolean isAvailable(int extId) {
		return getInstance().getSensorProxy(extId).isAvailable();
	}

	/**
	 * Queries proxy about sensor data.
	 *
	 * @return the serialized sensor data, or an empty array if the sensor is
	 * unavailable or the data cannot be written
	 */
	public static byte[] measureData(
			int extId, int dataModel, int inquiryMode) {
		// Only inquiry mode 1 is expected; with assertions off, any other mode is passed on to the
		// proxy unchanged.
		assert inquiryMode == 1;
		final SensorProxy sensorProxy = getInstance().getSensorProxy(extId);
		// An unavailable sensor is never asked for data and yields an empty array.
		if (!sensorProxy.isAvailable()) {
			return new byte[0];
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Data data = sensorProxy.measureData(dataModel, inquiryMode);
		try {
			// The proxy's writer decides the byte format; an IOException ends in the same empty
			// array as an unavailable sensor, so callers cannot tell the two apart.
			sensorProxy.getSensorDataWriter().writeData(
					stream, sensorProxy, data);
			return stream.toByteArray();
		} catch (IOException ignored) {
		}
		return new byte[0];
	}

	public SensorProxy[] getSensorProxy() {
		// Returns a snapshot copy sized to the registry, so callers can't change the registry
		// through it.
		return sensorRegistry.toArray(new SensorProxy[sensorRegistry.size()]);
	}

	public SensorProxy getSensorProxy(int extId) {
		// The id is the list index, so an id outside 0 to size-1 makes the list throw
		// IndexOutOfBoundsException.
		return sensorRegistry.get(extId);
	}

	private void init(SensorConfig config) {
		final Class<?>[] sensorProxyClasses
				= config.getSensorProxyClasses();

		// The loop index becomes the extId, so ids follow the order of classes in the config.
		for (int i = 0; i < sensorProxyClasses.length; i++) {
			addSensorProxy(createSensorProxy(i, sensorProxyClasses[i], config));
		}
	}

	private SensorProxy createSensorProxy(
			int extId, Class<?> c, SensorConfig config) {
		SensorProxy sensorProxy = null;
		try {
			// getConstructor finds only a public constructor taking (int, SensorConfig), so every
			// proxy class must declare one.
			Constructor<?> constructor
					= c.getConstructor(int.class, SensorConfig.class);
			return (SensorProxy) constructor.newInstance(extId, config);
		} catch (SecurityException | NoSuchMethodException
				| IllegalArgumentException | InstantiationException
				| IllegalAccessException | InvocationTargetException
				| ClassCastException e) {
			// Any reflective failure, or a class that does not implement SensorProxy, puts an
			// InvalidSensorProxy in the slot, so later ids stay aligned with the config order.
			Debug.warning("Cannot initialize " + c.getName() + " class: "
					+ e.getMessage());
			e.printStackTrace();
			sensorProxy = new InvalidSensorProxy(extId, config);
		}
		return sensorProxy;
	}

	final void addSensorProxy(SensorProxy sensorProxy) {
		sensorProxy.addPropertyChangeListener(propertyChangeForwarder);
		// The old and new arrays are distinct objects, and arrays compare by identity, so
		// PropertyChangeSupport always fires this event.
		SensorProxy[] oldProxies = getSensorProxy();
		sensorRegistry.add(sensorProxy);
		SensorProxy[] newProxies = getSensorProxy();
		pcs.firePropertyChange(SENSORS_PROXY_PROPERTY, oldProxies, newProxies);
	}

	public void addPropertyChangeListener(
			String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(
			String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}


	class PropertyChangeForwarder implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// The index comes from indexOf on the event source, so a proxy must fire events with
			// itself as source; any other source gives -1.
			IndexedEmbeddedPropertyChangeEvent indexedEvent
					= new IndexedEmbeddedPropertyChangeEvent(
							SensorProxyServer.this, SENSORS_PROXY_PROPERTY,
							sensorRegistry.indexOf(e.getSource()), e);
			pcs.firePropertyChange(indexedEvent);
		}
	}
}
