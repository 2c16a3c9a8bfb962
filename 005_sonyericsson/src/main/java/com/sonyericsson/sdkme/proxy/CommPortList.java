package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.comm.CommPortIdentifier;

/**
 * Class used to list and update the list of available comm ports on the
 * running system.
 */
public final class CommPortList
{
    private static Logger logger;
    /**
     * Uses the same comparator as AvailableInterfaces, so both lists sort alike.
     */
    private static TreeSet availablePorts = new TreeSet(NetworkInterfaceList.interfaceComparator);
    /**
     * -1 means "never refreshed" and skips the 500 ms guard on the first call.
     */
    private static long lastRefreshTime = -1;
    
    /**
     * Gets the names of all available serial comm ports on the system.
     * The port list is always refreshed first.
     * 
     * @param refresh Not used.
     * @return The names of the found serial ports.
     */
    public static String[] getAvailablePorts(boolean refresh)
    {
        log("Getting available ports...refresh=" + true + " No of. availablePorts=" + availablePorts.size(), -1);
        if (true)
        {
            refreshPorts();
        }
        return (String[]) availablePorts.toArray(new String[0]);
    }
    
    /**
     * Refresh the comm ports in the system. This method reloads the
     * drivers as well. If the refresh was done within the last 500 ms
     * this method does nothing. If the drivers cannot be loaded an
     * IOException is thrown and the port list is left unchanged.
     */
    private static void refreshPorts()
    {
        // Example: refreshed at t=1000 ms, a call at 1400 returns the cached list, while a call at
        // 1500 rescans.
        if (lastRefreshTime != -1 && (System.currentTimeMillis() - lastRefreshTime) < 500)
        {
            log("Refreshing available ports... Nothing refreshed as it was recently done!", 1);
            return;
        }
        
        log("Refreshing available ports...", 1);
        
        // Refresh the contents of CommPortIdentifier to find out which ports
        // exist.
        try
        {
            // This depends on the private field and method names in CommPortIdentifier. If they
            // are absent, reflection throws and the catch below reports IOException.
            Field f = CommPortIdentifier.class.getDeclaredField("masterIdList");
            f.setAccessible(true);
            f.set(null, null);
            
            String propName = "javax.comm.properties";
            String propValue = System.getProperty(propName);
            // Example: property "/opt/comm" gives "/opt/comm/javax.comm.properties" on Unix. If
            // the property is unset, the path starts with "null".
            String propPath = propValue + File.separator + propName;
            
            // Calls static loadDriver() method
            Method loadMethod = CommPortIdentifier.class.getDeclaredMethod("loadDriver", String.class);
            loadMethod.setAccessible(true);
            loadMethod.invoke(null, propPath);
        }
        catch (Exception ex)
        {
            log("Refreshing available ports... Exception=" + ex.getMessage(), 3);
            // throwUnchecked itself throws; the throw keyword is only there so the compiler sees
            // the path end. Callers receive an undeclared IOException.
            throw throwUnchecked(new IOException("Could not load comm drivers."));
        }
        
        // The list is cleared and the time stamped only after the drivers load. A failed load
        // keeps the old list and allows an immediate retry.
        availablePorts.clear();
        lastRefreshTime = System.currentTimeMillis();
        
        Enumeration en = CommPortIdentifier.getPortIdentifiers();
        
        while (en.hasMoreElements())
        {
            CommPortIdentifier ident = (CommPortIdentifier) en.nextElement();
            // Only serial ports are listed.
            if (ident.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                availablePorts.add(ident.getName());
            }
        }
    }
    
    /**
     * A null array gives false. Matching is exact and case-sensitive, and a null element throws
     * NullPointerException.
     */
    public static boolean containsPort(String port, String[] ports)
    {
        boolean result = false;
        if (ports != null)
        {
            for (int i=0; i<ports.length; i++)
            {
                if (ports[i].equals(port))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Falls back to stderr until setLogger has been called.
     */
    private static void log(String string, int level)
    {
        if (logger == null)
        {
            System.err.println("CommPortList: logger = null. (message=" + string +")");
        }
        else
        {
            CommPortList.logger.log(string, level);
        }
    }
    
    /**
     * Static, so the logger applies to every caller.
     */
    public static void setLogger(Logger logger) {
    	CommPortList.logger = logger;
    }
    
    // Lets a checked exception propagate from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        // Erasure makes this cast unchecked, so the original exception is thrown unchanged; the
        // method never returns normally.
        throw (T) thrown;
    }
}
