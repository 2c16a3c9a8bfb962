package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.ProxyInfo;
import com.sonyericsson.sdkme.common.XmlNode;

/** The 005 ProxyConnection sends an XmlNode command; CommonUtils reads the reply. */
class ProxyConnectionTest
{
    @Test
    void aboutReplyGivesPhoneAndItsDeviceName() throws Exception
    {
        try (ToolPortServer handset = new ToolPortServer()) {
            handset.reply("about", "<about><phone name=\"K750\"/><config name=\"CLDC-1.1\"/>"
                    + "<profile name=\"MIDP-2.0\"/><javaplatform name=\"JP-7\"/><jdm version=\"2\"/></about>");
            File devices = new File(handset.sdkhome, "devices");
            devices.mkdirs();
            try (FileWriter w = new FileWriter(new File(devices, "device_match.properties"))) {
                w.write("name.Phone_A=k800.*\nplatform.Platform_7=jp-7\n");
            }

            XmlNode reply = new ProxyConnection(new ToolAssistant()).sendCommand(new XmlNode("about"), 5000, true);
            assertEquals("<about/>", handset.requests.get(0));
            ProxyInfo phone = CommonUtils.parseAboutInfo(reply);
            assertEquals("K750", phone.getName());
            assertEquals("JP-7", phone.getHost());
            assertTrue(phone.isAdvanced());
            // no name pattern matches K750: the platform pattern names the device
            assertEquals("Platform_7", CommonUtils.getDisplayName(phone));
        }
    }

    @Test
    void installSentAsyncReportsProgressAndResultOrMinusOneWithoutProxy() throws Exception
    {
        XmlNode install = new XmlNode("install");
        install.setAttribute("name", "Game");
        XmlNode jar = new XmlNode("jar");
        byte[] data = new byte[1000];
        jar.setAttribute("size", Integer.toString(data.length));
        jar.appendContent(data);
        install.addChild(jar);
        ProgressTracker tracker = new ProgressTracker();
        try (ToolPortServer handset = new ToolPortServer()) {
            handset.reply("install", "<midlet name=\"Game\" id=\"9\"/>");
            new ProxyConnection(new ToolAssistant()).sendCommandAsync(install, tracker);
            for (int i = 0; i < 100 && tracker.getProgress() != 100; i++) {
                Thread.sleep(50);
            }
            assertEquals(100.0, tracker.getProgress());
            assertEquals("9", tracker.getResult().getAttribute("id"));
            assertEquals(new String(install.serialize(false), "ISO-8859-1"), handset.requests.get(0));

            // nothing listens on the tool port any more: no socket, progress -1
            handset.stop();
            new ProxyConnection(new ToolAssistant()).sendCommandAsync(install, tracker);
            assertEquals(-1.0, tracker.getProgress());
        }
    }
}
