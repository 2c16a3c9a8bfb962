package com.sun.kvem.toolbar;

import com.sonyericsson.kvem.toolbar.DeviceToPlatformMap;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class will centralize all actions that happen in the project.  It will be a singleton - meaning one instance of this class will
 * be used throughout the jvm's lifetime to ensure data lookup /storage consistancy throughout the application.
 */
public class ProjectSettings  {

	private static Debug debug = Debug.create(ProjectSettings.class);
		
	private PropertiesFile projectProperties;
	
	// statics
	public static final String FILENAME = "project.properties";

	public static final String MIDP10 = "MIDP1.0";
	public static final String MIDP20 = "MIDP2.0";
	public static final String CLDC10 = "CLDC1.0";
	public static final String CLDC11 = "CLDC1.1";
	public static final String WMA11 = "WMA1.1";
	public static final String WS10 = "WS1.0";
	public static final String MMAPI11 = "MMAPI1.1";
	
	public static final String CURRENT_DEVICE = "semc.device.current";

	private static ProjectSettings instance = null;

	private File settings;
	
	/**
	 * Lazily creates the single shared instance. The lock keeps two threads from each building
	 * one.
	 */
	public synchronized static ProjectSettings getInstance() {
		if (instance == null) {
			instance = new ProjectSettings();
		}
		return instance;
	}
	
	
	public void load(String projectFile) {
		File props = new File(projectFile);
		settings = props;
		try {
			projectProperties = new PropertiesFile(props);
			// An empty or missing platform, or one not listed by ApiSettings, makes the file count
			// as invalid. It is then replaced by defaults and written back to the same path.
			if (!validProperties()) {
				setDefaults();
				try {
					projectProperties.saveAs(props);
				}
				catch(IOException e) {
					debug.exception(1, e);
				}
			}
		} catch (IOException e) {
			debug.exception(1, e);
			setDefaults();
			try {
				projectProperties.saveAs(props);
			}
			catch(IOException ex) {
				debug.exception(1, ex);
			}
		}
	}
	public String getProjectDir() {
		// Load and save set settings, so this stays null until a project is loaded or saved.
		if (isLoaded() && settings != null) {
			return settings.getParent();
		}
		return null;
	}

	public void save(String projectFile) {
		settings = new File(projectFile);
		
		try {
			projectProperties.saveAs(settings);
		} catch (IOException e) {
			debug.exception(1, e);
		}
	}
	
