/*
 * Table model that shows the server's sensor registry as rows of id, name and availability, with
 * the row index equal to the extId. Each call reads proxies live from the server. A listener on
 * the server's sensorProxy property keeps the table current: events forwarded from a single proxy
 * repaint only that row, while any other event reloads the whole table. The availability cell is a
 * checkbox that can be edited only for a GuiSensorProxy that reports it writable. An edit calls
 * the bean setter of the proxy's available property through reflection.
 */
package com.sun.kvem.sensor;

import com.sun.kvem.beans.IndexedEmbeddedPropertyChangeEvent;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.util.ToolkitResources;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.table.AbstractTableModel;

class SensorsTableModel extends AbstractTableModel {
	private static final String AVAILABLE_PROPERTY = "available";
	private final SensorProxyServer sensorProxyServer;

	public SensorsTableModel(SensorProxyServer sensorProxyServer) {
		this.sensorProxyServer = sensorProxyServer;

		sensorProxyServer.addPropertyChangeListener(
				SensorProxyServer.SENSORS_PROXY_PROPERTY, new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent e) {
						// The server fires both kinds of event under one name: indexed ones
						// forwarded from a proxy, and plain ones when the registry list changes.
						if (e instanceof IndexedEmbeddedPropertyChangeEvent) {
							IndexedEmbeddedPropertyChangeEvent indexedEvent =
									(IndexedEmbeddedPropertyChangeEvent) e;
							int i = indexedEvent.getIndex();
							PropertyChangeEvent embeddedEvent =
									indexedEvent.getEmbeddedEvent();
							// For example, a change from the proxy at index 2 repaints only row 2.
							fireTableRowsUpdated(i, i);
						}
						else {
							fireTableDataChanged();
						}
					}
				});
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public int getRowCount() {
		// Each call takes a fresh snapshot, so the row count follows the registry as proxies are
		// added.
		return sensorProxyServer.getSensorProxy().length;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return ToolkitResources.getString("SENSORS.TABLE_HEADER.ID");
		case 1:
			return ToolkitResources.getString("SENSORS.TABLE_HEADER.SENSOR_NAME");
		case 2:
			return ToolkitResources.getString("SENSORS.TABLE_HEADER.AVAILABLE");
		default:
			// An unknown column trips the assertion when assertions are enabled; otherwise the
			// method falls through to null.
			assert false;
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == 2) {
			return isAvailabilityWritable(sensorProxyServer.getSensorProxy(rowIndex));
		}
		return false;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Only a Boolean written to the availability column is applied; anything else is ignored.
		if (columnIndex == 2 && aValue instanceof Boolean) {
			trySetAvailability(sensorProxyServer.getSensorProxy(rowIndex),
					((Boolean) aValue).booleanValue());
		}
	}

	private boolean isAvailabilityWritable(SensorProxy sensorProxy) {
		return sensorProxy instanceof GuiSensorProxy
				&& ((GuiSensorProxy) sensorProxy).isAvailableWritable();
	}

	private void trySetAvailability(SensorProxy sensorProxy, boolean available) {
		try {
			// The setter is found through bean introspection of the runtime class. Introspection
			// or invocation errors are swallowed, so the checkbox keeps showing isAvailable from
			// the proxy.
			BeanInfo info = Introspector.getBeanInfo(sensorProxy.getClass());
			PropertyDescriptor[] pds = info.getPropertyDescriptors();
			for (PropertyDescriptor pd : pds) {
				if (AVAILABLE_PROPERTY.equals(pd.getName())) {
					try {
						// The boolean is autoboxed to match the setter's parameter for reflective
						// invocation.
						pd.getWriteMethod().invoke(sensorProxy, available);
					}
					catch (IllegalArgumentException | IllegalAccessException
							| InvocationTargetException ignored) {}
				}
			}
		}
		catch (IntrospectionException ignored) {}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 2) {
			// A Boolean column class makes JTable render and edit the cell as a checkbox.
			return Boolean.class;
		}
		return super.getColumnClass(columnIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		SensorProxy sensorProxy = sensorProxyServer.getSensorProxy(rowIndex);
		switch (columnIndex) {
		case 0:
			// The id column shows the row index, which is also the extId the server uses.
			return rowIndex;
		case 1:
			return sensorProxy.getName();
		case 2:
			return Boolean.valueOf(sensorProxy.isAvailable());
		default:
			assert false;
		}
		return null;
	}
}
