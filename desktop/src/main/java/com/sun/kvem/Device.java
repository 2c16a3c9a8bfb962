package com.sun.kvem;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class implements the key encoded configuration elements of a
 * device descriptor. It allows retrieval by name, by identifier and via
 * property resource files.
 */
public class Device {

    /**
     * All members are static, so instances hold no state.
     */
    public Device(){};

    //
    // how the kvm is launched
    //

    public static final String KVM_EXECUTABLE_PATH = "kvm.executable.path"; //$NON-NLS-1$

	public static final String KVM_EXECUTABLE_PURIFY =
		"kvm.executable.purify"; //$NON-NLS-1$

    public static final String KVM_USE_LIBRARY = "kvm.use_library"; //$NON-NLS-1$


    //
    // images and maps for screen resources
    //

    public static final String BASE_IMAGE = "default_image";             //$NON-NLS-1$

    public static final String PRESSED_IMAGE = "pressed_buttons_image";  //$NON-NLS-1$

    public static final String HIGHLIGHTED_IMAGE = "highlighted_image";  //$NON-NLS-1$

    // network indicator in the status bar

    public static final String INDICATOR_ICON = "netindicator.image";    //$NON-NLS-1$

    public static final String INDICATOR_LOCATION ="netindicator.bounds"; //$NON-NLS-1$


    //
    // web emulator settings
    //

    public static final String WEBEMUL_ENABLED =
	"kvem.webemulator"; //$NON-NLS-1$

    public static final String WEBEMUL_FRAME_ALIGNMENT =
	"kvem.webemulator.frame.alignment"; //$NON-NLS-1$

    public static final String WEBEMUL_FRAME_TITLE =
	"kvem.webemulator.frame.title"; //$NON-NLS-1$

    //
    // x,y encode the device face, width,height the size of the display area
    //

    public static final String FACE_X = "screen.x";                          //$NON-NLS-1$

    public static final String FACE_Y = "screen.y";                          //$NON-NLS-1$

    public static final String FACE_WIDTH = "screen.width";                  //$NON-NLS-1$

    public static final String FACE_HEIGHT = "screen.height";                //$NON-NLS-1$

    public static final String PIXEL_RATIO_X = "screenPixelRatio.x";         //$NON-NLS-1$

    public static final String PIXEL_RATIO_Y = "screenPixelRatio.y";         //$NON-NLS-1$

    //
    // these define the display 'mode' of the device: color versus grey scale
    // and how many colors there are
    //

    public static final String COLOR_COUNT = "colorCount";     //$NON-NLS-1$

    //
    // number of alpha levels the display supports
    //

    public static final String ALPHA_COUNT = "alphaLevelCount"; //$NON-NLS-1$

    public static final String COLOR = "isColor";                            //$NON-NLS-1$

    public static final String BACKGROUND_COLOR = "screenBGColor";           //$NON-NLS-1$

    public static final String BORDER_COLOR = "screenBorderColor";           //$NON-NLS-1$

    public static final String GAMMA = "gamma";                              //$NON-NLS-1$

    //
    // display scale of the emulator
    //

    public static final String SCALE = "scale";                              //$NON-NLS-1$

    //
    // display encodes the area of the face that is intended to have
    // the LCD in it
    //

    public static final String DISPLAY_X = "screenPaintableRegion.x";         //$NON-NLS-1$

    public static final String DISPLAY_Y = "screenPaintableRegion.y";         //$NON-NLS-1$

    public static final String DISPLAY_WIDTH = "screenPaintableRegion.width";     //$NON-NLS-1$

    public static final String DISPLAY_HEIGHT = "screenPaintableRegion.height";    //$NON-NLS-1$

    //
    // encodes whether the display uses off screen buffering
    //

    public static final String DISPLAY_DOUBLEBUFFER = "screenDoubleBuffer";  //$NON-NLS-1$


    //
    // whether key repeat events are delivered
    //

    public static final String KEY_REPEAT_EVENTS = "keyRepeatEvents";        //$NON-NLS-1$


    //
    // latency associated with graphics events
    //
    public static final String SCREEN_PRIMLATENCY = "screen.graphicsLatency";       //$NON-NLS-1$

    public static final String SCREEN_PRIMLATENCY_MAX = "screen.maxGraphicsLatency"; //$NON-NLS-1$


    //
    // display refresh settings
    //

