/*
 * Runs an HTTP listener and an HTTPS listener on their own threads, each handing accepted sockets
 * to Handler workers taken from a shared idle pool. start first parses the command-line options
 * into static fields, then creates each listener through its lazy singleton getter. The listeners
 * read those fields and write back the port they actually bound and the resolved host name, which
 * the static getters expose. Handlers rejoin the pool through addIdleHandler, and every read or
 * change of the pool locks the idleHandlers vector.
 */
package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/*
 * The OTAServer.  httpServerInstance is a simple server and spawns threads
 * to handle subsequent connections.
 */
public class OTAServer {
    private static final Debug debug = Debug.create(OTAServer.class);

    // Idle Handlers are Handlers waiting to be used, Handlers hibernate here.
    private static Vector idleHandlers = new Vector();

    private static File rootDir;   // root directory, set with the -dir cmdline flag

    private static final String DEFAULT_HOST = "localhost";
    /**
     * A value of -1 means no port was given, so a listener binds a free port and stores it here;
     * later passes and getServerPort then see the real number.
     */
    private static int httpPort = -1;        // http listening port
    private static int httpsPort = -1;        // https listening port
    /**
     * Stays "localhost" unless -host is given, and each listener replaces that default with the
     * local machine's canonical host name after it binds.
     */
    private static String hostName = DEFAULT_HOST;

    private static HttpServer httpServerInstance; // The HttpServer
    private static HttpsServer httpsServerInstance;   // The HttpsServer
    /**
     * Both accept loops keep rebinding while this stays true.
     */
    private static boolean keepRunning = true;

    private OTAServer() {
    }

    /**
     * Returns -1 until -port is parsed or the HTTP listener has bound a free port.
     */
    public static int getServerPort() {
        return httpPort;
    }

    public static int getHttpsServerPort() {
        return httpsPort;
    }

    public static String getHostName() {
        return hostName;
    }

    /**
     * Return the root directory specified by the <code>-dir</code>
     * flag.
     *
     * @return the root directory, or <code>null</code> if none was given.
     */
    public static File getRootDir() {
        return rootDir;
    }

    /**
     * Start the OTA server.
     */
    public static void start(String args[]) throws Exception {
        debug.println(1, "Args = {0}", args);
        // Options must be parsed before the threads start, because the listeners read the port and
        // host fields when they bind.
        parseArgs(args);

        // The null check skips starting a second listener thread once the singleton exists, for
        // example on a repeated start call.
        if (httpServerInstance == null) {
            new Thread(HttpServer.getHttpServer(), "Http Server").start();
        }

        if (httpsServerInstance == null) {
            // The HTTPS thread is started even if its key material failed to load; its run then
            // logs a warning and returns.
            new Thread(HttpsServer.getHttpsServer(), "Https Server").start();
        }
    }

    /**
     * Parse the command line arguments.
     */
    protected static void parseArgs(String[] args) {
        // Each numeric option consumes the next argument by advancing i, so a missing value throws
        // ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                i++;
                httpPort = Integer.parseInt(args[i]);
                debug.println(1, "Port = {0}", Integer.valueOf(httpPort));
            }
            if (args[i].equals("-https_port")) {
                i++;
                httpsPort = Integer.parseInt(args[i]);
                debug.println(1, "HTTPS Port = {0}", Integer.valueOf(httpsPort));
            }
            if (args[i].equals("-dir")) {
                // -dir and -host read the following argument without advancing i, so that value is
                // also tested against the flags on the next pass.
                rootDir = new File(args[i + 1]);
                debug.println(1, "Dir = {0}", rootDir);
            }
            if (args[i].equals("-host")) {
                hostName = args[i + 1];
                debug.println(1, "Host = {0}", hostName);
            }
        }
    }

    /**
     * Add an Idle Handler, to be reused for a later connection.
     *
     * @param handler The Handler
     */
    public static void addIdleHandler(Handler handler) {
        // Locks the same vector the accept loops lock before they take a handler out.
        synchronized (idleHandlers) {
            idleHandlers.addElement(handler);
        }
    }

