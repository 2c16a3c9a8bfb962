/*
 * Each getter reads one key of the loaded properties and parses numbers on demand, so a missing
 * numeric key makes an int getter throw NumberFormatException. getSensorProxyClasses wraps an
 * unknown class name in IllegalStateException.
 */
package com.sun.kvem.sensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the emulator toolkit's sensor configuration, read from a properties file:
 * sensors (count); sensor.I.proxy (class), .quantity, .model, .connection; sensor.I.channels
 * (count); sensor.I.channel.J.name, .unit, .type (1 double, 2 int), .initial, .ranges (count),
 * .range.K ("smallest largest resolution"). A missing file configures no sensors.
 */
public class SensorConfig {
    private final Properties p = new Properties();

    public SensorConfig(File file) {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public Class<?>[] getSensorProxyClasses() {
        Class<?>[] classes = new Class<?>[Integer.parseInt(p.getProperty("sensors", "0"))];
        for (int i = 0; i < classes.length; i++) {
            try {
                classes[i] = Class.forName(sensor(i, "proxy"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return classes;
    }

    private String sensor(int i, String key) {
        return p.getProperty("sensor." + i + "." + key);
    }

    private String channel(int i, int j, String key) {
        return sensor(i, "channel." + j + "." + key);
    }

    private double range(int i, int j, int k, int part) {
        return Double.parseDouble(channel(i, j, "range." + k).trim().split("\\s+")[part]);
    }

    public String getSensorQuantity(int i) {
        return sensor(i, "quantity");
    }

    public String getSensorModel(int i) {
        return sensor(i, "model");
    }

    public int getSensorConnectionType(int i) {
        return Integer.parseInt(sensor(i, "connection"));
    }

    public int getChannelsCount(int i) {
        return Integer.parseInt(sensor(i, "channels"));
    }

    public String getChannelName(int i, int j) {
        return channel(i, j, "name");
    }

    public String getChannelUnit(int i, int j) {
        return channel(i, j, "unit");
    }

    public int getChannelDataType(int i, int j) {
        return Integer.parseInt(channel(i, j, "type"));
    }

    public String getChannelInitialValue(int i, int j) {
        return channel(i, j, "initial");
    }

    public int getChannelRangeCount(int i, int j) {
        return Integer.parseInt(channel(i, j, "ranges"));
    }

    public double getRangeSmallest(int i, int j, int k) {
        return range(i, j, k, 0);
    }

    public double getRangeLargest(int i, int j, int k) {
        return range(i, j, k, 1);
    }

    public double getRangeResolution(int i, int j, int k) {
        return range(i, j, k, 2);
    }
}
