package com.sonyericsson.sdkme.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.device.Storage;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.ToolPortServer;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

/** The 005 session API listing, installing and starting suites over the tool port. */
class ProxySessionTest
{
    private static File midletJar(File dir) throws Exception
    {
        File jar = new File(dir, "Game.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", "Game");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @Test
    void installsListsAndStartsSuitesAfterCheckingStorage() throws Exception
    {
        try (ToolPortServer handset = new ToolPortServer()) {
            handset.reply("storage", "<storage><free bytes=\"100000\"/><total bytes=\"200000\"/></storage>");
            handset.reply("install", "<midlet name=\"Game\" id=\"7\"><entry id=\"1\" name=\"Start\"/></midlet>");
            handset.reply("midlets", "<midlets><midlet name=\"Game\" id=\"7\"><entry id=\"1\" name=\"Start\"/>"
                    + "</midlet></midlets>");
            handset.reply("start", "<status code=\"0\"/>");
            File jar = midletJar(handset.sdkhome);

            ProxySession session = new ProxySession(new ToolAssistant());
            Storage storage = session.getStorage();
            assertEquals(100000, storage.getFree());
            assertEquals(200000, storage.getTotal());

            AppManager apps = session.getInstalls();
            List<String> install = new ArrayList<String>();
            install.add(jar.getPath());
            assertNull(apps.installWithCheck(install));
            assertEquals("Game", apps.install(install).getAttribute("name"));
            String sent = handset.requests.get(handset.requests.size() - 1);
            assertTrue(sent.startsWith("<install name=\"Game\"><jar size=\"" + jar.length() + "\">"), sent);

            List<Midlet> suites = DeviceCommUtils.parseMidlets(apps.listMidlets(null));
            assertEquals(1, suites.size());
            assertEquals("7", suites.get(0).getId());

            List<String> entry = new ArrayList<String>();
            entry.add(suites.get(0).getFirstEntryPoint().getId());
            assertEquals("0", apps.getHandle("7").start(entry).getAttribute("code"));
            assertEquals("<start midlet=\"7\" entry=\"1\"/>", handset.requests.get(handset.requests.size() - 1));
        }
    }

    @Test
    void storageCheckRejectsWhatDoesNotFitWarnsWhenNearlyFullAndRejectsAnErrorReply() throws Exception
    {
        try (ToolPortServer handset = new ToolPortServer()) {
            File jar = midletJar(handset.sdkhome);
            List<String> install = new ArrayList<String>();
            install.add(jar.getPath());
            AppManager apps = new ProxySession(new ToolAssistant()).getInstalls();

            handset.reply("storage", "<storage><free bytes=\"" + jar.length() + "\"/><total bytes=\"99999\"/></storage>");
            assertThrows(InstallException.class, () -> apps.installWithCheck(install));
            handset.reply("storage", "<storage><free bytes=\"" + (jar.length() + 1) + "\"/><total bytes=\"99999\"/></storage>");
            assertNotNull(apps.installWithCheck(install));

            handset.reply("storage", "<status code=\"7\"/>");
            assertThrows(CommunicationException.class, () -> apps.getSession().getStorage());
        }
    }
}