	/**
	 * With a project, an additional or optional api counts only when its property parses as true
	 * (case-insensitive). Without one, the emulator default list decides instead. The result lists
	 * additional, optional, mandatory, profile and configuration apis, in that order.
	 */
	public static List getAPINames(String platform, ProjectSettings project) {
		ApiSettings apiSettings = ApiSettings.getInstance();
		java.util.List<String> apis = new java.util.ArrayList();
		// is additional
		if (platform == null) {
			platform = project.getProperty("platform");
		}
		String[] defaults = project==null?apiSettings.getEmulatorDefault():null;
		String[] additional = apiSettings.getAdditionalFor(platform);
		debug.println(2, "API - additional = {0}", additional);
		for(int i = 0;i < additional.length;i++) {
			// A missing property reads as not selected, just like "false".
			if (project != null && (project.getProperty(additional[i]) == null || !Boolean.valueOf(project.getProperty(additional[i])).booleanValue())) {
				continue;
			}
			if (project == null && !isInEmuDefault(additional[i], defaults)) {
				continue;
			}

			apis.add(additional[i]);
		}
		// optional
		String[][] optional = apiSettings.getOptionalFor(platform);
		debug.println(2, "API - optional = {0}", optional);
		for(int i = 0;i < optional.length;i++) {
			String[] opts = optional[i];
			for(int j = 0;j < opts.length;j++) {
				if (!((project != null && project.getProperty(opts[j]) != null && Boolean.valueOf(project.getProperty(opts[j])).booleanValue()) || (project == null && isInEmuDefault(opts[j], defaults)))) {
					continue;
				}
				String apiFile = apiSettings.getApiFilenameFor(opts[j]);
				// Optional apis that have no api file are left out, so they never reach the
				// classpath.
				if (apiFile == null) {
					continue;
				}

				apis.add(opts[j]);
			}

		}
		
		// mandatory
		String[] mandatory = apiSettings.getMandatoryFor(platform);
		debug.println(2, "API - mandatory = {0}", mandatory);
		for(int i = 0;i<mandatory.length;i++) {
			apis.add(mandatory[i]);
		}
		// profile
		
		if (project != null && project.getProperty("profile") != null) {
			// A stored profile or configuration is used as is. The platform's full list is
			// consulted only when there is no project.
			debug.println(2, "API - profile = {0}", apiSettings.getApiFilenameFor(project.getProperty("profile")));
			apis.add(project.getProperty("profile"));
		}
		else if (project == null) {
			String[] profiles = apiSettings.getProfilesFor(platform);
			for(int i = 0;i<profiles.length;i++) {
				if (isInEmuDefault(profiles[i], defaults)) {
					apis.add(profiles[i]);
				}
			}
		}
		// configuration
		if (project != null && project.getProperty("configuration") != null) {
			debug.println(2, "API - configuration = {0}", apiSettings.getApiFilenameFor(project.getProperty("configuration")));
			apis.add(project.getProperty("configuration"));
		}
		else if (project == null) {
			String[] confs = apiSettings.getConfigurationFor(platform);
			for(int i = 0;i<confs.length;i++) {
				if (isInEmuDefault(confs[i], defaults)) {
					apis.add(confs[i]);
				}
			}
			
		}

		return apis;
	}
	/** 
	 * This will go through all the names of the apis that comprise the current
	 * project (using ApiSettings).  The additional, optional, mandatory,
	 * profile and configuration apis will all be added to the result.
	 * Then the result will be separated by the system path separator (; or :)
	 * @return the project's current apis classpath.
	 */
	public String getAPIClasspath() {
		// Each api becomes ToolkitDirs.API plus its file name, followed by the path separator. Two
		// apis a.jar and b.jar give API a.jar : API b.jar on Unix.
		StringBuffer result = new StringBuffer("");
		String apiClasspath = "";
		if (isLoaded()) {
			List apis = getAPINames(null, this);
			
			ApiSettings apiSettings = ApiSettings.getInstance();
			
			String apiName;
			for(java.util.Iterator it = apis.iterator(); it.hasNext();) {
				// create the result;
				apiName = (String)it.next();
				result.append(ToolkitDirs.API).append(apiSettings.getApiFilenameFor(apiName));
				result.append(java.io.File.pathSeparator);
			}
		}
		else {
			// If there's no project created or opened the classpath 
			// will be expanded to all the emulator default apis
			result = new StringBuffer(getFullClasspath());
		}
		
		// Always remove last pathSeparator
		if (result.charAt(result.length() - 1) == java.io.File.pathSeparatorChar) {
			result.setLength(result.length() - 1);
		}

		apiClasspath = result.toString();
		debug.println(2, "API Classpath = {0}", apiClasspath);
		return apiClasspath;
	}
	
	static private boolean isInEmuDefault(String defName, String[] emuDefaults) {
		for(int i = 0;i < emuDefaults.length;i++) {
			// Exact, case-sensitive match. The defaults array must not be null.
			if (emuDefaults[i].equals(defName)) {
				return true;
			}
		}
		return false;
	}
	
	public String getFullClasspath() {
		ApiSettings apiSettings = ApiSettings.getInstance();
		StringBuffer result = new StringBuffer();
		String[] apis = apiSettings.getEmulatorDefault();
		for (int i = 0; i < apis.length; i++) {
			result.append(ToolkitDirs.API).append(apiSettings.getApiFilenameFor(apis[i])).append(java.io.File.pathSeparator);
		}
        if (result.charAt(result.length() - 1) == java.io.File.pathSeparatorChar) {
            result.setLength(result.length() - 1);
        }
		return result.toString();
	}
	
	
	public void setProperty(String key, String value) {
		debug.println(2, "Set: {0}: {1}", key, value);
		projectProperties.setProperty(key, value);
	}
	
