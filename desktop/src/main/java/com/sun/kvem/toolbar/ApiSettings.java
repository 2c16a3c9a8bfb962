package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ManifestPropertiesFile;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements a singleton to access information from the
 * <tt>ApiSettings.properties</tt> file embedded on the jar.
 *
 */
public class ApiSettings {

    private static Debug debug = Debug.create(ApiSettings.class);

    /**
     * Created lazily by getInstance.
     */
    private static ApiSettings instance = null;

    private PropertiesFile apiProperties;
    private String[] platforms;
    private String[] optional;
    private String[] configurations;
    private String[] profiles;
    private String[] dependencies;

    private Vector    nonExisting;

    /**
     * The order matters. Device properties are loaded, pluggable APIs are added, then device
     * properties are loaded again so device values replace pluggable entries with the same key.
     * findNonExistingJSRs needs every .file entry to be in place before the optional list is
     * filtered.
     */
    private ApiSettings() {
        apiProperties = new PropertiesFile();
        try {
            apiProperties.load(this.getClass().getResourceAsStream(
                    "/com/sun/kvem/toolbar/ApiSettings.properties"));

            loadAllAPIProperties();
            includePluggableAPIs();
            String loadedPlatforms = apiProperties.getProperty("platforms");
            loadAllAPIProperties();
            if (loadedPlatforms != null) {
                apiProperties.setProperty("platforms", loadedPlatforms);
            }

            findNonExistingJSRs();
            platforms = getPropertyArray(
                    apiProperties.getProperty("platforms"), ",");
            profiles = getPropertyArray(
                    apiProperties.getProperty("profiles"), ",");
            configurations = getPropertyArray(
                    apiProperties.getProperty("configurations"), ",");
            optional = getFilteredPropertyArray(
                    apiProperties.getProperty("optional"), ",");
            dependencies = getPropertyArray(
                    apiProperties.getProperty("dependencies"), ";");

        } catch (IOException ioe) {
            System.out.println("Failed to read ApiSettings.properties " +
                        ioe.getMessage());
            ioe.printStackTrace();
        }
    }

    /**
     * Iterates over all available device properties starting with
     * "apisetting.", such as:
     *
     * <ul>
     *   <li>apisetting.&lt;api-name&gt;.file</li>
     *   <li>apisetting.&lt;api-name&gt;.profile</li>
     *   <li>apisetting.&lt;api-name&gt;.configuration</li>
     *   <li>apisetting.&lt;api-name&gt;.optional</li>
     *   <li>apisetting.&lt;api-name&gt;.mandatory</li>
     * </ul>
     *
     * Each property is added to the internal {@link PropertiesFile} without
     * the "apisetting." prefix. Properties ending in "platforms" are instead
     * appended to the internal "platforms" property.
     *
     * @throws IOException if there is an IO problem loading a device property
     *         file
     */
    private void loadAllAPIProperties()
            throws IOException {
        // Only device properties whose names start with "apisetting." are read.
        Properties devProps =
            PathUtils.getDeviceProperties("apisetting.");
        Enumeration props = devProps.propertyNames();
        while (props.hasMoreElements()) {
            String propName = (String) props.nextElement();
            String tag = null;
            // Names ending in "platforms" are appended with ", " to the current list, e.g. "CLDC,
            // CDC" plus "X" gives "CLDC, CDC, X".
            if (propName.substring(propName.length() -
                        "platforms".length()).equals("platforms")) {
                String platforms =
                                apiProperties.getProperty("platforms") +
                                ", " +
                                devProps.getProperty(propName);
                apiProperties.setProperty("platforms", platforms);
            } else {
                // Drops the "apisetting." prefix: "apisetting.JSR-75.file" becomes "JSR-75.file".
                tag = propName.substring(apisetting.length());
                if (tag != null) {
                    apiProperties.setProperty(tag,
                            devProps.getProperty(propName));
                }
            }
        }
    }

    /**
     * Scan the contents of the ApiSettings properties and record the
     * JSRs whose API file does not exist.
     */
    private void findNonExistingJSRs() {
        // Rebuilt from scratch on each call.
        nonExisting = new Vector();
        Enumeration keys = apiProperties.getKeys();
        while (keys.hasMoreElements()) {
            String property = (String)keys.nextElement();
            // A key "X.file" whose file is missing records "X". The path is plain string
            // concatenation with no separator added.
            if (property.endsWith(FILE)) {
                String apiString = apiProperties.getProperty(property);
                if (!(new File(ToolkitDirs.API + apiString)).exists()) {
                    nonExisting.add(
                        property.substring(0,
                        property.length() - FILE.length()));
                }
            }
        }
    }

