package com.sonyericsson.sdkme.proxy;

public final class DeviceInfo {
    /**
     * Phone name.
     */
    public String name = null;

    /**
     * Phone description.
     */
    public String description = null;

    /**
     * IP address.
     */
    public String ipAddress = null;

    /**
     * Broadcast address to be displayed on GUI.
     */
    protected String broadcastAddress = "";


    /**
     * Check if DHCP enabled.
     */
    public boolean dhcpEnabled = false;

    /**
     * Class constructor without broadcast address.
     * @param name the device name
     * @param description the device description
     * @param ipAddress the ip address of the device
     * @param dhcpEnabled true if dhcp is enabled
     */
    public DeviceInfo(final String name, final String description,
            final String ipAddress, final boolean dhcpEnabled) {
        this.name = name;
        this.description = description;
        this.ipAddress = ipAddress;
        this.dhcpEnabled = dhcpEnabled;
    }

    /**
     * DeviceInfo class constructor.
     * @param deviceName device name
     * @param description device description string
     * @param ipAddress device ipAddress string
     * @param broadcastAddress device broadcast address string
     * @param dhcpEnabled dhcp enabled (ignored)
     */
    public DeviceInfo(final String deviceName, final String description,
            final String ipAddress, final String broadcastAddress, final boolean dhcpEnabled) {
        this.name = deviceName;
        this.description = description;
        this.ipAddress = ipAddress;
        this.broadcastAddress = broadcastAddress;
        // The dhcpEnabled argument is ignored; objects built by this constructor always report
        // DHCP enabled.
        this.dhcpEnabled = true; // Always true for this constructor.
    }

    /**
     * Method used to get a string representation for debug this phone object.
     * @return string - device info
     */
    public final String toString() {
        String text = "Name=" + this.name
                + " Description=" + this.description
                + " ipAddress=" + this.ipAddress
                + " broadcastAddress=" + this.broadcastAddress
                + " Dhcp=" + this.dhcpEnabled;
        return text;
    }

    /**
     * Compare with another DeviceInfo.
     * @param obj - object reference to compare with.
     * @return TRUE if objects match or false if not equal.
     */
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof DeviceInfo)) {
            return false;
        } else {
            DeviceInfo other = (DeviceInfo) obj;
            // Name, ipAddress and broadcastAddress compare exactly, but description ignores case.
            // A null name, description or ipAddress in this object throws NullPointerException.
            return this.name.equals(other.name)
                    && this.description.equalsIgnoreCase(other.description)
                    && this.ipAddress.equals(other.ipAddress)
                    && this.broadcastAddress.equals(other.broadcastAddress);
        }
    }

    /**
     * Generate a hash code for this class instance.
     * @return hash code
     */
    public final int hashCode() {
        // Fields are combined with multiplier 31, and a null field counts as 0. With all four null
        // the result is 31^4 = 923521.
        int result = 31 + (this.broadcastAddress == null ? 0 :
            this.broadcastAddress.hashCode());
        result = 31 * result + (this.description == null ? 0 :
            caseInsensitiveHash(this.description));
        result = 31 * result + (this.ipAddress == null ? 0 :
            this.ipAddress.hashCode());
        result = 31 * result + (this.name == null ? 0 :
            this.name.hashCode());
        return result;
    }

    /**
     * Hash a string so that strings equal ignoring case give the same value.
     * @param s string to hash
     * @return hash code
     */
    private static int caseInsensitiveHash(final String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }
}
