/*
 * Contract for a link to a device over a given input and output stream, which reports resources
 * and their samples of type E to registered listeners.
 */
package com.sonyericsson.sdkme.resourcemonitor.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DeviceConnection<E> {

    void connect(final InputStream inputStream, final OutputStream outputStream) throws IOException;

    void disconnect() throws IOException;

    void setSampleInterval(long interval);

    void addDeviceConnectionListener(DeviceConnectionListener<E> deviceConnectionListener);

    void removeDeviceConnectionListener(DeviceConnectionListener<E> deviceConnectionListener);
}