    /**
     * This method provides the caller the string array, which has
     * JSRs for which the binaries do not exist filtered out from the
     * list since they are not available.
     */
    private String[] getFilteredPropertyArray(String list, String sepChar) {
        // Keeps input order and drops entries recorded in nonExisting. A null list gives an empty
        // array.
        Vector v = new Vector();
        String [] jsrs = getPropertyArray(list, sepChar);
        for (int i=0; i<jsrs.length; i++) {
            boolean found = false;
            Enumeration missing = nonExisting.elements();
            while (missing.hasMoreElements()) {
                String missingJsr = (String)missing.nextElement();
                if (jsrs[i].equals(missingJsr)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                v.add(jsrs[i]);
        }
        return (String[])v.toArray(new String[0]);
    }

    /**
     * Type 0 goes to configurations, type 1 to profiles, and every other type to optional.
     */
    private void includePluggableAPIs() {
        PluggableAPIManager manager = PluggableAPIManager.getInstance();
        Iterator iterator = manager.getPluggableAPIs().iterator();
        while (iterator.hasNext()) {
            PluggableAPI api = (PluggableAPI) iterator.next();

            // Add the name to either the configurations, profiles or optional property
            // Note: the default property list includes all pluggable APIs
            String baseProp; // base property
            switch (api.getType()) {
            case 0:
                baseProp = "configurations";
                break;
            case 1:
                baseProp = "profiles";
                break;
            default:
                baseProp = "optional";
                break;
            }

            // For example, ID "WMA" with version 1.1.0 gives "WMA1.1", and "JSR82" with 1.1.0
            // gives "JSR82-1.1".
            String id = constructAPIKey(api.getID(), api.getSpecificationVersion());

            // Base API property (configuration, profile, optional)
            appendToProperty(apiProperties, baseProp, id, ", ");

            // Default API property
            appendToProperty(apiProperties, "default", id, ", ");

            // Filename
            apiProperties.setProperty(id + ".file", api.getFile().getName());

            // API Name
            apiProperties.setProperty(id + ".name", api.getName());

            // Platform dependant properties
            if ((api.getLevel().getFlags() & 4) != 0) {
                List platformTypes = api.getPlatformTypes();
                if (platformTypes != null) {
                    Iterator it = platformTypes.iterator();
                    while (it.hasNext()) {
                        PluggableAPI.PlatformType pt = (PluggableAPI.PlatformType) it.next();

                        // Platform specific option
                        appendToProperty(apiProperties, pt.getPlatform() + "." +
                                PluggableAPI.PLATFORM_TYPE_STRINGS[pt.getType()], id, "; ");
                    }
                }

                List dependencies = api.getDependencies();
                if (dependencies != null) {
                    Iterator it = dependencies.iterator();
                    // For example, dependencies CLDC 1.0 and MIDP 2.0 for "JSR-75" give "CLDC1.0,
                    // MIDP2.0 > JSR-75". This is the form parseDependency reads.
                    StringBuffer dependencyString = new StringBuffer();
                    while (it.hasNext()) {
                        PluggableAPI.Dependency dep = (PluggableAPI.Dependency) it.next();

                        dependencyString.append(constructAPIKey(dep.getID(), dep.getVersion()));
                        dependencyString.append(", ");
                    }
                    if (dependencyString.length() > 0) {
                        // Removes the trailing ", " left by the loop.
                        dependencyString.setLength(dependencyString.length() - 2);
                        dependencyString.append(" > ");
                        dependencyString.append(id);

                        appendToProperty(apiProperties, "dependencies", dependencyString.toString(), "; ");
                    }
                }
            }
        }
    }

    /**
     * If the property is absent the value is stored alone; otherwise it is appended after the
     * separator. Duplicates are not checked.
     */
    private void appendToProperty(PropertiesFile properties, String name, String value, String separator) {
        String orig = properties.getProperty(name);
        if (orig != null)
            value = orig + separator + value;
        properties.setProperty(name, value);
    }

    /**
     * A null version and version 1.0.0 are treated the same. Only CLDC, MIDP and WMA are renamed;
     * any other ID is returned unchanged.
     */
    private String constructAPIKey(String id, PluggableAPI.Version version) {
        // Construct API IDs of the form (for JAD-based device selection):
        //  <base-id>[<-version-string>]
        // For example: MIDP1.0
        //              CLDC1.0
        //              WMA1.1
        // etc.
        if (version == null ||
                (version.getMajor() == 1 && version.getMinor() == 0 &&
                version.getSub() == 0)) {
            if ("CLDC".equals(id)) {
                id = "CLDC1.0";
            } else if ("MIDP".equals(id)) {
                id = "MIDP1.0";
            } else if ("WMA".equals(id)) {
                id = "WMA0";
            }
        } else {
            StringBuffer sb = new StringBuffer(id);
            char lastId = id.charAt(id.length() - 1);
            // The hyphen keeps a trailing digit of the ID apart from the version, so "JSR82" plus
            // 1.1 is not read as "JSR821.1".
            if (lastId >= '0' && lastId <= '9') {
                sb.append('-');
            }
            sb.append(version.getMajor());
            sb.append('.');
            sb.append(version.getMinor());

            // The sub-version is shown only when it is above zero: 2.0.0 gives "2.0" and 2.0.1
            // gives "2.0.1".
            if (version.getSub() > 0) {
                sb.append('.');
                sb.append(version.getSub());
            }

            id = sb.toString();
        }

        return id;
    }

    /**
     * This method overrides values from a pre-defined properties file with
     * those defined in an application-specific manifest properties. Both
     * the <code>profileProper</code> and <code>manifestProper</code>
     * arguments are expected to be normal files on disk, i.e., not
     * embedded on the jar or from a web site. A missing manifest file
     * yields an empty manifest.
     *
     * @param profileProper is the base set of properties
     * @param manifestProper are the application-specific properties that
     * override the base set
     * @return a properties file with all the properties resulting of the
     * composition of the profile and the manifest properties
     *
     * @throws IOException if there was an error reading from the files
     */
    public PropertiesFile load(File profileProper,
                               File manifestProper)
        throws IOException {


        // to load default profile fields
        PropertiesFile defaultFile = new PropertiesFile(profileProper);
        PropertiesFile ret;

        // which manifest and its properties to load
        if (manifestProper.exists()) {
            ret = new ManifestPropertiesFile(manifestProper);
        } else {
            ret = new ManifestPropertiesFile();
        }

        // copy default application settings
        Enumeration _enum = defaultFile.getKeys();
        while (_enum.hasMoreElements()) {
            String key = (String)_enum.nextElement();
            if (ret.getProperty(key) == null) {
                ret.setProperty(key, defaultFile.getProperty(key));
            }
        }

        return ret;
    }


    private static final String FILE = ".file";
    private String apisetting = "apisetting.";

    /**
     * Returns the trimmed values obtained by tokenizing the list with the
     * <code>sepChar</code> characters.
     *
     * This method may be used to construct a list of core, profile, or
     * optional APIs to be included in the compile classpath, or a list
     * of required features that need to be satisfied by a configuration,
     * profile, or optional API.
     *
     * @param list is the original list of data to be tokenized
     * @param sepChar contains a string with the characters used to separate
     * elements on <code>list</code>
     * @return the tokens, or an empty array if either argument is null
     */
    private String[] getPropertyArray(String list,
                                     String sepChar) {

        // Returns an empty array when either argument is null.
        String[] ret = new String[0];

        if (list != null && sepChar != null) {
            // tokenize this list
            StringTokenizer tokenizer = new StringTokenizer(list, sepChar);
            // StringTokenizer skips empty tokens and each token is trimmed, so " a ,, b " gives
            // ["a", "b"].
            ret = new String[tokenizer.countTokens()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = tokenizer.nextToken().trim();
            }
        }

        return ret;
    }

    /**
     * Synchronized so that concurrent first callers share one instance.
     */
    public static synchronized ApiSettings getInstance() {
        if (instance == null) {
            instance = new ApiSettings();
        }
        return instance;
    }

    /**
     * Creates a string with the full pathname of each configuration,
     * profile and optional API. The pathnames are separated by
     * <code>File.pathSeparator</code>.
     *
     * @return the string with the full pathnames of all APIs
     */
    public String getAPIs() {
        // Order is configurations, then profiles, then optionals, each prefixed with
        // ToolkitDirs.API. Optionals without a .file entry are skipped; configurations and
        // profiles are not checked.
        debug.println(3, "getAPIs()");
        StringBuffer APIs = new StringBuffer();
        String list[] = getConfigurations();
        for (int idx = 0; idx < list.length; idx++) {
            APIs.append(ToolkitDirs.API);
            APIs.append(getApiFilenameFor(list[idx]));
            APIs.append(File.pathSeparator);
        }
        list = getProfiles();
        for (int idx = 0; idx < list.length; idx++) {
            APIs.append(ToolkitDirs.API);
            APIs.append(getApiFilenameFor(list[idx]));
            APIs.append(File.pathSeparator);
        }
        list =
            getOptionals();

        for (int idx = 0; idx < list.length; idx++) {
            if (getApiFilenameFor(list[idx]) != null) {
                APIs.append(ToolkitDirs.API);
                APIs.append(
                        getApiFilenameFor(list[idx]));
                APIs.append(File.pathSeparator);
            }
        }
        // remove the trailing separator
        if (APIs.charAt(APIs.length() - 1) == File.pathSeparatorChar) {
            APIs.setLength(APIs.length() - 1);
        }
        debug.println(2,"APIs: {0}", APIs);
        return APIs.toString();
    }

    //PLATFORM SPECIFIC METHODS

    /**
     * Queries the <code>APISettings.properties</code> file for the list
     * of available platforms.
     *
     * @return the list of platforms
     */
    public String[] getPlatforms() {
        return platforms;
    }

     /**
     * Queries the <code>APISettings.properties</code> file for the value
     * of the default platform.
     *
     * @return the platform designated as default
     */
    public String getDefaultPlatform() {
        return apiProperties.getProperty("platforms.default");
    }

    /**
     * Queries the <code>APISettings.properties</code> file for the list
     * of property values available for profiles such as <code>MIDP1.0</code>.
     *
     * @return the list of profiles
     */
    public String[] getProfiles() {
        return profiles;
    }

    /**
     * Queries the <code>APISettings.properties</code> file for the list
     * of property values available for configurations such as
     * <code>CLDC1.0</code>.
     *
     * @return the list of configurations
     */
     public String[] getConfigurations() {
        return configurations;
    }

    /**
     * Queries the <code>APISettings.properties</code> file for the list
     * of JSR numbers available for optional APIs.
     *
     * @return the list of JSR numbers
     */
     public String[] getOptionals() {
        return optional;
    }

    /**
     * Queries the <code>APISettings.properties</code> file for the value
     * of the property with the name <code>dependencies</code>. The value
     * of this property is expected to be the list of dependencies for
     * specific APIs such as <code>MIDP1.0, CLDC1.0 > MMAPI</code>, where
     * the dependent API name is identified to the right of the
     * <code>></code> symbol and the prerequisized APIs are identified
     * to its left.
     *
     * @return the dependencies available on the <code>APISettings</code>
     *         file
     */
    public String[] getDependencies() {
        return dependencies;
    }

    /**
     * Queries the <code>APISettings.properties</code> file with the
     * expectation to receive the value of property
     * <code>&lt;impAPI&gt;.mandatory</code> such as
     * <code>JSR-211.mandatory</code>.
     *
     * @param impAPI is the API being queried
     * @return a list with all the APIs that are mandatory for the
     *         implementor API being queried, or an empty array if the
     *         property is not defined
     */
    public String[] getMandatoryFor(String impAPI) {
        return getFilteredPropertyArray(
            apiProperties.getProperty(impAPI + ".mandatory"), ";");
    }

    /**
     * Queries the <code>APISettings.properties</code> file with the
     * expectation to receive the value of property
     * <code>&lt;impAPI&gt;.profile</code> such as
     * <code>CDCRE1.0.profile</code>.
     *
     * @param impAPI is the API being queried
     * @return a list with all the profiles that are mandatory for the
     *         implementor API being queried, or an empty array if the
     *         implementor API does not define any profile dependency
     */
    public String[] getProfilesFor(String impAPI) {
        return getPropertyArray(apiProperties.getProperty(
            impAPI + ".profile"), ",");
    }

    /**
     * Queries the <code>APISettings.properties</code> file with the
     * expectation to receive the value of property
     * <code>&lt;impAPI&gt;.configuration</code> such as
     * <code>CDCRE1.0.configuration</code>.
     *
     * @param impAPI is the API being queried
     * @return a list with all the configurations that are mandatory for the
     *         implementor API being queried, or an empty array if the
     *         implementor API does not define any configuration dependency
     */
    public String[] getConfigurationFor(String impAPI) {
        return getPropertyArray(apiProperties.getProperty(
            impAPI + ".configuration"), ",");
    }

    /**
     * Queries the <code>APISettings.properties</code> file with the
     * expectation to receive the value of property
     * <code>&lt;impAPI&gt;.optional</code> such as
     * <code>CDCRE1.0.optional</code>.
     *
     * @param impAPI is the API being queried
     * @return a list with all the optional APIs that are mandatory for
     *         the implementor API being queried, or an empty array if the
     *         implementor API does not define any optional API dependency
     */
    public String[][] getOptionalFor(String impAPI) {
        String[] values = getFilteredPropertyArray(
            apiProperties.getProperty(impAPI + ".optional"), ";");
        if (values == null)
            return null;

        // Groups are split on ";" and members on ",", so "A, B; C" gives [[A, B], [C]].
        String[][] ret = new String[values.length][];
        for (int i=0; i<values.length; i++) {
            ret[i] = getPropertyArray(values[i], ",");
        }
        return ret;
    }

    /**
     * Queries the <code>APISettings.properties</code> file with the
     * expectation to receive the value of property
     * <code>&lt;impAPI&gt;.additional</code> such as
     * <code>CLDC1.0.additional</code>.
     *
     * @param impAPI is the API being queried
     * @return a list with all optional APIs that are automatically included
     */
    public String[] getAdditionalFor(String impAPI) {
        return getFilteredPropertyArray(apiProperties.getProperty(
            impAPI + ".additional"), ";");
    }

  

    /**
     * Queries the <code>APISettings.properties</code> file with the
     * expectation to receive the value of property
     * <code>&lt;impAPI&gt;.default</code> such as
     * <code>CLDC1.0.default</code>.
     *
     * @param impAPI is the API being queried
     * @return a list with default APIs
     */
    public String[] getDefaultsFor(String impAPI) {
        return getFilteredPropertyArray(apiProperties.getProperty(
            impAPI + ".default"), ";");
    }

    /**
     * Returns the available APIs listed in the <code>default</code>
     * property.
     *
     * @return the default APIs of the emulator
     */
    public String[] getEmulatorDefault() {
        return getFilteredPropertyArray(apiProperties.getProperty("default"), ",");
    }


    public String getApiFilenameFor(String impAPI) {
        return apiProperties.getProperty(impAPI + FILE);
    }

    public String getApiNameFor(String impAPI) {
        return apiProperties.getProperty(impAPI + ".name");
    }

    public String getJadNameFor(String impAPI) {
        return apiProperties.getProperty(impAPI + ".jadValue");
    }

    public boolean isProfile(String api) {
        boolean isProfile = false;
        // The null check covers a constructor that failed before the arrays were set.
        for (int i = 0; profiles != null && i < profiles.length; i++) {
            isProfile |= profiles[i].equals(api);
        }
        return isProfile;
    }

    public boolean isConfiguration(String api) {
        boolean isConfiguration = false;
        for (int i = 0; configurations != null && i < configurations.length; i++) {
            isConfiguration |= configurations[i].equals(api);
        }
        return isConfiguration;
    }

    public boolean isOptional(String api) {
        boolean isOptional = false;
        for (int i = 0; optional != null && i < optional.length; i++) {
            isOptional |= optional[i].equals(api);
        }
        return isOptional;
    }

    /**
     * Expects the <code>dependency</code> string argument to come in
     * the form:<br><br><code>[CLDC1.0, MIDP1.0] > WMA1.1</code>
     *
     * <br><br>Such string is returned as a two-dimentional array such as<br>
     * <br><code>depensency[0][0] == "CLDC1.0"</code>,
     * <br><code>depensency[0][1] == "MIDP1.0"</code>,
     * <br><code>depensency[1][0] == "WMA1.1"</code>,
     * @param dependency is the String description of the dependency using
     * the implementor API format
     */
    public String[][] parseDependency(String dependency) {
        debug.println(2, "dependency: {0}", dependency);
        // The input must contain a '>'; without it pair has a single entry and pair[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] pair = getPropertyArray(dependency, ">");

        return new String[][] {
            // dependencies
            getPropertyArray(pair[0], ","),
            // implementor
            getPropertyArray(pair[1], ",")};
    }
    
    public void addClassSetFor(String api, Set classSet) {
        int i = 0;
               
        // Reads api.contains.0, api.contains.1, and so on, stopping at the first missing index, so
        // any entries after a gap are ignored.
        while (true) {
            String classNames = 
                apiProperties.getProperty(api + ".contains." + i);
            
            if (classNames == null) {
                return;
            }
            
            debug.println(4, "Api {0} contains the following classes {1}",
                api, classNames);
            // Each value is added as one whole string; it is not split into separate class names.
            classSet.add(classNames);
            i++;
        }
    }
   
}
