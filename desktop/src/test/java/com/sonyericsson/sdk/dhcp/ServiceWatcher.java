package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Test helper, run in the network namespace of the SDK service: a JMX client of the service, as the
 * Connection Proxy is one. Prints "LISTENING" once subscribed, then the type of the first
 * notification and the service's deviceAddress.
 */
public class ServiceWatcher {

    public static void main(String[] args) throws Exception {
        JMXServiceURL url = new JMXServiceURL(Util.getSemcSdkServiceJMXURL());
        MBeanServerConnection connection = null;
        for (int i = 0; connection == null; i++) {
            try {
                connection = JMXConnectorFactory.connect(url).getMBeanServerConnection();
            } catch (IOException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        ObjectName name = new ObjectName(Util.IPPROVIDER_OBJECTNAME);
        BlockingQueue<String> types = new LinkedBlockingQueue<String>();
        connection.addNotificationListener(name, (notification, handback) -> types.add(notification.getType()),
                null, null);
        System.out.println("LISTENING");
        System.out.println("NOTIFICATION " + types.poll(60, TimeUnit.SECONDS));
        System.out.println("deviceAddress " + connection.getAttribute(name, "deviceAddress"));
        System.exit(0);
    }
}
