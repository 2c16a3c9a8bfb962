package com.sonyericsson.sdkme.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test fixture: answers the handset agent's XML requests on the tool port, one request per
 * connection (tools.md section 4), and writes a temporary sdkhome whose lib/sdkme.properties
 * points the tools at it. The replies are set per request tag by the test.
 */
public class ToolPortServer implements AutoCloseable
{
    private static final Pattern ROOT = Pattern.compile("^\\s*<(\\w+)");

    private final ServerSocket server;
    private final Map<String, String> replies = new ConcurrentHashMap<String, String>();
    /** The requests received, as ISO-8859-1 text, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final File sdkhome;
    private final String previousSdkhome;
    private final Thread serving;

    public ToolPortServer() throws IOException
    {
        server = new ServerSocket(0);
        sdkhome = Files.createTempDirectory("sdkhome").toFile();
        new File(sdkhome, "lib").mkdirs();
        new File(sdkhome, "logs").mkdirs();
        try (FileWriter w = new FileWriter(new File(sdkhome, "lib/sdkme.properties"))) {
            w.write("tool.default.tcpip.port=" + server.getLocalPort() + "\nproxy.tries=0\ntimeout.tool=5000\n");
        }
        previousSdkhome = System.setProperty("sdkhome", sdkhome.getPath());
        com.sonyericsson.sdkme.common.Util.clearConfig();
        serving = new Thread(this::serve, "ToolPortServer");
        serving.setDaemon(true);
        serving.start();
    }

    /** Sets the reply to requests whose root element is tag. */
    public void reply(String tag, String xml)
    {
        replies.put(tag, xml);
    }

    private void serve()
    {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                String request = readRequest(s.getInputStream());
                requests.add(request);
                Matcher m = ROOT.matcher(request);
                String reply = m.find() ? replies.get(m.group(1)) : null;
                s.getOutputStream().write((reply != null ? reply : "<status code=\"1\"/>")
                        .getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Reads one element: a self-closing root, or up to its closing tag. */
    private static String readRequest(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if (b != '>') {
                continue;
            }
            String text = buf.toString("ISO-8859-1");
            Matcher m = ROOT.matcher(text);
            if (m.find() && (text.indexOf('>') == text.length() - 1 && text.endsWith("/>")
                    || text.endsWith("</" + m.group(1) + ">"))) {
                break;
            }
        }
        return buf.toString("ISO-8859-1");
    }

    /**
     * Stops answering; the sdkhome stays, so its tool port is now closed. The port takes
     * connections until the thread blocked in accept has left it.
     */
    public void stop() throws IOException
    {
        server.close();
        try {
            serving.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException
    {
        stop();
        if (previousSdkhome == null) {
            System.clearProperty("sdkhome");
        } else {
            System.setProperty("sdkhome", previousSdkhome);
        }
        com.sonyericsson.sdkme.common.Util.clearConfig();
    }
}
