/*
 * Runnable that derives a device name and a platform label from the shared static
 * SerialProxy.proxyInfo, logs both, and pushes them with a host flag to the proxy's GUI. With no
 * proxy info both labels are empty and the flag is false; when a lookup yields null the label
 * falls back to SerialProxy.LAST_MESSAGE.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.ProxyInfo;

final class PhoneNameUpdater implements Runnable {
    private SerialProxy proxy;

    PhoneNameUpdater(SerialProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        String displayName;
        if (SerialProxy.proxyInfo == null) {
            displayName = "";
        } else {
            ProxyInfo info = SerialProxy.proxyInfo;
            String name;
            // With a host the raw name is used as is; without one the name is looked up under the
            // "name." prefix.
            if (info.hasHost()) {
                name = info.getName();
            } else {
                name = CommonUtils.findDeviceMatch("name.", info.getName());
            }
            // A host-backed entry whose name is null falls back to the platform lookup for its
            // host.
            if (name == null && info.hasHost()) {
                name = CommonUtils.findDeviceMatch("platform.", info.getHost());
            }
            displayName = name == null ? SerialProxy.LAST_MESSAGE : name;
        }

        String displayInterface;
        if (SerialProxy.proxyInfo == null) {
            displayInterface = "";
        } else {
            ProxyInfo info = SerialProxy.proxyInfo;
            String platform = null;
            // Without a host no platform lookup is done, so the label is always LAST_MESSAGE.
            if (info.hasHost()) {
                platform = CommonUtils.findDeviceMatch("platform.", info.getHost());
            }
            displayInterface = platform == null ? SerialProxy.LAST_MESSAGE : platform;
        }

        boolean hasHost = SerialProxy.proxyInfo == null ? false :
                SerialProxy.proxyInfo.hasHost();

        String temp = "guiSetPhoneName: deviceName=" + displayName
                + " javaPlatform=" + displayInterface;
        this.proxy.log2(temp, 0);
        this.proxy.gui.setDeviceInfo(displayName, displayInterface, hasHost);
    }
}
