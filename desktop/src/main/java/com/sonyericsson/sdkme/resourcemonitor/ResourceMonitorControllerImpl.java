/*
 * Runs a resource monitor session with a device. On start it opens a server socket on a free local
 * port and sends a "monitor" command carrying that address. A background thread (run) accepts one
 * connection, reads a protocol version and loads the matching DeviceConnection class by
 * reflection. That connection feeds the ResourceManager, which the GUI activator displays. The
 * thread then blocks on a latch until closeResourceMonitor releases it, and status changes reach
 * the static listener set through postEvent.
 */
package com.sonyericsson.sdkme.resourcemonitor;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.resourcemonitor.api.DeviceConnection;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceListener;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorController;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorListener;
import com.sonyericsson.sdkme.resourcemonitor.gui.control.ResourceMonitorGuiActivator;
import com.sonyericsson.sdkme.resourcemonitor.gui.control.ShutDownListener;
import com.sonyericsson.sdkme.resourcemonitor.service.ResourceManager;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;
import com.sonyericsson.sdkme.tools.CommandIntelligence;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ResourceMonitorControllerImpl implements ResourceMonitorController,
                                                                                  Runnable,
                                                                                  ResourceListener<Long>,
                                                                                  ShutDownListener {
    /**
     * A new latch is made on each start; run() waits on it once the device is connected, and
     * closeResourceMonitor counts it down to release that thread.
     */
    private CountDownLatch countDownLatch;

    /**
     * Set true only after startRemoteMonitor succeeds; getAddress opens a new server socket only
     * while this is false.
     */
    private boolean isRunning = false;
    private ServerSocket theServerSocket;
    private Socket resourceSocket;
    /**
     * Static because postEvent is static, so every instance shares one set;
     * startResourceMonitor(listener) clears it first.
     */
    static Set<ResourceMonitorListener> resourceMonitorListeners = new ConcurrentHashSet<ResourceMonitorListener>();
    private DeviceConnection<Long> deviceConnection;
    private InputStream socketInputStream;
    private OutputStream socketOutputStream;
    private ResourceManager<Long> resManager;
    private ResourceMonitorGuiActivator resourceMonitorGuiActivator;
    protected Logger logger = Logger.getLogger();

    /** The port on which the resourcemonitor will listen. */
    private int theServerPort;

    /** Sends the monitor command; null: the plug-in's. */
    private CommandInterpreter commandInterpreter;

    /**
     * A monitor that sends its command through the given interpreter, as a tool outside the
     * workbench has it.
     */
    public ResourceMonitorControllerImpl(CommandInterpreter commandInterpreter) {
        // Chained so the ResourceManager is set up before the interpreter is stored.
        this();
        this.commandInterpreter = commandInterpreter;
    }

    public ResourceMonitorControllerImpl() {
        log("created logger", 2);
        resManager = new ResourceManager<Long>();
        resManager.setLogger(logger);
        // The monitor itself listens to the manager, but its callbacks below only log.
        resManager.addResourceListener(this);
    }

    /**
     * Called from a failed start, from run(), from a failed handshake and from GUI shutdown; it is
     * synchronized so these calls do not interleave. Each close sits in its own try so that one
     * failure does not skip the rest.
     */
    public synchronized void closeResourceMonitor() {
        log("closeResourceMonitor()", 0);
        boolean wasRunning = isRunning;
        isRunning = false;
        try {
            // Releases run() if it is waiting; run's finally then disconnects the device
            // connection as well.
            countDownLatch.countDown();
            resManager.removeResourceListener(this);

            // The GUI activator exists only after a successful start, so it is stopped only when
            // the monitor was running.
            if (wasRunning) {
                resourceMonitorGuiActivator.removeShutDownListener(this);
                resourceMonitorGuiActivator.stop();
            }

            try {
                if (deviceConnection != null) {
                    deviceConnection.disconnect();
                }
            } catch (IOException ioe) {}

            try {
                if (theServerSocket != null) {
                    // Closing the server socket makes a pending accept() in getDeviceConnection
                    // fail, so run() ends.
                    theServerSocket.close();
                }
            } catch (IOException ioe) {}
            try {
                if (resourceSocket != null) {
                    resourceSocket.close();
                }
            } catch (IOException ioe) {}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the server socket is bound in getAddress before the thread starts, because
     * run() accepts on it, and the command goes out last so the device has an address to connect
     * to.
     */
    public synchronized void startResourceMonitor() throws IOException {
        log("isRunning: " + isRunning, 2);

        if (!isRunning) {
            log("startResourceMonitor()", 2);
            countDownLatch = new CountDownLatch(1);
            // Removing first keeps the listener from being added twice; closeResourceMonitor
            // removes it on every close.
            resManager.removeResourceListener(this);
            resManager.addResourceListener(this);
            String address = getAddress();
            new Thread(this, "ReasourceMonitorControllerImpl Thread").start();
            // Only a scheduler hint: the socket is already bound, so a connection arriving before
            // accept() is called waits in the backlog.
            Thread.yield();
            isRunning = startRemoteMonitor(address);

            if (isRunning) {
                resourceMonitorGuiActivator = new ResourceMonitorGuiActivator();
                resourceMonitorGuiActivator.setLogger(logger);
                resourceMonitorGuiActivator.addShutDownListener(this);

                resourceMonitorGuiActivator.setResourceManager(resManager);
                resourceMonitorGuiActivator.start();
            } else {
                // syncExec runs the warning on the SWT UI thread and blocks until the dialog is
                // dismissed; the finally then shuts down the thread and server socket that were
                // already started.
                try {
                    final Display display = Display.getDefault();
                    display.syncExec(new Runnable() {
                        public void run() {
                            Shell shell = new Shell(display);
                            MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                            messageBox.setText(Messages.getString("ResourceMonitorControllerImpl.ResourceMonitor")); //$NON-NLS-1$
                            messageBox.setMessage(Messages.getString("ResourceMonitorControllerImpl.DeviceNotSupported")); //$NON-NLS-1$
                            messageBox.open();
                            shell.dispose();
                        }
                    });
                } catch (Exception e) {
                    logger.log(e, 0);
                } finally {
                    closeResourceMonitor();
                }

                return;
            }
        }
    }

    /**
     * Has no effect while running; otherwise the given listener replaces any earlier ones.
     */
    public synchronized void startResourceMonitor(ResourceMonitorListener listener) throws IOException {
        log("isRunnung: " + isRunning + " listener: " + listener, 2);

        if (!isRunning) {
            resourceMonitorListeners.clear();
            resourceMonitorListeners.add(listener);
            startResourceMonitor();
        }
    }

    /**
     * Accepts exactly one device and closes the server socket in finally, so no later connection
     * is taken. Returns null when accept fails or no protocol class fits.
     */
    protected DeviceConnection<Long> getDeviceConnection() {
        log("Getting Phone Connection ", 3);
        try {
            resourceSocket = theServerSocket.accept();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                theServerSocket.close();
            } catch (IOException e) {}
        }
        log("Accept Socket done.", 3);
        try {
            socketInputStream = resourceSocket.getInputStream();
            socketOutputStream = resourceSocket.getOutputStream();

            DataInputStream dis = new DataInputStream(socketInputStream);

            log("Reading protocol version", 3);
            // readInt reads four big-endian bytes; a value of 3 selects the class
            // DeviceConnectionV3 in the protocol package.
            int version = dis.readInt();
            log("Protocol version is " + version, 3);

            // The protocol implementation is chosen by the version sent by the device
            String deviceConnectionClass = "com.sonyericsson.sdkme.resourcemonitor.protocol."
                    + "DeviceConnectionV" + version;

            DeviceConnection<Long> connection = createDeviceConnection(deviceConnectionClass);
            // Null means no class of that name or no usable constructor, so listeners hear
            // CONNECTION_LOST without a cause.
            if (connection == null) {
                postEvent(ResourceMonitorListener.Status.CONNECTION_LOST, null);
            }
            return connection;
        } catch (IOException ioe) {
            log("IOException caught while negotiating protocol version", 3);
            postEvent(ResourceMonitorListener.Status.CONNECTION_LOST, ioe);
            // A failed version read ends the session; run() then also sees null and calls close
            // again.
            closeResourceMonitor();
            return null;
        }
    }

    /**
     * @return the inputstream to the device (phone)
     */
    protected InputStream getInputStream() {
        return socketInputStream;
    }

    /**
     * @return the outputstream from the device (phone)
     */
    protected OutputStream getOutputStream() {
        return socketOutputStream;
    }

    /**
     * Returns a String representation of the server address started by the
     * resource monitor
     * @return the server address as a String
     * @throws IOException if problems getting the address
     */
    protected String getAddress() throws IOException {
        // Returns an empty string while running. Port 0 lets the system choose a free port, so the
        // address becomes the configured interface setting, a colon and that port.
        String serverAddress = "";
        if (!isRunning) {
            try {
                theServerSocket = new ServerSocket(0);
                theServerPort = theServerSocket.getLocalPort();
            } catch (IOException e) {
                throw new IOException("Failed to start resource monitor", e);
            }
            serverAddress = Util.getSetting("setting.interface.address") + ":" + theServerPort;
            log("Setting server address to " + serverAddress, 3);
        }
        return serverAddress;
    }

    /**
     * Sends 'monitor &lt;ip&gt;' to activate the device's
     * resources monitor service.
     * @param serverAddress the server address as a String
     * @return true if successful
     * @throws IOException if problems reading the data stream
     */
    protected boolean startRemoteMonitor(String serverAddress) throws IOException {
        // sets the monitoring address
        CommandIntelligence.getInstance().handleMonitor(serverAddress);

        // starts monitoring
        try {

            // The server address is the command's only argument.
            List<String> arg = new ArrayList<String>();
            arg.add(serverAddress);

            (commandInterpreter != null ? commandInterpreter
                    : SDKPlugin.getInstance().getCommandInterpreter()).runCommand("monitor", arg);

            // True once runCommand returns without these exceptions; whether the device connects
            // is only seen later in run().
            return true;

        } catch (CommunicationException e) {
            e.printStackTrace();
            return false;
        } catch (CommandException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Body of the background thread started by startResourceMonitor.
     */
    public void run() {
        log("Resource Monitor started", 3);

        try {
            deviceConnection = getDeviceConnection();
            if (deviceConnection == null) {
                closeResourceMonitor();
                return;
            }
            // The manager is attached before connect so it receives the connection's events from
            // the start.
            deviceConnection.addDeviceConnectionListener(resManager);

            deviceConnection.connect(socketInputStream, socketOutputStream);
            try {
                resManager.addDeviceConnection(deviceConnection);
                // Blocks until closeResourceMonitor counts the latch down.
                countDownLatch.await();
            } catch (InterruptedException e) {
                // All is fine!
            } finally {
                // Runs on release or interrupt, so the manager is always detached before the
                // connection is dropped.
                deviceConnection.removeDeviceConnectionListener(resManager);
                deviceConnection.disconnect();

            }
        } catch (IOException ioe) {
            // An IOException from connect or disconnect ends the thread with only this log line.
            log("Exception in main loop", 3);
        }
        log("Resource Monitor closed", 3);
    }

    /**
     * Each call starts its own thread so the caller is not blocked by listener code; the message
     * is the throwable's toString, or an empty string when there is none.
     */
    public static void postEvent(final ResourceMonitorListener.Status statusCode, final Throwable t) {
        new Thread() {
            public void run() {
                for (ResourceMonitorListener listener : resourceMonitorListeners) {
                    if (t != null) {
                        listener.connectionStatus(statusCode, t.toString());
                    } else {
                        listener.connectionStatus(statusCode, "");
                    }
                }
            }
        }.start();
    }

    /**
     * Looks for public constructors: one taking a single argument, which gets the logger, is
     * preferred over a no-argument one. Any reflection failure is logged and gives null.
     */
    private DeviceConnection<Long> createDeviceConnection(String className) {
        Constructor loggerConstructor = null;
        Constructor nullConstructor = null;
        Class clazz = null;

        try {
            clazz = Class.forName(className);
            Constructor[] constructors = clazz.getConstructors();

            for (int i = 0; i < constructors.length; i++) {
                Class[] parameterTypes = constructors[i].getParameterTypes();
                // Any one-parameter constructor is picked; if its parameter cannot take the
                // logger, newInstance throws IllegalArgumentException and null is returned. With
                // several, the last one found wins.
                if (parameterTypes.length == 1) {
                    loggerConstructor = constructors[i];
                } else if (parameterTypes.length == 0) {
                    nullConstructor = constructors[i];
                }
            }
            if (loggerConstructor != null) {
                return (DeviceConnection<Long>)loggerConstructor.newInstance(logger);
            } else if (nullConstructor != null) {
                return (DeviceConnection<Long>)nullConstructor.newInstance();
            } else {
                return null;
            }
        } catch (ClassNotFoundException e) {
            log("ClassNotFoundException with " + e.getMessage(), 3);
            return null;
        } catch (IllegalArgumentException e) {
            log("IllegalArgumentException with " + e.getMessage(), 3);
            return null;
        } catch (InstantiationException e) {
            log("InstantiationException with " + e.getMessage(), 3);
            return null;
        } catch (IllegalAccessException e) {
            log("IllegalAccessException with " + e.getMessage(), 3);
            return null;
        } catch (InvocationTargetException e) {
            log("InvocationTargetException with " + e.getMessage(), 3);
            return null;
        }
    }

    /**
     * The ResourceListener callbacks only write log entries at level 0.
     */
    public void resourceAdded(Resource resource) {
        log("resourceAdded(): " + resource, 0);
    }

    public void resourceNewSample(Resource resource, Long sample) {
        log("resourceNewSample(): " + resource.getName() + ", sample: " + sample, 0);
    }

    public void resourceRemoved(Resource resource) {
        log("resourceremoved(): " + resource, 0);
    }

    /**
     * Called by the GUI activator when its window is shut down.
     */
    public void shutDown() {
        closeResourceMonitor();
    }

    /**
     * Every message gets the class-name prefix; nothing is written when no logger is set.
     */
    private void log(String message, int logLevel) {
        if (logger != null) {
            logger.log("ResourceMonitorControllerImpl: " + message, logLevel);
        }
    }

}
