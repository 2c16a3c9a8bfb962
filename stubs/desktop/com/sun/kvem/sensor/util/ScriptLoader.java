/*
 * loadScript skips blank lines and keeps each line's whitespace-split fields, so a bad number
 * fails only when its step plays. Script.play sets the channel in field 1 to field 2 and sets
 * progress to (step+1)*100/size, e.g. step 0 of 4 gives 25.
 */
package com.sun.kvem.sensor.util;

import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.sensor.model.Sensor;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the emulator toolkit's sensor script loader. A script is a text file of lines
 * "DELAY_MS CHANNEL VALUE" setting the sensor's channels one after another.
 */
public class ScriptLoader {
    private final Sensor sensor;

    public ScriptLoader(Sensor sensor) {
        this.sensor = sensor;
    }

    /** The script of the file, or null when it cannot be read. */
    public Script loadScript(String fileName) {
        try {
            List<String[]> steps = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(fileName))) {
                if (!line.trim().isEmpty()) {
                    steps.add(line.trim().split("\\s+"));
                }
            }
            return new Script(sensor, steps);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A loaded script with its progress (0 to 100) as a bound property. */
    public static class Script {
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private final Sensor sensor;
        private final List<String[]> steps;
        private int currentProgress;

        Script(Sensor sensor, List<String[]> steps) {
            this.sensor = sensor;
            this.steps = steps;
        }

        int size() {
            return steps.size();
        }

        void play(int step) {
            String[] s = steps.get(step);
            sensor.getChannels(Integer.parseInt(s[1])).setValue(new BigDecimal(s[2]));
            setCurrentProgress((step + 1) * 100 / steps.size());
        }

        long delay(int step) {
            return Long.parseLong(steps.get(step)[0]);
        }

        public int getCurrentProgress() {
            return currentProgress;
        }

        public void setCurrentProgress(int progress) {
            int old = currentProgress;
            currentProgress = progress;
            pcs.firePropertyChange("currentProgress", old, progress);
        }

        public PropertyAdapter getCurrentProgressProperty() {
            return new PropertyAdapter(this, "currentProgress");
        }

        public void addPropertyChangeListener(String name, PropertyChangeListener l) {
            pcs.addPropertyChangeListener(name, l);
        }

        public void removePropertyChangeListener(String name, PropertyChangeListener l) {
            pcs.removePropertyChangeListener(name, l);
        }
    }
}