    public static final String DISPLAY_REFRESH_MODE = "screen.refresh.mode"; //$NON-NLS-1$

    public static final String DISPLAY_REFRESH_RATE = "screen.refresh.rate"; //$NON-NLS-1$

    public static final String DISPLAY_REFRESH_RATE_RANGE = "screen.refresh.rateRange"; //$NON-NLS-1$


    //
    // vm speed emulation
    //
    public static final String VM_SPEED_ENABLE = "vmspeed.enableEmulation";  //$NON-NLS-1$

    public static final String VM_SPEED = "vmspeed.bytecodespermilli";       //$NON-NLS-1$

    //
    // rms speed emulation
    //
    public static final String RMS_SPEED_ENABLE = "rmsspeed.enableEmulation"; //$NON-NLS-1$

    public static final String RMS_SPEED = "rmsspeed.bytecodespermilli"; //$NON-NLS-1$

    public static final String VM_SPEED_RANGE = "vmspeed.range"; //$NON-NLS-1$

    //
    // whether speed emulation at the network level should occur
    //
    public static final String NETWORK_SPEED_ENABLE = "netspeed.enableSpeedEmulation";    //$NON-NLS-1$

    // this is the speed of the network in *bits* per second
    //
    public static final String NETWORK_SPEED = "netspeed.bitpersecond";                   //$NON-NLS-1$
    /**
     * Speeds are in bits per second, matching NETWORK_SPEED, and are listed in ascending order as
     * strings.
     */
    public static final String[] netSpeedList = new String[] { "1200", "2400", "9600", "14400", //$NON-NLS-1$             //$NON-NLS-2$          //$NON-NLS-3$           //$NON-NLS-4$
       "19200", "28800", "33600", //$NON-NLS-1$             //$NON-NLS-2$
      "56000", //$NON-NLS-1$
      "112000" }; //$NON-NLS-1$


    // maximum latency for the network
    //
    public static final String NETWORK_PRIMLATENCY_MAX = "netspeed.maxNetLatency";        //$NON-NLS-1$


    //
    // soft buttons
    //

    public static final String SOFT_BUTTON_COUNT = "softbutton.count";

    public static final String SOFT_BUTTON_PREFIX = "softbutton.";

    //
    // font images
    //

    public static final String FONT_IMAGE = "font_image";                //$NON-NLS-1$

    public static final String FONT_ASCII_PREFIX = "ascii_x-";           //$NON-NLS-1$

    public static final String FONT_HEIGHT = "font_height";              //$NON-NLS-1$

    public static final String FONT_ASCENT = "font_ascent";              //$NON-NLS-1$

    public static final String FONT_DESCENT = "font_descent";            //$NON-NLS-1$

    public static final String FONT_LEADING = "font_leading";            //$NON-NLS-1$

    public static final String TOUCH_SCREEN = "touch_screen";            //$NON-NLS-1$

    
    //
    // parts of the names of system font properties
    //

    public static final String FONT_PREFIX = "font.";                    //$NON-NLS-1$

    public static final String FONT_SOFT_BUTTON = "softButton";          //$NON-NLS-1$

    //
    // underlined properties
    //

    public static final String FONT_UNDERLINE_WIDTH_SUF = ".underline.width";         //$NON-NLS-1$

    public static final String FONT_UNDERLINE_OFFSET_SUF = ".underline.offset";       //$NON-NLS-1$

    public static final String FONT_UNDERLINE_ENABLED_SUF = ".underline.enabled";    //$NON-NLS-1$

    //
    // icon images
    //

    public static final String ICON_PREFIX                = "icon.";              //$NON-NLS-1$
    public static final String ICON_NETWORK               = "net";                //$NON-NLS-1$
    public static final String ICON_NETWORK_FULLSCREEN    = "netFullScreen";      //$NON-NLS-1$
    /**
     * Unlike ICON_NETWORK and ICON_NETWORK_FULLSCREEN, this is a complete key, not a suffix to
     * join to ICON_PREFIX. "icon." + "net" gives "icon.net".
     */
    public static final String ICON_NETWORK_ALWAYS_FULLSCREEN = "icon.net.alwaysFullScreen"; //$NON-NLS-1$


    //
    // orientation properties
    //

    public static final String ORIENTATION_PREFIX         = "orientation.";              //$NON-NLS-1$

