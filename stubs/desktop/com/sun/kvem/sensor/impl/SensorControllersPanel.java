/*
 * bind stacks one panel per channel vertically, with the script row below; called off the event
 * thread, it queues the work with invokeLater, so the panel fills later.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.model.Sensor;
import com.sun.kvem.sensor.util.ScriptLoader;
import java.awt.BorderLayout;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the emulator toolkit's controls of one sensor: a ChannelControllerPanel for each
 * channel, and a script row (file name, browse, start, pause, stop, progress) run by a Controller.
 * Binding happens on the event thread.
 */
public class SensorControllersPanel extends JPanel {

    public void bind(Sensor sensor) {
        Runnable task = () -> {
            setLayout(new BorderLayout());
            JPanel channels = new JPanel();
            channels.setLayout(new BoxLayout(channels, BoxLayout.Y_AXIS));
            for (int i = 0; i < sensor.getChannels().length; i++) {
                ChannelControllerPanel panel = new ChannelControllerPanel();
                panel.bind(sensor.getChannels(i));
                channels.add(panel);
            }
            add(channels, BorderLayout.CENTER);
            Controller controller = new Controller(new ScriptLoader(sensor));
            JPanel script = new JPanel();
            JTextField fileName = new JTextField(16);
            JButton browse = new JButton("...");
            JSlider progress = new JSlider();
            progress.setValue(0);
            controller.setTimeSlider(progress);
            controller.setFileBrowseButon(browse);
            controller.setFileNameTextField(fileName);
            script.add(fileName);
            script.add(browse);
            script.add(new JButton(controller.getStartAction()));
            script.add(new JButton(controller.getPauseAction()));
            script.add(new JButton(controller.getStopAction()));
            script.add(progress);
            add(script, BorderLayout.SOUTH);
            revalidate();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
