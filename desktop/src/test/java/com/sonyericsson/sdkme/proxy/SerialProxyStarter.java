/*
 * Builds a SerialProxy with the given parameters and starts a connection, then polls the result
 * for up to 300 × 100 ms (30 s). It throws unless the proxy ends up CONNECTED, so callers get
 * either a connected proxy or an exception.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SerialParameters;

/** Test fixture for other packages: the Connection Proxy started headless and connected. */
public final class SerialProxyStarter
{
    private final SerialProxy proxy = new SerialProxy();

    public SerialProxyStarter(SerialParameters parameters) throws InterruptedException
    {
        proxy.setSerialParameters(parameters);
        SerialProxy.ConnectionResult result = proxy.connect(false, false);
        for (int i = 0; i < 300 && !result.isFinished; i++)
        {
            Thread.sleep(100);
        }
        if (proxy.getConnectionState() != SerialProxy.ConnectionStatus.CONNECTED)
        {
            throw new IllegalStateException("The proxy did not connect: " + proxy.getConnectionState());
        }
    }

    public void disconnect()
    {
        proxy.disconnect(false);
    }
}
