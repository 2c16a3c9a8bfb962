/*
 * Checks that choosing HIGH on the preference page and pressing OK both writes
 * guitool.loglevel=HIGH to the sdkhome's settings and sets the logger's threshold to match. The
 * settings file starts at LOW so the change can be seen. The logger's threshold, the display and
 * sdkhome are restored in finally.
 */
package com.sonyericsson.sdkme.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IDE preference page sets the log level in the sdkhome's settings and in the logger. */
class PreferencesPageTest {

    @Test
    void chosenLogLevelIsSavedAndApplied(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("lib"));
        Files.writeString(home.resolve("lib/settings.properties"), "guitool.loglevel=LOW\n");
        System.setProperty("sdkhome", home.toString());
        Util.clearSettings();
        // Saved so the finally block returns the process-wide logger to its earlier level for
        // later tests.
        int threshold = Logger.getLogger().getThreshold();
        Display display = Display.getDefault();
        try {
            Shell shell = new Shell(display);
            PreferencesPage page = new PreferencesPage();
            page.createControl(shell);
            Button high = find(shell, "HIGH");
            high.setSelection(true);
            // setSelection alone fires no event in SWT, so the Selection event is sent by hand to
            // run the page's listener.
            high.notifyListeners(SWT.Selection, new Event());
            assertTrue(page.performOk(), "OK must be accepted so the dialog closes");

            // Cleared again so the value read next is the one performOk left in the settings, not
            // one held from before.
            Util.clearSettings();
            assertEquals("HIGH", Util.getSetting("guitool.loglevel"));
            // -1 is the fallback level when the name is not recognised.
            assertEquals(Logger.stringToThresholdLevel("HIGH", -1), Logger.getLogger().getThreshold());
        } finally {
            Logger.getLogger().setThreshold(threshold);
            display.dispose();
            System.clearProperty("sdkhome");
            Util.clearSettings();
        }
    }

    /**
     * Searches depth-first through nested composites and returns the first Button with that exact
     * label, or null when none has it.
     */
    private static Button find(Composite parent, String text) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Button && text.equals(((Button) c).getText())) {
                return (Button) c;
            }
            if (c instanceof Composite) {
                Button b = find((Composite) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
