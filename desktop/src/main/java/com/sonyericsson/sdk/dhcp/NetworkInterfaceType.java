package com.sonyericsson.sdk.dhcp;

/**
 * The type of device a certain nic belongs to. This could be bluetooth, usb or wifi.
 * 
 * @see com.sonyericsson.sdkme.proxy.NetworkInterfaceList
 */
public enum NetworkInterfaceType {
    /**
     * The monitor in this package assigns only USB or BLUETOOTH.
     */
    USB, BLUETOOTH, WIFI;
}
