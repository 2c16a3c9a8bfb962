/*
 * Tests the device tool's controller and window against two local servers on free ports, named in
 * a temporary sdkhome's lib/sdkme.properties. One server reads a single XML element per
 * connection, records it in requests and answers by the element's root tag. The other writes one
 * line of text and closes. Each test builds a DeviceExplorer and either checks the recorded
 * requests or drives the window on the event thread. The test thread sets storageTotal and the
 * server thread reads it. The sdkhome property and Util's config and settings are set up before
 * each test and restored after it.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sonyericsson.sdkme.common.AppEntry;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.proxy.ProxyOnHandset;
import com.sonyericsson.sdkme.proxy.SerialProxy;
import com.sonyericsson.sdkme.tools.exception.InstallException;

/**
 * The Swing device tool's controller: install, refresh and start through the Connection Proxy to
 * the handset stand-in; the start flags, the storage check and the window against a local server
 * on the tool port that reads each command and answers it in the handset's XML.
 */
class SwingDeviceToolTest
{
    /**
     * Captures the decimal byte count of a size attribute in an opening tag, so that readRequest
     * can skip that many raw bytes after the tag instead of scanning them for '<'.
     */
    private static final Pattern SIZE = Pattern.compile(" size=\"(\\d+)\"");

    /**
     * JUnit makes a fresh folder for each test, and it becomes the sdkhome.
     */
    @TempDir
    Path sdkhome;

    private ServerSocket server;
    private ServerSocket handsetOut;
    /**
     * Synchronized because the server thread appends to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private String oldSdkhome;
    /**
     * Volatile because installLargerThanTheStorageIsNotSent writes it on the test thread and reply
     * reads it on the server thread. The default is large enough for the test jar to fit.
     */
    private volatile long storageTotal = 1000000;