	public String getProperty(String key) {
		// Reading from an empty or unloaded project replaces its whole content with defaults, so a
		// read can change state.
		if (!isLoaded()) {
			setDefaults();
		}

		String result = projectProperties.getProperty(key);
		debug.println(4, "Get: {0}: {1}", key, result);
		return result;
	}
	// specific methods
	public boolean isLoaded() {
		// A file with no entries is treated the same as no file.
		return projectProperties != null && projectProperties.getProperties().size() > 0;
	}
	
	public void init() {
		// Start fresh...
		projectProperties = new PropertiesFile();
	}
	public void reset() {
		projectProperties = null;
	}

	/** This method will query the ApiSettings for the profile that is
	 * required by the platform and will return the property for "profile"
	 * Ae Profile is mandatory but it doesn't always exist it has to be 
	 * "calculated" for some platforms
	 * @return the profile for the current platform (if any)
	 */
	public String getProfile() {
		// using profiles from ApiSettings
		String result = getProperty("profile");
		// The result is derived each call and never stored. It is the first entry of getProfiles
		// that is also mandatory for the platform.
		if (result == null) {
			String platform = getProperty("platform");
			String[] required = ApiSettings.getInstance().getMandatoryFor(platform);
			String[] profiles = ApiSettings.getInstance().getProfiles();
			int i = 0;
			while (result == null && i < profiles.length) {
				for (int j = 0; j < required.length; j++) {
					if (profiles[i].equals(required[j])) {
						result = profiles[i];
						break;
					}
				}
				i++;
			}
		}
		return result;
	}


	/** This method will query the ApiSettings for the configuration that is
	 * required by the platform and will return the property for "configuration"
	 * Ae Configuration is mandatory but it doesn't always exist it has to be 
	 * "calculated" for some platforms
	 * @return the configuration for the current platform (if any)
	 */
	public String getConfiguration() {
		// using configurations from ApiSettings
		String result = getProperty("configuration");
		// Same search as getProfile, over configurations.
		if (result == null) {
			String platform = getProperty("platform");
			String[] required = ApiSettings.getInstance().getMandatoryFor(platform);
			String[] configs = ApiSettings.getInstance().getConfigurations();
			int i = 0;
			while (result == null && i < configs.length) {
				for (int j = 0; j < required.length; j++) {
					if (configs[i].equals(required[j])) {
						result = configs[i];
						break;
					}
				}
				i++;
			}
		}
		// Unlike the profile, this fallback is stored via setProperty. It reaches disk only on the
		// next save.
		if (result == null) {
			// There wasn't a configuration so get one from ApiSettings
			String[] confs = ApiSettings.getInstance().getConfigurationFor(getProperty("platform"));
			if (confs != null) {

				setProperty("configuration", confs[0]);
				result = confs[0];
			}
		}
		return result;
	}
	
	/**
	 * This will set the initial / default values for the project.
	 */
	public void setDefaults() {
		// Start fresh...
		init();
		// init has discarded all earlier properties, so only the values set below remain.
		ApiSettings apiSettings = ApiSettings.getInstance();

		setProperty("platform", apiSettings.getDefaultPlatform());
		String[] defaultApis = apiSettings.getDefaultsFor(apiSettings.getDefaultPlatform());
		for(int i = 0;defaultApis!=null&&i<defaultApis.length;i++) {
			// Each default api is sorted into profile, configuration or a flag set to true. If
			// several profiles or configurations are listed, the last one wins.
			if (apiSettings.isProfile(defaultApis[i])) {
				setProperty("profile", defaultApis[i]);
			}
			else if (apiSettings.isConfiguration(defaultApis[i])) {
				setProperty("configuration", defaultApis[i]);
			}
			else {
				setProperty(defaultApis[i], "true");
			}
		}
	}
	
