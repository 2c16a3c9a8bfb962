package com.sonyericsson.sdkme.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class is a singleton and is accessed via getInstance. 
 * The values are loaded from sdkVersionInfo.properties when the class is instantiated.
 */
public final class BuildInfo {
	
	/**
	 * The variable that holds the only instance of this class.
	 */
	private static BuildInfo instance;
	
	/**
	 * Version values loaded from sdkVersionInfo.properties.
	 */
	private Properties versionProperties = new Properties();
	
	/**
	 * The number is read from buildnumber.properties file.
	 */
	private String buildNumber;
	
	/**
	 * Loads the versionProperties and buildNumber from file into datamembers.
	 */
	private BuildInfo() {
		// The resource is looked up next to this class in its package.
		InputStream versionStream = getClass().getResourceAsStream("sdkVersionInfo.properties");
		try {
			versionProperties.load(versionStream);
		} catch (IOException e) {
			throw new RuntimeException("Cannot find sdkVersionInfo.properties!");
		} finally {
			Util.closeQuietly(versionStream);
		}
		InputStream buildNumberStream = getClass().getResourceAsStream("buildnumber.properties");
		try {
			Properties buildNumberProperties = new Properties();
			buildNumberProperties.load(buildNumberStream);
			// Parsing and reformatting normalizes the number, so "0042" becomes "42"; a missing or
			// non-numeric value throws NumberFormatException out of the constructor.
			int number = Integer.parseInt(buildNumberProperties.getProperty("build.number"));
			buildNumber = String.valueOf(number);
		} catch (IOException e) {
			throw new RuntimeException("Cannot find buildnumber.properties");
		} finally {
			Util.closeQuietly(buildNumberStream);
		}
	}
    
    /**
     * Major version is in sdkVersionInfo.properties. 
     * @return major release version.
     */
    public int MAJOR(){
        // MAJOR, MINOR, MICRO and NANO throw NumberFormatException when their key is missing or
        // not an integer.
        return Integer.parseInt(versionProperties.getProperty("sdkme.version.major"));
    }

    /**
     * Minor version is in sdkVersionInfo.properties. 
     * @return minor release version.
     */
    public int MINOR(){
    	return Integer.parseInt(versionProperties.getProperty("sdkme.version.minor"));
    }
    
    /**
     * Micro version is in sdkVersionInfo.properties.
     * @return micro release version.
     */
    public int MICRO(){
    	return Integer.parseInt(versionProperties.getProperty("sdkme.version.micro"));
    }
    
    /**
     * Nano version is in sdkVersionInfo.properties.
     * @return nano release version.
     */
    public int NANO(){
    	return Integer.parseInt(versionProperties.getProperty("sdkme.version.nano"));
    }

    /**
     * Release status is in sdkVersionInfo.properties. 
     * @return status of current release version.
     */
    public String STATUS() {
        // The String getters return null when the key is absent.
        return versionProperties.getProperty("sdkme.version.status");
    }
    
    /**
     * Label is in sdkVersionInfo.properties.
     * @return label name.
     */
    public String LABEL(){
    	return versionProperties.getProperty("sdkme.version.label");
    }
    
    /**
     * Release date is in sdkVersionInfo.properties.
     * @return release date.
     */
    public String DATE(){
    	return versionProperties.getProperty("sdkme.version.date");
    }
    
    /**
     * Full version is in sdkVersionInfo.properties. 
     * @return full release version, e.g. 1.0.1.
     */
    public String VERSION(){
    	return versionProperties.getProperty("sdkme.version.full");
    }
    
    /**
     * Build number is read from buildnumber.properties file.
     * @return build number.
     */
    public String getBuildNumber() {
		return buildNumber;
	}
    
    /**
     * Get instance of this class.
     * @return instance of the BuildInfo class
     */
    public static BuildInfo getInstance(){
    	// The first call reads both property files; later calls return the same instance without
    	// reading them again.
    	if (instance == null){
    		instance = new BuildInfo();
    	}
    	return instance;
    }
}
