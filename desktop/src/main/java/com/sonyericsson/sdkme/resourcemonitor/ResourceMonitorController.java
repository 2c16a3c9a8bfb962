package com.sonyericsson.sdkme.resourcemonitor;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceListener;
import com.sonyericsson.sdkme.resourcemonitor.core.ConnectionEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.control.ResourceMonitorGuiActivator;
import com.sonyericsson.sdkme.resourcemonitor.gui.control.ShutDownListener;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;
import com.sonyericsson.sdkme.resourcemonitor.protocol.DeviceConnectionV1;
import com.sonyericsson.sdkme.resourcemonitor.service.ResourceManager;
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

import org.eclipse.swt.widgets.Display;

/**
 * Controls the resource monitor.
 * <p/>
 * The controller opens a server socket, sends the monitor command to the device
 * so that it connects to this socket, and hands the resulting device connection
 * to the resource manager.
 */
public final class ResourceMonitorController implements ResourceListener<Long>, Runnable, ShutDownListener {

    private boolean running = false;

    private DeviceConnectionV1 connection;
    static Set listeners = new ConcurrentHashSet();
    private int port;
    private ServerSocket serverSocket;
    private InputStream input;
    private OutputStream output;
    private Logger logger = Logger.getLogger();

    /**
     * Holds one count. run() waits on it while the device connection is open, and
     * closeResourceMonitor releases it.
     */
    private CountDownLatch latch;

    private ResourceMonitorGuiActivator guiActivator;

    private Socket socket;

    private ResourceManager<Long> resourceRegistry;

    /**
     * The registry exists from construction on, before any start, and this controller listens to
     * it for logging.
     */
    public ResourceMonitorController() {
        log("created logger", 2);
        // to make sure something is created
        this.resourceRegistry = new ResourceManager<Long>();
        this.resourceRegistry.setLogger(this.logger);
        this.resourceRegistry.addResourceListener(this);
    }