	private boolean validProperties() {
		boolean result = false;
		// On an empty file this call fills in defaults first, so the default platform is the one
		// validated.
		String platform = getProperty("platform");
		debug.println(2, "Validating platform: {0}", platform);
		
		String[] platforms = ApiSettings.getInstance().getPlatforms();
		int i = 0;
		while (i<platforms.length) {
			if (platforms[i].equals(platform)) {
				result = true;
				break;
			}
			i++;
		}
		debug.println(2, "Properties read are valid -> {0}", Boolean.valueOf(result));
		return result;
	}


	/**
	 * Find the set of all restricted classes. Note that only classes of the
	 * emulator default apis are considered.
	 * @return a Set of Strings with the names of the restricted classes
	 */
	public Set getRestictedClassSetForProject() {
		// Uses the project's own selections as the allowed apis.
		debug.println(2, "Getting restricted classes for project {0}", this);
		List allowedApis = getAPINames(null, this);
		return getRestictedClassSetImpl(allowedApis.iterator());
	}
	
	/**
	 * Find the set of all restricted classes for the specified device. Note that 
	 * only classes of the emulator default apis are considered.
	 * @param deviceName the device name
	 * @return a Set of Strings with the names of the restricted classes
	 */
	public static Set getRestictedClassSetForDevice(String deviceName) {
		debug.println(3, "Getting restricted classes for device {0}", deviceName);
		String[] platforms = DeviceToPlatformMap.getInstance().getPlatformsForDevice(deviceName, false);
		
		// With no known platform for the device, the default platform is used. Otherwise only the
		// first mapped platform counts.
		String platform = platforms==null||platforms.length==0?ApiSettings.getInstance().getDefaultPlatform():platforms[0];
		return getRestictedClassSetForPlatform(platform);
	}

	/**
	 * Find the set of all restricted classes for the specified platform. Note that 
	 * only classes of the emulator default apis are considered.
	 * @param platform the platform
	 * @return a Set of Strings with the names of the restricted classes
	 */
	public static Set getRestictedClassSetForPlatform(String platform) {
		debug.println(3, "Getting restricted classes for platform {0}", platform);
		
		if (platform == null) {
			platform = ApiSettings.getInstance().getDefaultPlatform();
		}
		
		if (platform == null) {
			return new HashSet(); 
		}
		else {
			// With no project, the allowed apis are the emulator defaults available on this
			// platform.
			return getRestictedClassSetImpl(getAPINames(platform, null).iterator());
		}
	}
	
	/**
	 * Find the set of all restricted classes. Note that only classes of the
	 * emulator default apis are considered.
	 * @param allowedApis an iterator for all allowed APIs
	 * @return a Set of Strings with the names of the restricted classes
	 */
	private static Set getRestictedClassSetImpl(java.util.Iterator allowedApis) {
		// Restricted means the classes of every emulator default api, minus the classes of the
		// allowed apis. Classes from allowed apis outside the defaults never show up. An empty
		// iterator leaves the full default set restricted.
		ApiSettings apiSettings = ApiSettings.getInstance();
		String[] defaults = apiSettings.getEmulatorDefault();
		Set restrictedClasses = new HashSet();
		
		// Add the complete set of classes that might be restricted
		for(int i = 0;i<defaults.length ;i++) {
			String defApi = defaults[i];
			debug.println(3, "Adding classes that might be restricted for api {0}", defApi);
			apiSettings.addClassSetFor(defApi, restrictedClasses);
		}
		
		// Remove the allowed classes
		Set allowedClasses = new HashSet();
		
		for(;allowedApis.hasNext();) {
			String defApi = (String)allowedApis.next();
			debug.println(3, "Adding allowed classes for api {0}", defApi);
			apiSettings.addClassSetFor(defApi, allowedClasses);
		}
		// A class shared by a restricted and an allowed api is removed, so being allowed through
		// any api wins.
		restrictedClasses.removeAll(allowedClasses);
		debug.println(3, "Returning restricted classes {0}", restrictedClasses);
		return restrictedClasses;
	}
}
