/*
 * Scans the Java sources under SOURCES as one text with comments removed and pulls literal
 * resource keys out with regular expressions. It then adds the keys the code builds by
 * concatenation and checks each one against Util's string or image bundle. Minimum key counts make
 * a scan that matches little fail instead of passing. A third test points sdkhome at an empty
 * temporary folder and checks that reading a setting writes lib/sdkme.properties with its
 * defaults. The roots are relative paths, so the working directory must be one where they resolve,
 * since Files.walk throws on a missing root.
 */
package com.sonyericsson.sdkme.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sonyericsson.sdk.dhcp.SemcSdkConfigurationService;
import com.sonyericsson.sdkme.tools.CommandIntelligence;

/** Every key the sources ask for resolves in the bundles, and the config defaults are copied. */
class ResourceKeysTest
{
    /** The desktop tools (the toolkit's extensions beside them use the toolkit's own texts) and the unbuilt copies. */
    private static final String[] SOURCES = {
        "src/main/java/com/sonyericsson/sdkme", "src/main/java/com/sonyericsson/sdk", "../002_com/src/main/java", "../005_sonyericsson/src/main/java", "../006_sonyericsson/src/main/java" };

    /** Literal first arguments of the lookups (a key followed by '+' is only a prefix). */
    private static final Pattern STRING_CALL = Pattern.compile("(\\w+(?:\\(\\))?)?\\s*\\.?\\s*\\b(getString|getResponseString"
            + "|getResourceString|getMessage|readTextFile|readResourceText|showMessage|guiShowMessage)\\s*\\(\\s*\"([^\"]*)\"\\s*([,)+])");
    /**
     * Group 2 is the literal first argument, so openResource("x.gif") yields the key x.gif.
     */
    private static final Pattern IMAGE_CALL = Pattern.compile("\\b(imageInputStream|openResource|getResourcePath)\\s*\\(\\s*\"([^\"]*)\"");
    /**
     * The lazy .*? stops at the first '}', and DOTALL lets the brace body span lines; the literals
     * inside are then picked out with LITERAL.
     */
    private static final Pattern IMAGE_ARRAY = Pattern.compile("(?:imageKeys|globalImagesArray)\\s*=\\s*(?:new String\\[\\]\\s*)?\\{(.*?)\\}", Pattern.DOTALL);
    /**
     * Group 1 is a command tag of word characters, later turned into guitool.command.<tag>.name.
     */
    private static final Pattern COMMAND = Pattern.compile("(?:setStatusFromCode|new MidletOperation)\\(\\s*\"(\\w+)\"");
    /** SDKPlugin.execOneOrAll sends the tag, or the tag + "all" when nothing is selected. */
    private static final Pattern ONE_OR_ALL = Pattern.compile("execOneOrAll\\(\\s*\"(\\w+)\"");
    /**
     * Captures the digits of COMMAND_SUCCESSFUL and ERROR_ constants; the pattern needs exactly
     * one space on each side of '='.
     */
    private static final Pattern STATUS_CODE = Pattern.compile("int (?:COMMAND_SUCCESSFUL|ERROR_\\w+) = (\\d+);");
    private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"");

    private static String sources() throws IOException
    {
        StringBuilder all = new StringBuilder();
        for (String root : SOURCES) {
            List<Path> files = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(Paths.get(root))) {
                // Paths containing "resourcemonitor" are skipped, and the list is filled inside
                // the try so the walk stream is closed before any file is read.
                walk.filter(p -> p.toString().endsWith(".java") && !p.toString().contains("resourcemonitor")).forEach(files::add);
            }
            for (Path f : files) {
                // ISO-8859-1 maps every byte to a character, so decoding never fails whatever the
                // file's real encoding is.
                String text = new String(Files.readAllBytes(f), "ISO-8859-1");
                // Block comments go before line comments, so lookups inside commented-out code are
                // not counted.
                all.append(text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "")).append('\n');
            }
        }
        return all.toString();
    }

    @Test
    void everyStringKeyTheCodeAsksForResolves() throws IOException
    {
        String src = sources();
        TreeSet<String> keys = new TreeSet<>();
        Matcher m = STRING_CALL.matcher(src);
        while (m.find()) {
            // Group 1 is null when the call has no receiver, which the equals checks below
            // tolerate.
            String receiver = m.group(1), method = m.group(2), key = m.group(3);
            // Lookups on Messages, AppUtils, store or getPreferenceStore() go to other stores, so
            // their keys are not checked here.
            boolean otherStore = "Messages".equals(receiver) || "AppUtils".equals(receiver)
                    || "store".equals(receiver) || "getPreferenceStore()".equals(receiver);
            // For showMessage and guiShowMessage, a literal with a space or no dot counts as plain
            // text: showMessage("Done") is skipped, while showMessage("a.done") is checked.
            boolean plainText = method.endsWith("showMessage") && (key.contains(" ") || !key.contains("."));
            if (!otherStore && !plainText && !"+".equals(m.group(4))) {
                keys.add(key);
            }
        }
        // Keys built by concatenation: status codes, status-line command names, usage per command.
        for (Matcher c = STATUS_CODE.matcher(src); c.find();) {
            // For example, "int COMMAND_SUCCESSFUL = 0;" adds the key common.status.0.
            keys.add("common.status." + c.group(1));
        }
        for (Matcher c = COMMAND.matcher(src); c.find();) {
            keys.add("guitool.command." + c.group(1) + ".name");
        }
        for (Matcher c = ONE_OR_ALL.matcher(src); c.find();) {
            // A tag "install" needs both guitool.command.install.name and
            // guitool.command.installall.name.
            keys.add("guitool.command." + c.group(1) + ".name");
            keys.add("guitool.command." + c.group(1) + "all.name");
        }
        // getMethods lists public methods, inherited ones included, so a method named
        // METHOD_PREFIX + "Run" needs ejava.usage.run.
        for (Method method : CommandIntelligence.class.getMethods()) {
            if (method.getName().startsWith(CommandIntelligence.METHOD_PREFIX)) {
                keys.add("ejava.usage." + method.getName().substring(CommandIntelligence.METHOD_PREFIX.length()).toLowerCase());
            }
        }
        // The floor makes the test fail, rather than pass on nothing, when a root or a pattern
        // stops matching.
        assertTrue(keys.size() > 250, "found only " + keys.size() + " keys");

        // ResourceBundle.containsKey also looks in the bundle's parents.
        ResourceBundle strings = Util.getInterfaceStrings();
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (!strings.containsKey(key)) {
                missing.add(key);
            }
        }
        // Comparing against an empty list makes the failure message name every missing key at
        // once.
        assertEquals(List.of(), missing);
        assertFalse(SerialProxyUtils.readTextFile("about.textfile").isEmpty());
    }

    @Test
    void everyImageKeyNamesAnImageOnTheClasspath() throws IOException
    {
        String src = sources();
        TreeSet<String> keys = new TreeSet<>();
        for (Matcher m = IMAGE_CALL.matcher(src); m.find();) {
            keys.add(m.group(2));
        }
        // Every literal inside an image array counts as a key, so such arrays may hold only image
        // keys.
        for (Matcher m = IMAGE_ARRAY.matcher(src); m.find();) {
            for (Matcher l = LITERAL.matcher(m.group(1)); l.find();) {
                keys.add(l.group(1));
            }
        }
        assertTrue(keys.size() > 30, "found only " + keys.size() + " keys");

        ResourceBundle images = Util.getImageNames();
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            // A key fails when the image bundle lacks it or when its value is not a resource the
            // system class loader finds.
            if (!images.containsKey(key) || ClassLoader.getSystemResource(images.getString(key)) == null) {
                missing.add(key);
            }
        }
        assertEquals(List.of(), missing);
        assertTrue(ClassLoader.getSystemResource("com/sonyericsson/sdkme/resources/smallse.gif") != null);
        // getResource with a relative name resolves against SemcSdkConfigurationService's own
        // package.
        assertTrue(SemcSdkConfigurationService.class.getResource("sdkservice.jpg") != null);
    }

    @Test
    void missingConfigFileIsRebuiltFromTheDefaults(@TempDir Path sdkhome) throws IOException
    {
        // Only lib is made and sdkme.properties is not, so the first read has to create the file.
        Files.createDirectory(sdkhome.resolve("lib"));
        String old = System.getProperty("sdkhome");
        // sdkhome is a JVM-wide property, so the finally block puts it back, and clearConfig runs
        // both before and after so config state from this folder and from other tests does not
        // mix.
        System.setProperty("sdkhome", sdkhome.toString());
        try {
            Util.clearConfig();
            assertEquals("6060", Util.getConfigSetting("tool.default.tcpip.port"));
            // Getting 6085 rather than the -1 fallback shows that the key is present.
            assertEquals(6085, Util.getIntConfigSetting("port.tcpip.reference", -1));
            // The file on disk holds defaults beyond the two settings read above.
            assertTrue(Files.readString(sdkhome.resolve("lib/sdkme.properties")).contains("jdm.start=AT*ESSTCP"));
        } finally {
            Util.clearConfig();
            if (old == null) {
                System.clearProperty("sdkhome");
            } else {
                System.setProperty("sdkhome", old);
            }
        }
    }
}
