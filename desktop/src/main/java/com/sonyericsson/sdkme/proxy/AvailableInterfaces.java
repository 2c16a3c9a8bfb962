package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public final class AvailableInterfaces extends ProxyBase
{
    /*
     * Sorted with the same ordering as the network interface list.
     */
    private static TreeSet interfaces = new TreeSet(NetworkInterfaceList.DEFAULT_COMPARATOR);
    
    /**
     * The list created here is not kept.
     */
    public AvailableInterfaces()
    {
        new ArrayList();
    }
    
    /**
     * Returns an array containing the names of all available comm ports
     * and network interfaces. The list is always refreshed first.
     *
     * @return Returns an array with the names of all found interfaces.
     */
    public static String[] getAvailableInterfaces(boolean refresh) throws IOException
    {
        // The refresh argument is ignored; the shared set is cleared and rebuilt on every call.
        if (true)
        {
            boolean checkIfUp = true;
            log("Refreshing available interfaces. checkIfUp=" + checkIfUp, 1);
            interfaces.clear();
            // Both sources go into one TreeSet, so names the comparator considers equal appear
            // only once.
            interfaces.addAll(Arrays.asList(CommPortList.getAvailablePorts(true)));
            // If this throws, the set is left holding only the comm ports.
            interfaces.addAll(Arrays.asList(NetworkInterfaceList.getAvailableInterfaces(true, checkIfUp)));
        }
        log("Returning available interfaces" + interfaces, 1);
        // toArray returns a new array, so callers cannot change the set through it.
        return (String[]) interfaces.toArray(new String[0]);
    }
    
    /**
     * Always prints to stderr; level is ignored.
     */
    private static void log(String string, int level)
    {
        System.err.println("NetworkInterfaceList: logger = null. (message=" + string +")");
    }
}