    /**
     * Closes this controller.
     */
    private synchronized void closeResourceMonitor() {
        log("closeResourceMonitor()", 0);
        final boolean wasRunning = this.running;
        this.running = false;

        try {
            // Releasing the latch lets run() leave its wait and disconnect in its finally block.
            this.latch.countDown();
            this.resourceRegistry.removeResourceListener(this);
            if (wasRunning) {
                this.guiActivator.removeShutDownListener(this);
                this.guiActivator.stop();
            }
            if (this.connection != null) {
                try {
                    this.connection.disconnect();
                } catch (final IOException e) {
                    // If it's already broken then doesn't matter
                }
            }
            // Closing the server socket ends an accept() that is still waiting.
            if (this.serverSocket != null) {
                try {
                    this.serverSocket.close();
                } catch (final IOException e) {
                    // Going down don't care...
                }
            }
            if (this.socket != null) {
                try {
                this.socket.close();
                } catch (final IOException e) {
                    // Going down don't care...
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts this controller.
     * <p>
     * Opens the server socket, starts the connection thread and sends the
     * monitor command to the device. If the command succeeds the GUI activator is
     * started; otherwise an error dialog is shown and the controller is closed.
     */
    public synchronized void startResourceMonitor() {
        log("isRunning: " + this.running, 2);
        if (!this.running) {
            log("startResourceMonitor()", 2);

            // A new latch is made on every start, before the connection thread exists, so that
            // thread waits on the latch of this start.
            this.latch = new CountDownLatch(1);
            this.resourceRegistry.removeResourceListener(this);
            this.resourceRegistry.addResourceListener(this);

            // The server socket must be bound before the connection thread starts, because run()
            // accepts on it.
            final String serverAddress = openServerAddress();
            final Thread loggingThread = new Thread(this,
                    "ReasourceMonitorControllerImpl Thread");
            loggingThread.start();
            // The yield is only a hint. A device that connects before accept() is reached waits in
            // the queue of the already bound server socket.
            Thread.yield(); // Give the logging thread a chance to
                // get started
            this.running = sendMonitorCommand(serverAddress);

            // The GUI activator is created only when the monitor command went through. On failure
            // the warning dialog is shown instead.
            if (this.running) {
                this.guiActivator = new ResourceMonitorGuiActivator();
                this.guiActivator.setLogger(this.logger);
                this.guiActivator.addShutDownListener(this);
                this.guiActivator.setResourceManager(this.resourceRegistry);
                this.guiActivator.start();
            } else {
                try {
                    Display display = Display.getDefault();
                    // Show the error dialog on the UI thread
                    display.syncExec(new MonitorErrorDialog(this, display));
                } catch (final Exception e) {
                    logger.log(e, 0);
                } finally {
                    // Closing also closes the server socket, which makes a pending accept() in the
                    // connection thread return.
                    closeResourceMonitor();
                }
            }
        }
    }

    private String openServerAddress() {
        String serverAddress = "";
        if (!this.running) {
            try {
                // Port 0 lets the system pick any free port. The real port is read back and sent
                // to the device.
                this.serverSocket = new ServerSocket(0); // Find an
                // available
                // port
                this.port = this.serverSocket.getLocalPort();
            } catch (final IOException e) {
                // The checked IOException leaves this method unwrapped, even though the method
                // declares no throws clause.
                throw ResourceMonitorController.<RuntimeException>sneakyThrow(new IOException(
                "Failed to start resource monitor", e));
            }

            // The address is the setting followed by a colon and the port. For example, port 50123
            // appends ":50123".
            serverAddress = Util.getSetting("setting.interface.address")
            + ":" + this.port;
            log("Setting server address to " + serverAddress,
                3);
        }
        return serverAddress;
    }

    /**
     * Using the provided server address sends a command over the shell to the device
     * instructing the device that it should log all its resources and send it to
     * this computer.
     * @param serverAddress The address of this computer; where the logger should send its data to.
     * @return true if the command was sent, false if it failed.
     */
    private static boolean sendMonitorCommand(final String serverAddress) {
        CommandIntelligence.getInstance().handleMonitor(serverAddress);

        try {
            List<String> parameters = new ArrayList<String>();
            parameters.add(serverAddress);
            CommandInterpreter commandInterpreter = SDKPlugin.getInstance().getCommandInterpreter();
            // Only these two exceptions count as failure. Any unchecked exception reaches
            // startResourceMonitor.
            commandInterpreter.runCommand("monitor", parameters, null);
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
     * The main method of this controller. Accepts the device connection, hands it
     * to the resource manager and keeps it open until the controller is closed.
     */
    @Override
    public void run() {
        log("Resource Monitor started", 3);

        try {
            this.connection = acceptConnection();
            if (this.connection == null) {
                closeResourceMonitor();
                return;
            }
            // The registry is registered before connect() so that events raised while connecting
            // also reach it.
            this.connection.addDeviceConnectionListener(this.resourceRegistry);
            this.connection.connect(this.input, this.output);
            try {
                this.resourceRegistry.addDeviceConnection(this.connection);

                // This keeps the connection open until closeResourceMonitor counts the latch down.
                this.latch.await();
            } catch (final InterruptedException e) {
                /*
                 * Do nothing if this thread is interrupted, as the monitor is
                 * interrupted to be stopped anyway
                 */
            } finally {
                // This runs on interrupt too, so the registry is always detached and the
                // connection disconnected.
                this.connection
                .removeDeviceConnectionListener(this.resourceRegistry);
                this.connection.disconnect();
            }
        } catch (final IOException e) {
            log("Exception in main loop", 3);
        }
        log("Resource Monitor closed", 3);
    }

    /**
     * Reports a connection error on a separate thread.
     * 
     * @param connectionEvent
     *            The event to report
     * @param exception
     *            The error that caused the event
     */
    public static void reportError(final ConnectionEvent connectionEvent,
            final Throwable exception) {
        // The report runs on a new thread, so the calling thread does not wait for it.
        new ExceptionReporter(exception, connectionEvent).start();
    }

    /**
     * Waits for the device to connect and negotiates the protocol version.
     */
    private DeviceConnectionV1 acceptConnection() {
        log("Getting Phone Connection ", 3);

        try {
            this.socket = this.serverSocket.accept();
        } catch (final IOException e) {
            // The server socket is closed below
            return null;
        } finally {
            try {
                // Only one device connection is accepted. The server socket is closed right after
                // the first accept, whether it succeeded or failed.
                this.serverSocket.close();
            } catch (final IOException e) {
                // We are going down anyway so don't
                // care
            }
        }
        log("Accept Socket done.", 3);
        try {
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();

            final DataInputStream dis = new DataInputStream(this.input);

            log("Reading protocol version", 3);
            // The device first sends a big-endian four-byte version. It selects the class, e.g. 1
            // gives DeviceConnectionV1.
            final int protocolVersion = dis.readInt();
            log("Protocol version is " + protocolVersion,
                3);

            // A version with no matching class, or no public constructor with zero or one
            // parameter, yields null.
            return createConnection("com.sonyericsson.sdkme.resourcemonitor.protocol.DeviceConnectionV"
                    + protocolVersion);
        } catch (final IOException e) {
            log("IOException caught while negotiating protocol version",
                3);
            reportError(ConnectionEvent.CONNECTION_LOST, e);
            closeResourceMonitor();
            return null;
        }
    }

    /**
     * Creates a new instance of the specified connection class. It extracts the
     * constructors from the class. If no suitable constructor is found, return null.
     * Then tries to create a new instance of the connection class using the
     * constructor. If the constructor has an argument, the Logger is used as it.
     * Else the connection instance is created without arguments.
     * 
     * @param className
     *            The name of the class to instantiate
     * @return The created instance, or null if something went wrong
     */
    private DeviceConnectionV1 createConnection(final String className) {
        Class connectionClass;
        Constructor loggerConstructor = null;
        Constructor nullConstructor = null;

        try {
            connectionClass = Class.forName(className);
            final Constructor[] allConstructors = connectionClass.getConstructors();

            // If several constructors share an arity, the last one found wins. A one-parameter
            // constructor is preferred and receives the logger.
            for (int i = 0; i < allConstructors.length; i++) {
                final Class[] paramClasses = allConstructors[i]
                                                             .getParameterTypes();

                if (paramClasses.length == 1) {
                    loggerConstructor = allConstructors[i];
                } else if (paramClasses.length == 0) {
                    nullConstructor = allConstructors[i];
                }

            }

            if (loggerConstructor != null) {
                // The created class must be DeviceConnectionV1 or a subclass. Otherwise the cast
                // throws ClassCastException, which is not caught here.
                return (DeviceConnectionV1) loggerConstructor
                .newInstance(new Object[] { this.logger });
            } else if (nullConstructor != null) {
                return (DeviceConnectionV1) nullConstructor.newInstance();
            } else {
                return null;
            }

        } catch (final ClassNotFoundException e) {
            log("ClassNotFoundException with " + e.getMessage(),
                3);
            return null;
        } catch (final IllegalArgumentException e) {
            log("IllegalArgumentException with " + e.getMessage(),
                3);
            return null;
        } catch (final InstantiationException e) {
            log("InstantiationException with " + e.getMessage(),
                3);
            return null;
        } catch (final IllegalAccessException e) {
            log("IllegalAccessException with " + e.getMessage(),
                3);
            return null;
        } catch (final InvocationTargetException e) {
            log("InvocationTargetException with " + e.getMessage(),
                3);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resourceAdded(final Resource resource) {
        log("resourceAdded(): " + resource, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resourceRemoved(final Resource resource) {
        log("resourceremoved(): " + resource, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resourceNewSample(final Resource resource, final Long sample) {
        log("resourceNewSample(): " + resource.getName() + ", sample: "
                + sample, 0);
    }

    /**
     * Stops this controller; called when the window closes.
     */
    public void shutDown() {
        closeResourceMonitor();
    }

    /**
     * Logs the message with the controller's prefix, if a logger is available.
     */
    private void log(String message, int level) {
        // Without a logger, messages are dropped silently.
        if (this.logger != null) {
            this.logger.log("ResourceMonitorControllerImpl: " + message, level);
        }
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is. The
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}
