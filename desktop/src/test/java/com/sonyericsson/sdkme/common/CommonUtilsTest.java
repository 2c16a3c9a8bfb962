/*
 * Feeds small jad texts to CommonUtils.readJad and readJadDebug. A jad with MIDlet-Jar-URL is
 * read. One without it fails with INVALID_JAD unless it is read in debug mode. A line lacking a
 * colon fails with an IOException.
 */
package com.sonyericsson.sdkme.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.tools.ToolPortServer;
import com.sonyericsson.sdkme.tools.exception.JadJarException;

/** Jad reading as CommonUtils does it before an install. */
class CommonUtilsTest
{
    private static InputStream text(String s)
    {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void jadNeedsJarUrlUnlessDebugAndEveryLineNeedsAColon() throws Exception
    {
        Logger logger;
        // The logger is taken while a ToolPortServer is open, and the server is closed again
        // before any jad is read.
        try (ToolPortServer sdkhome = new ToolPortServer()) {
            logger = Logger.getLogger();
        }
        assertEquals("http://h:80/a.jar",
                CommonUtils.readJad(text("MIDlet-Name: A\n\nMIDlet-Jar-URL: http://h:80/a.jar\n"), logger)
                        .getProperty("MIDlet-Jar-URL"));
        JadJarException e = assertThrows(JadJarException.class,
                () -> CommonUtils.readJad(text("MIDlet-Name: A\n"), logger));
        assertEquals(JadJarException.INVALID_JAD, e.getType());
        assertEquals("A", CommonUtils.readJadDebug(text("MIDlet-Name: A\n"), logger).getProperty("MIDlet-Name"));
        assertThrows(IOException.class, () -> CommonUtils.readJad(text("MIDlet-Name A\n"), logger));
    }
}
