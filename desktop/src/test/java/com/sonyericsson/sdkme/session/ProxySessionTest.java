/*
 * Drives ProxySession and the AppManager it returns at two levels. The first test connects a
 * ProxyOnHandset, writes a minimal suite jar into its sdkhome, and walks that one suite through a
 * storage query, a checked install, a listing, a start and a removal. The second test points the
 * same session classes at a ToolPortServer, whose canned replies set the storage figures, so
 * installWithCheck's fit rule and getStorage's error path can be driven directly. Each test closes
 * its proxy or server through try-with-resources.
 */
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
import com.sonyericsson.sdkme.proxy.ProxyOnHandset;
import com.sonyericsson.sdkme.proxy.SerialProxy;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.ToolPortServer;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

/**
 * The 005 session API installing, listing, starting and removing suites on the handset stand-in
 * through the Connection Proxy; the storage check's rules against a tool port whose replies the
 * test sets.
 */
class ProxySessionTest
{
    /**
     * Builds an empty jar whose manifest holds only the MIDlet attributes and one entry point,
     * game.Main. Its length is the figure both tests compare storage against, so any change here
     * shifts the fit checks too.
     */
    private static File midletJar(File dir) throws Exception
    {
        File jar = new File(dir, "Game.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", "Game");
        manifest.getMainAttributes().putValue("MIDlet-Vendor", "Test");
        manifest.getMainAttributes().putValue("MIDlet-Version", "1.0");
        manifest.getMainAttributes().putValue("MIDlet-1", "Game, /icon.png, game.Main");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @Test
    void installsListsStartsAndRemovesSuitesOnTheHandsetThroughTheProxy() throws Exception
    {
        // connect must report CONNECTED before the session is built, since ProxySession reaches
        // the handset through the proxy this object started.
        try (ProxyOnHandset proxy = new ProxyOnHandset("K750i", "JP-7")) {
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.connect());
            File jar = midletJar(proxy.sdk.home.toFile());

            ProxySession session = new ProxySession(new ToolAssistant());
            Storage before = session.getStorage();
            // The jar must fit before installing, and total storage may not be below free storage.
            assertTrue(before.getFree() > jar.length() && before.getTotal() >= before.getFree());

            AppManager apps = session.getInstalls();
            List<String> install = new ArrayList<String>();
            install.add(jar.getPath());
            // A null result means the storage check raised nothing; the second test shows a
            // non-null result when free space only just exceeds the jar.
            assertNull(apps.installWithCheck(install));
            String id = apps.install(install).getAttribute("id");
            // Installing uses exactly jar.length() bytes of free storage on this handset.
            assertEquals(before.getFree() - jar.length(), session.getStorage().getFree());

            // After one install, the listing holds exactly this suite, with the id the install
            // reply gave.
            List<Midlet> suites = DeviceCommUtils.parseMidlets(apps.listMidlets(null));
            assertEquals(1, suites.size());
            assertEquals("Game", suites.get(0).getName());
            assertEquals(id, suites.get(0).getId());

            List<String> entry = new ArrayList<String>();
            entry.add(suites.get(0).getFirstEntryPoint().getId());
            // The entry id is read from the listing, not fixed. A reply code of "0" counts as
            // success here and at removal.
            assertEquals("0", apps.getHandle(id).start(entry).getAttribute("code"));

            List<String> remove = new ArrayList<String>();
            remove.add(id);
            assertEquals("0", apps.removeApp(remove).getAttribute("code"));
            assertEquals(0, DeviceCommUtils.parseMidlets(apps.listMidlets(null)).size());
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

            // Free space equal to the jar's length is refused, so the fit rule needs strictly more
            // free bytes than the jar. One byte more passes, but the result is non-null: the
            // warning for a nearly full store.
            handset.reply("storage", "<storage><free bytes=\"" + jar.length() + "\"/><total bytes=\"99999\"/></storage>");
            assertThrows(InstallException.class, () -> apps.installWithCheck(install));
            handset.reply("storage", "<storage><free bytes=\"" + (jar.length() + 1) + "\"/><total bytes=\"99999\"/></storage>");
            assertNotNull(apps.installWithCheck(install));

            // A status element in place of a storage element makes getStorage throw
            // CommunicationException instead of returning figures.
            handset.reply("storage", "<status code=\"7\"/>");
            assertThrows(CommunicationException.class, () -> apps.getSession().getStorage());
        }
    }
}
