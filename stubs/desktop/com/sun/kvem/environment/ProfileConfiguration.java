package com.sun.kvem.environment;

import java.util.Properties;

/** Stand-in for the emulator toolkit's device configuration: the device chosen for a run. */
public class ProfileConfiguration implements EmulatorConfiguration {
    public static final String DEVICE_NAME = "kvem.device.name";
    private final EmulatorEnvironment environment;
    private String deviceName;

    public ProfileConfiguration(EmulatorEnvironment environment) {
        this.environment = environment;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIntoProperties(Properties properties) {
        properties.setProperty(DEVICE_NAME, deviceName);
    }
}
