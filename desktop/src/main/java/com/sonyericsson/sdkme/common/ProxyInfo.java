package com.sonyericsson.sdkme.common;

/**
 * ProxyInfo is just a wrapper class for one proxy entry: its name, path,
 * host, level and description.
 */
public final class ProxyInfo {

    String name = null;
    private String path = null;
    String host = null;
    /**
     * Level 1 by default. Levels 2 and up count as advanced.
     */
    private int level = 1;
    private String description = null;

    /**
     * Creates an empty entry.
     */
    public ProxyInfo() {
    }
    
    /**
     * Constructor for a ProxyInfo entry.
     * @param n The name of the entry.
     * @param p The path of the entry.
     * @param desc The description of this entry.
     * @param host The default host header.
     * @param lev The level at which this entry should be displayed.
     */
    public ProxyInfo(String n, String p,
            String desc, String host, int lev) {
        name = n;
        path = p;
        description = desc;
        this.host = host;
        level = lev;
    }

    /**
     * getName
     * 
     * @return String
     */
    public final String getName() {
        return name;
    }

    /**
     * getPath
     * 
     * @return String
     */
    public final String getPath() {
        return path;
    }

    /**
     * getHost
     * 
     * @return String
     */
    public final String getHost() {
        return host;
    }

    /**
     * getLevel
     * 
     * @return int
     */
    public final int getLevel() {
        return level;
    }

    /**
     * isAdvanced
     * 
     * @return If the option is an advanced option or not.
     */
    public final boolean isAdvanced() {
        return level >= 2;
    }

    /**
     * hasHost
     * 
     * @return If the default host for the proxy exists.
     */
    public final boolean hasHost() {
        // False both for null and for an empty host.
        return !(host == null) && !host.equals("");
    }

    /**
     * getDescription
     * 
     * @return String
     */
    public final String getDescription() {
        return description;
    }

    /**
     * String representation of this object.
     * @return The name of the list entry that {@link #getName()  getName}
     * would return.
     * @see #getName()
     */
    @Override
    public final String toString() {
        // Returns the name so list widgets show the entry by its name.
        return name;
    }
}