    public static final String ORIENTATION_SLIDER         = "orientation.slider";        //$NON-NLS-1$

    public static final String ORIENTATION_DEFAULT        = "orientation.default";       //$NON-NLS-1$

    public static final String ORIENTATION_SNAP_INITIAL_STATE = "orientation.initial.snap.value";	//$NON-NLS-1$

    //
    // orientation angle steps
    //

    public static final String ORIENTATION_STEP_NOSNAP    = "orientation.step.nosnap";   //$NON-NLS-1$

    public static final String ORIENTATION_STEP_SNAP      = "orientation.step.snap";     //$NON-NLS-1$

    //
    // this contains the list of encodings supported by the device
    //

    public static final String SUPPORTED_ENCODINGS        = "microedition.encoding.supported";     //$NON-NLS-1$

    public static final String ENABLE_ALPHA_COMPOSITING   = "enableAlphaChannel";            //$NON-NLS-1$

    public static final String DISABLE_PROTOCOLS          = "disable.protocols";                     //$NON-NLS-1$

    //
    // encodes the vendor defined platform property
    //

    public static final String MICROEDITION_PLATFORM	 	= "microedition.platform";          	//$NON-NLS-1$

    //
    // property to map the camera to a file
    //	

    public static final String CAMERA_SRC_FILE    		= "camera.src.file";      //$NON-NLS-1$ 
	
	

   // device properties are based on the system properties by default

	private static Properties properties = System.getProperties();

	/**
	 * Replaces the whole device table. Later setProperty calls write into the new table, and
	 * system properties remain only as the fallback in getPropertyImpl. Before any call,
	 * setProperty writes into the system properties themselves.
	 */
	public static void setProperties(Properties props) {
		properties = props;
	}

	public static void setProperty(String key, String value) {
		getProperties().setProperty(key, value);
	}

	public static Properties getProperties() {
		return properties;
	}


    private static final Debug debug = Debug.create(Device.class);

	public static String getProperty(String key) {
  		debug.println(4,"Getting property value for key={0}", key);  //$NON-NLS-1$
        return (getPropertyImpl(key, null));
    }

    /**
     * Resolves an identifier such as "Device.WEBEMUL_ENABLED" to the value of that public static
     * field, here "kvem.webemulator". A missing class, a missing field or a field that is not
     * public static gives null, and the error is only logged.
     */
    private static String getPropertyNameFromIdentifier(String id) {
        
        String name = null;
        String classname;
        int index = id.lastIndexOf('.');
        // The short prefixes "ProfileConfiguration." and "Device." map to fixed classes, so
        // identifiers in property files need no package.
        if (id.startsWith("ProfileConfiguration.")) { 
            classname = "com.sun.kvem.environment.ProfileConfiguration"; 
        } else if (id.startsWith("Device.")) { 
            classname = "com.sun.kvem.Device"; 
        } else { 
            // Everything before the last dot is taken as a fully qualified class name. An id with
            // no dot gives index -1, and substring(0, -1) throws, so callers must pass a dotted
            // id.
            classname = id.substring(0,index); 
        }

        try {
            Class cls = Class.forName(classname);
            // The field name is the text after the last dot, so nested names such as "Device.A.B"
            // look up field "B".
            Field field = cls.getField(id.substring(index+1, id.length()));
            int mods = field.getModifiers();
            if (Modifier.isPublic(mods) && Modifier.isStatic(mods)) {
                name = field.get(null).toString();
            } else {
                Debug.warning("The identifier " + id + " is not public static."); //$NON-NLS-1$  //$NON-NLS-2$
            }
        } catch(ClassNotFoundException e) {
            debug.exception(1, e);
        } catch(NoSuchFieldException e) { 
            debug.exception(1, e);
        } catch(IllegalAccessException e) {
            debug.exception(1, e);
        } 
        return name;
    }

    // the id is a java identifier such as "Device.ICON_NETWORK", or
    // "XDevice." followed by a property name
	public static String getPropertyByIdentifier(String id) {
  		debug.println(4,"Device.getPropertyByIdentifier. identifier={0}", id);  //$NON-NLS-1$
        String propValue = null;
        // For "XDevice." the rest after the first dot is a raw property name and may contain dots:
        // "XDevice.screen.width" reads "screen.width".
        if (id.startsWith("XDevice.")) { //$NON-NLS-1$
            propValue = getProperty(id.substring(id.indexOf('.') + 1));
            if(propValue == null) {
                // A missing value here becomes the string "@null". The other branch returns plain
                // null when the name cannot be resolved.
                propValue = "@null"; //$NON-NLS-1$
            }
        } else { 
            String name = getPropertyNameFromIdentifier(id);
  		    debug.println(4,"Device.getPropertyByIdentifier. identifier={0}, name={1}", id, name);  //$NON-NLS-1$
            if (name != null) { 
                propValue = getProperty(name);
            }
        }
        return(propValue);
	}

