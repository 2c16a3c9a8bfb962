/*
 * Starts OTAServer on a temporary directory that holds a single jad file. It waits until the
 * server reports a port, then fetches files over HTTP on 127.0.0.1.
 */
package com.sun.kvem.ktools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.KvemHome;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class OTAServerTest {

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + OTAServer.getServerPort() + path).openConnection();
    }

    /** The suite in -dir is served over HTTP on loopback; a file it lacks gives 404; the -host name is kept. */
    @Test
    void servesTheSuiteOverHttp() throws Exception {
        KvemHome.get();
        Path dir = Files.createTempDirectory("ota");
        byte[] jad = "MIDlet-Name: Game\nMIDlet-Jar-URL: Game.jar\n".getBytes();
        Files.write(dir.resolve("Game.jad"), jad);
        OTAServer.start(new String[] {"-dir", dir.toString(), "-host", "ota.example"});
        // Waits for the port in up to 100 polls of 50 ms, about five seconds. If no port is
        // reported by then, the requests below fail.
        for (int i = 0; i < 100 && OTAServer.getServerPort() == -1; i++) {
            Thread.sleep(50);
        }

        HttpURLConnection c = get("/Game.jad");
        assertEquals(200, c.getResponseCode());
        assertEquals("text/vnd.sun.j2me.app-descriptor", c.getContentType());
        assertArrayEquals(jad, c.getInputStream().readAllBytes());
        // The jad names Game.jar, but only files that are really in the directory are served.
        assertEquals(404, get("/Other.jar").getResponseCode());
        assertEquals("ota.example", OTAServer.getHostName());
    }
}
