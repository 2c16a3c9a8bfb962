package com.sonyericsson.classrestriction;

import com.sun.kvem.Device;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.toolbar.ProjectSettings;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * ClassRestriction
 * 
 * The com.sonyericsson.classrestriction.ClassRestriction class controls which classes the application has rights 
 * to and which it does not. The class should behave like a native class . 
 */
public class ClassRestriction {
	private static Debug debug = Debug.create(ClassRestriction.class);

	/* Used as an iterator towards internal memory containing the classes. 
	 */
	private static Iterator restrictList = null;
	
    /** 
     * Build the list of restricted classes for the phone. 
     */
	public static int restrictListCreate() {
		debug.println(4, "Make a list of restricted classes");
        
        // Sorted by String order, so names come out alphabetically and duplicates are dropped; a
        // non-String entry throws ClassCastException.
        TreeSet restrictedSet = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
		        return ((String)o1).compareTo((String)o2);
			}
		});
		
        restrictedSet.addAll( 
        		ProjectSettings.getRestictedClassSetForDevice(
        				Device.getProperty("kvem.device.name" ))
        		);
        // Only the iterator is kept; restrictListGet walks it forward one name per call.
        restrictList = restrictedSet.iterator();
        
		debug.println(3, "Returning no. of restricted classes: {0}", restrictedSet.size());
		return restrictedSet.size();
	}
	
    /** 
     * Get the first/next class name from the list of restricted classes.
     */
	public static byte[] restrictListGet(int i) {
		// i is not read; each call returns the next name, e.g. "java.lang.Thread" becomes
		// "java/lang/Thread\0". Calling past the last name throws NoSuchElementException.
		return (((String)restrictList.next()) + "\0").replace('.', '/').getBytes();
	}
	
    /** 
     * Deletes the list of restricted classes for the phone.
     */
	public static void restrictListDelete() {
		restrictList = null;
	}
	
}