    // the id should be a java identifier which points to the Device propertyname
    // (ex: the id "Device.WEBEMUL_ENABLED" -> "kvem.webemulator").
    public static void setPropertyByIdentifier(String id, String value) {
        String name = getPropertyNameFromIdentifier(id);
        if (name != null) { 
            setProperty(name, value);
        }
    }

    public static String getProperty(String key, String defaultValue) {
  		debug.println(4,"Getting property value for key={0}, defaultvalue={1}", key, defaultValue);  //$NON-NLS-1$
        return (getPropertyImpl(key, defaultValue));
    }

	/** Looks up a J2SE property, with the device properties taking precedence
	 * over the system properties. */
    public static String getJ2SEProperty(String key) {
  		// Same lookup as getProperty(key): device table first, then system properties.
  		debug.println(4,"Getting property value for key={0}", key);  //$NON-NLS-1$
        return (getPropertyImpl(key, null));
    }

	/**
	 * Device properties take precedence, then the system property, then defaultValue. If key is in
	 * neither table, defaultValue is returned. Until setProperties is called, both lookups read
	 * the same system table.
	 */
	private static String getPropertyImpl(String key, String defaultValue) {
		String value = System.getProperty(key, defaultValue);
  		debug.println(4,"Device.getPropertyImpl. key={0}, defaultValue= {1}", key, value);  //$NON-NLS-1$
		return properties.getProperty(key, value);
	}

    // convenience wrappers for the fetch on the property
    // function..the parsing and default is handled

    public static int getIntegerProperty(String key, int defaultValue) {
        String intprop = getProperty(key);
        if (intprop == null || "".equals(intprop)) { //$NON-NLS-1$
            return defaultValue;
        } else {
            // Integer.decode accepts "0x1F", "#1F" and a leading zero for octal, so "010" gives 8.
            // A non-numeric value throws NumberFormatException instead of returning the default.
            // The empty check runs before trim, so "  " also throws.
            return Integer.decode(intprop.trim()).intValue();
        }
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String boolprop = getProperty(key);
        if (boolprop == null || "".equals(boolprop)) { //$NON-NLS-1$
            return defaultValue;
        } else {
            // Any value other than "true" (ignoring case) yields false, not defaultValue.
            return Boolean.valueOf(boolprop.trim()).booleanValue();
        }
    }


    /** Find property keys that begin with given prefix. */
    public static Enumeration propertyKeys(String prefix) {
  		debug.println(4,"Device.propertyKeys. prefix={0}", prefix);  //$NON-NLS-1$

        Vector v = new Vector();
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            if (key.startsWith(prefix))
                v.addElement(key);
        }
        return v.elements();
    }

    /** Get resource using Device properties.
     *  @param key Used to look up property with simple filename
     *  @return URL to the resource or null if none.
     */
    public static URL getResource(String key) {
  		debug.println( 4,"Device.getResource. resourceKey={0}", key);  //$NON-NLS-1$

        // Map "key" to property name that contains filename.
        String name = properties.getProperty(key);
        if (name == null) {
            debug.println(2, "There is no property named {0} that identifies a resource", key); //$NON-NLS-1$
            return null;
        }

        debug.println(2, "Looking for resource {0} identified by {1}", name, key); //$NON-NLS-1$

        // Search resource filename in properties.
        return DevicePropertyManager.getResource(properties, name);
    }

    public static Properties getPropertiesResource(String key) throws IOException {
  		debug.println(4,"Device.getPropertiesResource. resourceKey = {0}", key);  //$NON-NLS-1$

        // Map "key" to property name that contains filename.
        String name = properties.getProperty(key);
        // An absent key gives null rather than an exception. IOException comes only from loading
        // the resolved resource.
        if (name == null) {
            return null;
        }
		return DevicePropertyManager.getPropertiesResource(properties, name);
    }



}