//
// Nested Classes
//

    /**
     * The Thread class for the HttpServer.
     */
    static class HttpServer implements Runnable {
        private HttpServer() {
        }

        public static HttpServer getHttpServer() {
            // Creates the single instance on the first call and stores it in the outer field,
            // which start checks.
            if (httpServerInstance == null) {
                httpServerInstance = new HttpServer();
            }
            return httpServerInstance;
        }

        /**
         * Start listening to the port, restart if we fail
         */
        public void run() {
            System.out.println(ToolkitResources.getString("OTA_SERVER_START"));

            // Each pass opens a fresh server socket; when an exception ends the inner accept loop,
            // finally closes the socket and the outer loop binds again.
            while (keepRunning) {
                ServerSocket server = null;
                try {
                    Socket connection = null;

                    // use a free port unless a port was given
                    if (httpPort == -1) {
                        // Port 0 lets the operating system choose any free port, and storing it
                        // makes later passes rebind that same port.
                        server = new ServerSocket(0);
                        httpPort = server.getLocalPort();
                    } else {
                        server = new ServerSocket(httpPort);
                    }
                    if (hostName.equals(DEFAULT_HOST)) {
                        hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    }
                    while (true) {
                        connection = server.accept();
                        // Holding the pool lock makes reading and removing the first idle handler
                        // one step, so two listeners cannot take the same handler at once.
                        synchronized (idleHandlers) {
                            if (idleHandlers.isEmpty()) {
                                // Create a new handler
                                Handler newHandler = new Handler();
                                newHandler.setSocket(connection);
                                // A new handler gets its own thread, while a recycled handler is
                                // only given the socket and no thread is started for it.
                                new Thread(newHandler, "OTA Handler").start();
                            } else {
                                // Recycle
                                Handler handler = (Handler) idleHandlers.elementAt(0);
                                idleHandlers.removeElementAt(0);
                                handler.setSocket(connection);
                            }
                        }
                    }
                } catch (BindException be) {
                    debug.exception(1, be);
                    // A port in use is handled by trying the next one: with -port 8080 busy, the
                    // next pass tries 8081, and so on.
                    httpPort++;
                } catch (Exception e) {
                    // Any other failure is logged, and the next pass retries with the same port.
                    debug.exception(1, e);
                } finally {
                    if (server != null) {
                        try {
                            server.close();
                        } catch (Exception e) {
                            debug.exception(1, e);
                        }
                    }
                }
            }
        }
    }

    static class HttpsServer implements Runnable {

        private char[] keystorepass = "password".toCharArray();
        private char[] keypassword = "password".toCharArray();
        private SSLServerSocket serverSocket = null;
        private SSLServerSocketFactory ssf = null;

        private HttpsServer() {
            try {
                // Loads a JKS keystore from the toolkit's application database directory and
                // builds a TLS server socket factory from its keys.
                KeyStore ks = KeyStore.getInstance("JKS", "SUN");
                FileInputStream fis = new FileInputStream(new File(ToolkitDirs.APPDB, "keystore.sks"));
                try {
                    ks.load(fis, keystorepass);
                } finally {
                    fis.close();
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keypassword);

                SSLContext sc = SSLContext.getInstance("TLS");
                // Null trust managers and a null random source make the context use the defaults
                // of the installed providers.
                sc.init(kmf.getKeyManagers(), null, null);
                ssf = sc.getServerSocketFactory();
            } catch (Exception e) {
                // Any failure leaves ssf null, which run treats as the signal not to listen.
                debug.exception(1, e);
            }
        }

        public static HttpsServer getHttpsServer() {
            if (httpsServerInstance == null) {
                httpsServerInstance = new HttpsServer();
            }
            return httpsServerInstance;
        }

        /**
         * Start listening to the port, restart if we fail
         */
        public void run() {
            while (keepRunning) {
                try {
                    Socket connection = null;

                    // Without a factory no socket can be opened, so the loop exits instead of
                    // retrying.
                    if (ssf == null) {
                        Debug.warning("HTTPS server not started!");
                        break;
                    }

                    // use a free port unless a port was given
                    if (httpsPort == -1) {
                        serverSocket = (SSLServerSocket) ssf.createServerSocket(0);
                        httpsPort = serverSocket.getLocalPort();
                    } else {
                        serverSocket = (SSLServerSocket) ssf.createServerSocket(httpsPort);
                    }
                    if (hostName.equals(DEFAULT_HOST)) {
                        hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    }
                    // Unlike the HTTP thread, this start message is printed after every successful
                    // bind, once the port and host are known.
                    System.out.println(ToolkitResources.getString("HTTPS_SERVER_START"));

                    while (true) {
                        connection = serverSocket.accept();
                        // Uses the same pool and lock as the HTTP listener, so handlers freed by
                        // either protocol serve both.
                        synchronized (idleHandlers) {
                            if (idleHandlers.isEmpty()) {
                                // Create a new handler
                                Handler newHandler = new Handler();
                                newHandler.setSocket(connection);
                                new Thread(newHandler, "OTA Handler").start();
                            } else {
                                // Recycle
                                Handler handler = (Handler) idleHandlers.elementAt(0);
                                idleHandlers.removeElementAt(0);
                                handler.setSocket(connection);
                            }
                        }
                    }
                } catch (BindException be) {
                    debug.exception(1, be);
                    // A busy HTTPS port is retried one number higher, as for HTTP.
                    httpsPort++;
                } catch (Exception e) {
                    debug.exception(1, e);
                } finally {
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception e) {
                            debug.exception(1, e);
                        }
                        // Clearing the field keeps a closed socket from being closed again if the
                        // next pass fails before it assigns a new one.
                        serverSocket = null;
                    }
                }

            }
        }
    }
}
