package com.sonyericsson.kvem.toolbar;

/**
 * Map which internally maps Emulator profiles (eg. "SonyEricsson_J100_Emu"),
 * with SEMC Libs that serve to these profiles (eg. "J100")
 */

public class DeviceToPlatformMap {
    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance.
     */
    private static final DeviceToPlatformMap instance = new DeviceToPlatformMap();
    
    /**
     * Custom supported platform
     */
    public static final String CUSTOM = "CUSTOM";
    
    private static final String semcNamePrefix = "SonyEricsson_";
    private static final String semcNameSuffix = "_Emu";
    private static final String semcDescriptionPrefix = "Sony Ericsson ";
    private static final String semcDescriptionSuffix = " (emulator)";
    
    private DeviceToPlatformMap() {
    }

    public static DeviceToPlatformMap getInstance() {
        return instance;
    }
    
    /**
     * Same as calling getPlatformsForDevice(device, true);
     * 
     * @param device The device
     * @return As getPlatformsForDevice(device, true);
     */
    public String[] getPlatformsForDevice(String device) {
        return getPlatformsForDevice(device, true);
    }
    
    /**
     * Takes a device value and returns an array of String
     * that contains all supported platform values for the device
     * @param device The device to query
     * @param addCustom false if custom settings should not be added to result
     * @return Array of String, with all supported platforms for device.
     *         Empty if not found.
     */
    public String[] getPlatformsForDevice(String device, boolean addCustom) {
        // Non-SEMC devices get an empty array, so CUSTOM is never returned for them, even when
        // addCustom is true.
        if (!isSemcDevice(device)) {
            return new String[] {};
        }
        
        String s = getPlatformForSemcDevice(device);
        if (addCustom) {
            return new String[] { s, CUSTOM };
        } else {
            return new String[] { s  };
        }
    }
    
    /**
     * Checks if device has a name which indicates that
     * it is a SEMC emulator, by name conventions. 
     * @param device String to check
     * @return true if device is SEMC emulator
     */
    public static boolean isSemcDevice(String device) {
        // Both the prefix and the suffix must match, case-sensitively. A null device throws
        // NullPointerException.
        return device.startsWith(semcNamePrefix) 
               && device.endsWith(semcNameSuffix);        
    }
    
    /**
     * For semc devices, gets platform where the device is tied to
     * @param device semc device
     * @return platform where semc device is tied to, or null if unsupported
     */
    public static String getPlatformForSemcDevice(String device) {
        if (isSemcDevice(device)) {
            // Strips the prefix and the suffix, e.g. "SonyEricsson_J100_Emu" gives "J100".
            return device.substring(semcNamePrefix.length(),
                                    device.length() - semcNameSuffix.length());
        }
        return null;
    }
    
    /**
     * Gets an appropriate name for device, for a given profile name.
     * This simply adds the appropriate strings in case of SEMC
     * emulators.
     * 
     * @param profile Profile who's name is argument
     * @return name for device that with given profile as argument
     */
    public static String getDeviceForDirectory(String profile) {
        // Only the prefix is checked here, e.g. "SonyEricsson_J100" becomes
        // "SonyEricsson_J100_Emu". Any other name is returned unchanged.
        if (profile.startsWith(semcNamePrefix)) {
            // is semc emu...
            return profile + semcNameSuffix;
        }
        // not semc emu
        return profile;
    }
    
    /**
     * Helper method to get a readable label for specified device name
     * 
     * @param device Name of device where readable label is based upon
     * @return Readable label for device
     */
    public static String getDeviceDescription(String device) {
        String res = device;
        if (isSemcDevice(res)) {
            // For example, "SonyEricsson_J100_Emu" becomes "Sony Ericsson J100_Emu", then "Sony
            // Ericsson J100 (emulator)".
            res = semcDescriptionPrefix + res.substring(semcNamePrefix.length());
            res = res.substring(0, res.length() - semcNameSuffix.length()) +
                  semcDescriptionSuffix;
            // Runs after the suffix is cut, so only underscores inside the model name turn into
            // spaces.
            res = res.replace('_', ' ');
        }
        return res;
    }
}
