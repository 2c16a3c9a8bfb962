package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;

import java.net.NetworkInterface;
import java.util.Arrays;

/**
 * Representation of a networkinterface. This class can be used to keep information about connected/
 * disconnected networkinterfaces.
 * 
 * TODO refactor with NetworkInterface
 * 
 */
public class LocalNetworkInterface {

    private NetworkInterface networkInterface;
    private NetworkInterfaceType networkInterfaceType;
    private byte[] hardwareAddress;
    private String displayName;
    private Logger logger = Logger.getLogger();
    private String name;

    /**
     * Constructs a new LocalNetworkInterface taking display name and name from the given NetworkInterface.
     * 
     * @param networkInterface
     *            The representing NetworkInterface.
     * @param networkInterfaceType
     *            The type of interface.
     * @param inHardwareAddress
     *            The hardwareaddress of the interface.
     */
    LocalNetworkInterface(NetworkInterface networkInterface, NetworkInterfaceType networkInterfaceType,
            byte[] inHardwareAddress) {
        // Reads both names from networkInterface, so a null interface throws here.
        this(networkInterface, networkInterfaceType, inHardwareAddress, networkInterface.getDisplayName(), networkInterface
                .getName());
    }

    private LocalNetworkInterface(NetworkInterface networkInterface, NetworkInterfaceType networkInterfaceType,
            byte[] hardwareAddress, String inDisplayName, String inName) {
        this.networkInterface = networkInterface;
        this.networkInterfaceType = networkInterfaceType;
        // Copied so later changes to the caller's array cannot alter equality or the hash code.
        this.hardwareAddress = (hardwareAddress == null) ? null : hardwareAddress.clone();
        this.displayName = inDisplayName;
        this.name = inName;
    }

    /**
     * Retrieves the displayname of the interface.
     * 
     * @return The displayname of the interface.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Retrieves the hardwareaddress of the interface.
     * 
     * @return The hardwareaddress of the interface.
     */
    public byte[] getHardwareAddress() {
        // Returns a copy; changing it does not affect this object.
        return (hardwareAddress == null) ? null : hardwareAddress.clone();
    }

    /**
     * @return the networkInterface
     */
    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    /**
     * @param networkInterface
     *            the networkInterface to set
     */
    public void setNetworkInterface(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    /**
     * @return the networkInterfaceType
     */
    public NetworkInterfaceType getNetworkInterfaceType() {
        return networkInterfaceType;
    }

    /**
     * @param networkInterfaceType
     *            the networkInterfaceType to set
     */
    public void setNetworkInterfaceType(NetworkInterfaceType networkInterfaceType) {
        // The type takes part in equals and hashCode, so set it before the object is stored in a
        // collection that relies on them.
        this.networkInterfaceType = networkInterfaceType;
    }

    
	/**
	 * The wrapped NetworkInterface is left out, so objects built from fresh enumerations on each
	 * poll still match by names, address and type.
	 */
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
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalNetworkInterface other = (LocalNetworkInterface) obj;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		// Arrays.equals compares contents; two null addresses are equal.
		if (!Arrays.equals(hardwareAddress, other.hardwareAddress))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (networkInterfaceType == null) {
			if (other.networkInterfaceType != null)
				return false;
		} else if (!networkInterfaceType.equals(other.networkInterfaceType))
			return false;
		return true;
	}

	/**
	 * The name of the interface as given by the {@link java.net.NetworkInterface#getName()} method.
	 * @return The name of the interface.
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		// Prints the address as hex with no separator, e.g. {0x0A, 0xFF} gives "0AFF"; a null
		// address gives " null".
		StringBuffer sb = new StringBuffer("Interface('displayname:");
		sb.append(displayName);
		sb.append("' 'networkInterfaceType:");
		sb.append(networkInterfaceType);
		sb.append("' 'hardwareAddress:");
		sb.append((hardwareAddress == null) ? " null" : NetworkInterfaceMonitor.bytesToPaddedHexString(hardwareAddress, ""));
		sb.append("'");
		return sb.toString();
	}	
}