    @BeforeEach
    void startHandset() throws IOException
    {
        // Port 0 lets the system choose a free port, which is then written into
        // sdkhome.properties.
        server = new ServerSocket(0);
        handsetOut = new ServerSocket(0);
        Files.createDirectories(sdkhome.resolve("lib"));
        Files.createDirectories(sdkhome.resolve("logs"));
        // tool.default.tcpip.port points the tool at the request server, and tool.open.tcpip.port
        // points it at the output server.
        Files.writeString(sdkhome.resolve("lib/sdkme.properties"), "tool.default.tcpip.port="
                + server.getLocalPort() + "\ntool.open.tcpip.port=" + handsetOut.getLocalPort()
                + "\nproxy.tries=1\ntimeout.tool=5000\n");
        // startSendsTheSuiteTheEntryAndTheTraceSwitch expects this value to come back as
        // trace="true" in the start request.
        Files.writeString(sdkhome.resolve("lib/settings.properties"), "setting.kvm.trace=true\n");
        // setProperty returns the previous value, or null if none was set; stopHandset uses it to
        // restore or clear the property.
        oldSdkhome = System.setProperty("sdkhome", sdkhome.toString());
        // Cleared after the property changes so that the tool reads this test's files; stopHandset
        // clears them again.
        Util.clearConfig();
        Util.clearSettings();
        // Serves one request per connection. Closing the socket after the reply marks where the
        // reply ends. Once stopHandset closes the server, accept throws and the loop ends.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        String request = readRequest(s.getInputStream());
                        requests.add(request);
                        OutputStream out = s.getOutputStream();
                        out.write(reply(request).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread, so that a blocked accept does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        // The handset's output stream: a line of text, then the end of the stream.
        Thread o = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = handsetOut.accept()) {
                        // Closing the socket right after this line ends the stream the console
                        // reads.
                        s.getOutputStream().write("Game: hello\n".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException closed) {
            }
        });
        o.setDaemon(true);
        o.start();
    }

    @AfterEach
    void stopHandset() throws IOException
    {
        // Closing both server sockets makes their blocked accept calls throw, which stops both
        // threads.
        server.close();
        handsetOut.close();
        if (oldSdkhome == null) {
            System.clearProperty("sdkhome");
        } else {
            System.setProperty("sdkhome", oldSdkhome);
        }
        Util.clearConfig();
        Util.clearSettings();
    }

    /** One element; the raw bytes of an element with a size attribute are skipped. */
    private String readRequest(InputStream in) throws IOException
    {
        // Reads one tag at a time and tracks the element depth until it returns to zero. A
        // self-closing root such as <start midlet="4" entry="1" trace="true"/> leaves depth at 0,
        // so the loop stops after that one tag. An opening tag with size="12" sets depth to 1 and
        // skips 12 payload bytes; its closing tag brings depth back to 0.
        StringBuilder xml = new StringBuilder();
        int depth = 0;
        do {
            int c;
            // Bytes before a '<' are discarded. If the stream ends before any tag, an IOException
            // is thrown.
            while ((c = in.read()) != '<') {
                if (c == -1) {
                    throw new IOException("end of request");
                }
            }
            StringBuilder tag = new StringBuilder("<");
            while ((c = in.read()) != '>') {
                // Each byte is cast straight to a char, so bytes above 127 become the Latin-1
                // characters with the same codes.
                tag.append((char) c);
            }
            String t = tag.append('>').toString();
            xml.append(t);
            if (t.startsWith("</")) {
                depth--;
            } else if (!t.endsWith("/>")) {
                depth++;
                Matcher m = SIZE.matcher(t);
                if (m.find()) {
                    // Skips the payload without recording it, so a request holds only tags. For
                    // example, size="512" consumes 512 bytes.
                    in.readNBytes(Integer.parseInt(m.group(1)));
                }
            }
        } while (depth > 0);
        return xml.toString();
    }

    /**
     * Matches on the request's leading tag. The midlets reply lists two suites: id 3 with entries
     * 1 and 2, and id 4 with only entry 1. The storage reply reports 900000 bytes free and
     * storageTotal bytes in total. Any other request gets status code 0.
     */
    private String reply(String request)
    {
        if (request.startsWith("<about")) {
            return "<about><phone name=\"K800i\"/><config name=\"CLDC-1.1\"/><profile name=\"MIDP-2.0\"/>"
                    + "<javaplatform name=\"JP-7\"/><jdm version=\"2\"/></about>";
        }
        if (request.startsWith("<midlets")) {
            return "<midlets><midlet name=\"Game\" id=\"3\"><entry id=\"1\" name=\"Start\"/>"
                    + "<entry id=\"2\" name=\"Demo\"/><version name=\"1.0\"/><vendor name=\"Acme\"/></midlet>"
                    + "<midlet name=\"Chat\" id=\"4\"><entry id=\"1\" name=\"Chat\"/></midlet></midlets>";
        }
        if (request.startsWith("<storage")) {
            return "<storage><free bytes=\"900000\"/><total bytes=\"" + storageTotal + "\"/></storage>";
        }
        return "<status code=\"0\"/>";
    }

    /**
     * Writes a jar into the sdkhome that holds only a manifest declaring one suite and its entry
     * class; no class files are added.
     */
    private File jar() throws IOException
    {
        File jar = sdkhome.resolve("Game.jar").toFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", "Game");
        manifest.getMainAttributes().putValue("MIDlet-1", "Game, /icon.png, game.Main");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @Test
    void installLargerThanTheStorageIsNotSent() throws Exception
    {
        File jar = jar();
        // A storage total equal to the jar's own length is enough for install to refuse. The only
        // request sent is the storage query, so no install command reaches the port.
        storageTotal = jar.length();
        DeviceExplorer explorer = new DeviceExplorer(new ToolAssistant());

        assertThrows(InstallException.class, () -> explorer.install(List.of(jar.getPath())));
        assertEquals(List.of("<storage/>"), requests);
    }

    @Test
    void installRefreshAndStartGoThroughTheConnectionProxyToTheHandset() throws Exception
    {
        File jar = jar();
        // The phone name checked below is the one given to the proxy, not the one in the local
        // server's about reply, and only one suite is listed. This shows that these calls reach
        // the proxy's handset and not the local server.
        try (ProxyOnHandset proxy = new ProxyOnHandset("K750i", "JP-7")) {
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.connect());
            List<String> output = Collections.synchronizedList(new ArrayList<String>());
            proxy.handset.getCommands().addOutputListener(output::add);
            DeviceExplorer explorer = new DeviceExplorer(new ToolAssistant());

            assertEquals("midlet", explorer.install(List.of(jar.getPath())).getName());
            explorer.refresh();
            assertEquals("K750i", explorer.phone.getName());
            assertEquals(1, explorer.categories.size());
            Application game = (Application) explorer.categories.get(0);
            assertEquals("Game", game.getName());
            AppEntry entry = game.getFirstEntry();
            assertSame(game, entry.getApplication());
            // The start reply carries instance "1", and the handset's last output line names the
            // suite, the entry's class and that instance.
            assertEquals("1", explorer.start(entry).getAttribute("instance"));
            assertEquals("Started Game (game.Main) of Game, instance 1", output.get(output.size() - 1));
        }
    }

    @Test
    void startSendsTheSuiteTheEntryAndTheTraceSwitch() throws Exception
    {
        // The requests sent by refresh take the first two places in requests, so the start command
        // is at index 2. Category 1 is the suite with id 4, and its first entry has id 1.
        DeviceExplorer explorer = new DeviceExplorer(new ToolAssistant());
        explorer.refresh();
        Application chat = (Application) explorer.categories.get(1);

        assertEquals("0", explorer.start(chat.getFirstEntry()).getAttribute("code"));
        assertEquals("<start midlet=\"4\" entry=\"1\" trace=\"true\"/>", requests.get(2));
    }

    /** The list a suite's entry point is started from: closing its window chooses nothing. */
    @Test
    void closingTheEntryListWindowChoosesNothing() throws Exception
    {
        DeviceExplorer explorer = new DeviceExplorer(new ToolAssistant());
        explorer.refresh();
        List<Object> entries = new ArrayList<Object>();
        ((Application) explorer.categories.get(0)).entryIterator().forEachRemaining(entries::add);
        ListDialog.initialize(entries.toArray(), "Start", "Entry point");
        // Runs on the event thread through invokeLater because showDialog returns only once the
        // dialog closes, so the test thread must stay free to poll the dialog and close it. The
        // FutureTask holds the chosen entry.
        FutureTask<AppEntry> shown = new FutureTask<>(ListDialog::showDialog);
        SwingUtilities.invokeLater(shown);
        waitFor(() -> ListDialog.getDialog().isShowing());
        SwingUtilities.invokeAndWait(() -> {
            // An entry is selected first, so the null result shows that closing the window
            // discards the selection.
            ListDialog.getList(ListDialog.getDialog()).setSelectedIndex(1);
            ListDialog.getDialog().dispatchEvent(new WindowEvent(ListDialog.getDialog(), WindowEvent.WINDOW_CLOSING));
        });
        assertNull(shown.get(5, TimeUnit.SECONDS));
        // The dialog is reached through static ListDialog methods, so it is disposed here after
        // the test.
        ListDialog.getDialog().dispose();
    }

    /**
     * Runs the condition on the event thread, where Swing state is read, up to 100 times with 100
     * ms pauses (about 10 seconds) before failing. Any exception the condition throws comes back
     * from get wrapped in an ExecutionException.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            FutureTask<Boolean> check = new FutureTask<>(condition);
            SwingUtilities.invokeAndWait(check);
            if (check.get()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    void connectFromTheTreeFillsItAndEnablesWhatTheSelectionAllows() throws Exception
    {
        DeviceExplorer explorer = new DeviceExplorer(new ToolAssistant());
        // Window creation and all later state checks run on the event thread.
        SwingUtilities.invokeAndWait(explorer::createWindow);
        try {
            assertTrue(explorer.getConnectAction().isEnabled());
            assertFalse(explorer.getRefreshAction().isEnabled());

            // Invokes the action directly, with no event, as a menu or toolbar press would.
            SwingUtilities.invokeAndWait(() -> explorer.getConnectAction().actionPerformed(null));
            DeviceTreePanel tree = explorer.treePanel;
            // Two children match the two suites in the midlets reply.
            waitFor(() -> tree.rootNode.getUserObject() == explorer.phone && tree.rootNode.getChildCount() == 2);
            // Waits for the output server's line to reach the console before the final check.
            waitFor(() -> explorer.console.document.getLength() > 0);
            SwingUtilities.invokeAndWait(() -> {
                assertFalse(explorer.getConnectAction().isEnabled());
                assertTrue(explorer.getRefreshAction().isEnabled());
                assertFalse(explorer.getStartAction().isEnabled());
                // A suite with one entry point: selecting it selects the entry point, to start it.
                tree.tree.setSelectionRow(2);
                // Start stays disabled until an entry point is selected.
                assertTrue(explorer.getStartAction().isEnabled());
            });
            // The console holds exactly the one line the output server wrote.
            assertEquals("Game: hello\n", explorer.console.document.getText(0, explorer.console.document.getLength()));
        } finally {
            // Disposed on the event thread in finally, so the window goes even when an assertion
            // fails.
            SwingUtilities.invokeAndWait(() -> explorer.frame.dispose());
        }
    }
}
