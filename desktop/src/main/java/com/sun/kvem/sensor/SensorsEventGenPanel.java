/*
 * Swing panel for the event-generator window: a sensor table sits above a scroll pane showing the
 * controls of the selected sensor. Selecting a row passes its index to the server as the sensor id
 * and shows that proxy's GUI controls, or a placeholder label for proxies without a GUI. The split
 * divider is then reset in proportion to the preferred heights of the two parts. The first row is
 * selected once construction is done.
 */
package com.sun.kvem.sensor;

import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SensorsEventGenPanel implements EventGenUI {

	private JFrame parent;
	private final JPanel gui = new JPanel();
	private JScrollPane sensorControlsScrollPane = new JScrollPane();
	private JTable sensorsTable;
	private JSplitPane splitPane;
	private final SensorProxyServer sensorProxyServer;

	public SensorsEventGenPanel() {
		this(SensorProxyServer.getInstance());
	}

	SensorsEventGenPanel(SensorProxyServer sensorProxyServer) {
		this.sensorProxyServer = sensorProxyServer;
		gui.setLayout(new BorderLayout());

		// Row index equals extId, because the model reads the server's registry in order.
		sensorsTable = new JTable(new SensorsTableModel(sensorProxyServer));
		sensorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preferred widths for the id, name and availability columns, in that order.
		sensorsTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		sensorsTable.getColumnModel().getColumn(1).setPreferredWidth(500);
		sensorsTable.getColumnModel().getColumn(2).setPreferredWidth(100);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.add(new JScrollPane(sensorsTable), JSplitPane.TOP);
		splitPane.add(sensorControlsScrollPane, JSplitPane.BOTTOM);

		gui.add(splitPane, BorderLayout.CENTER);

		bindControllers();
	}

	private void bindControllers() {
		sensorsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Only react to completed changes
						if (!e.getValueIsAdjusting()) {
							displaySensorControls(sensorProxyServer.getSensorProxy(
									sensorsTable.getSelectedRow()));
						}
					}
				});
		// Selecting the first row is queued on the event dispatch thread, which
		// displaySensorControls asserts it runs on.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				sensorsTable.getSelectionModel().setSelectionInterval(0, 0);
			}
		});
	}

	protected void displaySensorControls(SensorProxy sensorProxy) {
		assert SwingUtilities.isEventDispatchThread();
		JComponent controls;
		if (sensorProxy instanceof GuiSensorProxy) {
			controls = ((GuiSensorProxy) sensorProxy).getGuiControls();
		}
		else {
			controls = new JLabel("No controls", SwingConstants.CENTER);
		}
		sensorControlsScrollPane.setViewportView(controls);

		double tableHeight = sensorsTable.getPreferredSize().getHeight();
		double controlsHeight = controls.getPreferredSize().getHeight();
		// The split weight is the table's share of the total height; for example, a 100 px table
		// over 300 px of controls gives 0.25, so the top pane takes a quarter of any extra space.
		double weight = tableHeight / (tableHeight + controlsHeight);
		splitPane.setResizeWeight(weight);
		// A negative location makes the split pane lay the divider out again from the components'
		// preferred sizes.
		splitPane.setDividerLocation(-1);
	}

	@Override
	public String getEventData(String key) {
		// Returns null for every key.
		return null;
	}

	@Override
	public JPanel getGUI() {
		return gui;
	}

	@Override
	public String getTitle() {
		return ToolkitResources.getString("SENSORS.EVENT_GEN_PANEL_TITLE");
	}

	@Override
	public void setParent(JFrame parent) {
		this.parent = parent;
	}
}
