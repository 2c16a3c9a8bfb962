/*
 * Value object for one local network interface as seen in a single poll: the platform
 * NetworkInterface, a NetworkInterfaceType, and the hardware address, display name and name
 * captured at construction. Equality and hashing use only the captured values and the type, not
 * the NetworkInterface object. So an instance built on a later poll equals an earlier one for the
 * same interface, which NetworkInterfaceMonitor relies on in its contains and remove calls. The
 * hardware address is copied on the way in and out.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;

import java.net.NetworkInterface;
import java.util.Arrays;

public class LocalNetworkInterface {

    private NetworkInterface networkInterface;
    private NetworkInterfaceType networkInterfaceType;
    private byte[] hardwareAddress;
    private String displayName;
    private String name;

    private LocalNetworkInterface(NetworkInterface networkInterface,
            NetworkInterfaceType interfaceType, byte[] hardwareAddress, String displayName, String name) {
        Logger.getLogger();
        this.networkInterface = networkInterface;
        this.networkInterfaceType = interfaceType;
        // Copying keeps equals and hashCode stable even if the caller later changes its array.
        this.hardwareAddress = hardwareAddress == null ? null : hardwareAddress.clone();
        this.displayName = displayName;
        this.name = name;
    }

    /**
     * Reads both names from the platform interface once, here; a null networkInterface makes the
     * getDisplayName call throw NullPointerException.
     */
    LocalNetworkInterface(NetworkInterface networkInterface, NetworkInterfaceType interfaceType,
            byte[] hardwareAddress) {
        this(networkInterface, interfaceType, hardwareAddress, networkInterface.getDisplayName(), networkInterface.getName());
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns a copy, so changes by the caller never reach the stored address; null when the
     * platform gave none.
     */
    public byte[] getHardwareAddress() {
        if (hardwareAddress == null) {
            return null;
        } else {
            return hardwareAddress.clone();
        }
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public NetworkInterfaceType getNetworkInterfaceType() {
        return networkInterfaceType;
    }

    /**
     * The type takes part in equals and hashCode, so it should be set before the object goes into
     * a list searched by equality, as findActiveInterfaces does.
     */
    public void setNetworkInterfaceType(NetworkInterfaceType networkInterfaceType) {
        this.networkInterfaceType = networkInterfaceType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + Arrays.hashCode(hardwareAddress);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((networkInterfaceType == null) ? 0 : networkInterfaceType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocalNetworkInterface other = (LocalNetworkInterface) obj;
        if (displayName == null) {
            if (other.displayName != null) {
                return false;
            }
        } else if (!displayName.equals(other.displayName)) {
            return false;
        }
        if (!Arrays.equals(hardwareAddress, other.hardwareAddress)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (networkInterfaceType == null) {
            if (other.networkInterfaceType != null) {
                return false;
            }
        } else if (!networkInterfaceType.equals(other.networkInterfaceType)) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Interface('");
        buffer.append("displayname:");
        buffer.append(displayName);
        buffer.append("' '");
        buffer.append("networkInterfaceType:");
        buffer.append(networkInterfaceType);
        buffer.append("' '");
        buffer.append("hardwareAddress:");
        // With the empty separator an address such as {0x00, 0x1A} prints as 001A.
        buffer.append(hardwareAddress == null ? " null" : NetworkInterfaceMonitor.bytesToPaddedHexString(
                hardwareAddress,
                ""));
        buffer.append("'");
        return buffer.toString();
    }

}
