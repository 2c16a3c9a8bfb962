/*
 * Stand-in for javax.comm (the Java Communications API is not served by Maven Central): the port
 * registry, with the members that the project calls. The drivers are the built-in one for this
 * machine's serial ports (handed on to jSerialComm) and those named by "Driver=<class>" lines in
 * javax.comm.properties, in the folder that the system property javax.comm.properties names
 * (else java.home/lib). Each listing asks every driver for the ports it has now; ports that no
 * driver lists any more drop out unless they are open.
 */
package javax.comm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private static final List<CommDriver> drivers = new ArrayList<CommDriver>();
    private static final Map<String, CommPortIdentifier> ports = new LinkedHashMap<String, CommPortIdentifier>();
    private static boolean nativeLoaded = false;

    private final String name;
    private int portType;
    private CommDriver driver;
    private String owner;
    private CommPort port;

    private CommPortIdentifier(String name, int portType, CommDriver driver) {
        this.name = name;
        this.portType = portType;
        this.driver = driver;
    }

    /** Registers a port of a driver; a name registered again takes the newer driver. */
    public static void addPortName(String portName, int portType, CommDriver driver) {
        synchronized (ports) {
            addDriver(driver);
            CommPortIdentifier id = ports.get(portName);
            if (id == null) {
                ports.put(portName, new CommPortIdentifier(portName, portType, driver));
            } else {
                id.portType = portType;
                id.driver = driver;
            }
        }
    }

    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        synchronized (ports) {
            relist();
            return Collections.enumeration(new ArrayList<CommPortIdentifier>(ports.values()));
        }
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        synchronized (ports) {
            if (!ports.containsKey(portName)) {
                relist();
            }
            CommPortIdentifier id = ports.get(portName);
            if (id == null) {
                throw new NoSuchPortException("No such port: " + portName);
            }
            return id;
        }
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return portType;
    }

    public synchronized String getCurrentOwner() {
        return owner;
    }

    public synchronized boolean isCurrentlyOwned() {
        return owner != null;
    }

    /**
     * Opens the port for appname, waiting up to timeout ms for its owner to close it. A driver
     * that can't open the port gives a PortInUseException too, as with the original library.
     */
    public synchronized CommPort open(String appname, int timeout) throws PortInUseException {
        long end = System.currentTimeMillis() + timeout;
        while (owner != null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new PortInUseException(owner);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new PortInUseException(owner);
            }
        }
        CommPort opened = driver.getCommPort(name, portType);
        if (opened == null) {
            throw new PortInUseException("Unknown Application");
        }
        port = opened;
        owner = appname;
        return opened;
    }

    public String toString() {
        return name;
    }

    /** Called by CommPort.close(): the port's identifier has no owner any more. */
    static void released(CommPort closed) {
        List<CommPortIdentifier> all;
        synchronized (ports) {
            all = new ArrayList<CommPortIdentifier>(ports.values());
        }
        for (CommPortIdentifier id : all) {
            synchronized (id) {
                if (id.port == closed) {
                    id.port = null;
                    id.owner = null;
                    id.notifyAll();
                }
            }
        }
    }

    private static void addDriver(CommDriver driver) {
        for (int i = 0; i < drivers.size(); i++) {
            if (drivers.get(i).getClass() == driver.getClass()) {
                drivers.set(i, driver);
                return;
            }
        }
        drivers.add(driver);
    }

    private static void relist() {
        loadDrivers();
        Set<String> listed = new HashSet<String>();
        for (CommDriver d : new ArrayList<CommDriver>(drivers)) {
            String[] ids = d.getCommPortIds();
            if (ids != null) {
                Collections.addAll(listed, ids);
            }
        }
        ports.values().removeIf(id -> !listed.contains(id.name) && !id.isCurrentlyOwned());
    }

    /**
     * Loads this machine's driver once, then each driver named in javax.comm.properties that is
     * not loaded yet; the file is read on each listing, as the proxy's refresh reloaded drivers.
     */
    private static void loadDrivers() {
        if (!nativeLoaded) {
            nativeLoaded = true;
            load(new NativeSerialDriver());
        }
        String dir = System.getProperty("javax.comm.properties",
                System.getProperty("java.home") + File.separator + "lib");
        File file = new File(dir, "javax.comm.properties");
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("Driver=")) {
                    String className = line.substring("Driver=".length()).trim();
                    if (!isLoaded(className)) {
                        try {
                            load((CommDriver) Class.forName(className).getDeclaredConstructor().newInstance());
                        } catch (ReflectiveOperationException | ClassCastException e) {
                            System.err.println("javax.comm: can't load driver " + className + ": " + e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("javax.comm: can't read " + file + ": " + e);
        }
    }

    private static boolean isLoaded(String className) {
        for (CommDriver d : drivers) {
            if (d.getClass().getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static void load(CommDriver driver) {
        addDriver(driver);
        driver.initialize();
    }
}
