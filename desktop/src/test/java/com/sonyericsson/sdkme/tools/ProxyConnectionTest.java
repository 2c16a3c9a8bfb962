/*
 * Sends commands through ProxyConnection in two ways. A synchronous about goes through a connected
 * ProxyOnHandset; CommonUtils turns its reply into a ProxyInfo and a display name taken from
 * device_match.properties. An asynchronous install goes to a ToolPortServer, and the test polls a
 * ProgressTracker while it runs.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.ProxyInfo;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.proxy.ProxyOnHandset;
import com.sonyericsson.sdkme.proxy.SerialProxy;

/**
 * The 005 ProxyConnection sends an XmlNode command to the handset stand-in through the Connection
 * Proxy and CommonUtils reads the reply; its asynchronous install against a tool port whose reply
 * the test sets.
 */
class ProxyConnectionTest
{
    @Test
    void aboutThroughTheProxyGivesThePhoneAndItsDeviceName() throws Exception
    {
        try (ProxyOnHandset proxy = new ProxyOnHandset("K750i", "JP-7")) {
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.connect());
            // no name pattern matches the phone: the platform pattern names the device
            Files.write(proxy.sdk.home.resolve("devices/device_match.properties"),
                    "name.Phone_A=k800.*\nplatform.Platform_7=jp-7\n".getBytes("ISO-8859-1"));

            XmlNode reply = new ProxyConnection(new ToolAssistant()).sendCommand(new XmlNode("about"), 5000, true);
            ProxyInfo phone = CommonUtils.parseAboutInfo(reply);
            assertEquals("K750i", phone.getName());
            assertEquals("JP-7", phone.getHost());
            assertTrue(phone.isAdvanced());
            // Worked example: K750i does not match k800.*, and JP-7 matches jp-7 regardless of
            // case, so the platform rule names the device Platform_7.
            assertEquals("Platform_7", CommonUtils.getDisplayName(phone));
        }
    }

    @Test
    void installSentAsyncReportsProgressAndTheReply() throws Exception
    {
        XmlNode install = new XmlNode("install");
        install.setAttribute("name", "Game");
        XmlNode jar = new XmlNode("jar");
        // 1000 zero bytes; the size attribute is set to match the content's length.
        byte[] data = new byte[1000];
        jar.setAttribute("size", Integer.toString(data.length));
        jar.appendContent(data);
        install.addChild(jar);
        ProgressTracker tracker = new ProgressTracker();
        try (ToolPortServer handset = new ToolPortServer()) {
            handset.reply("install", "<midlet name=\"Game\" id=\"9\"/>");
            new ProxyConnection(new ToolAssistant()).sendCommandAsync(install, tracker);
            // sendCommandAsync returns before the reply, so the test polls up to 100 × 50 ms, 5 s,
            // for progress to reach 100.
            for (int i = 0; i < 100 && tracker.getProgress() != 100; i++) {
                Thread.sleep(50);
            }
            assertEquals(100.0, tracker.getProgress());
            assertEquals("9", tracker.getResult().getAttribute("id"));
            // The server's recorded request equals serialize(false) decoded as ISO-8859-1, so the
            // binary content is sent byte for byte.
            assertEquals(new String(install.serialize(false), "ISO-8859-1"), handset.requests.get(0));
        }
    }
}
