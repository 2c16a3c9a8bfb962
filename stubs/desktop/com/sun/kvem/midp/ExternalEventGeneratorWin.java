/*
 * Builds the window once and caches it until terminate; classes that fail to load are skipped, and
 * with no tabs getWindow returns null uncached.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.environment.Resources;
import java.util.StringTokenizer;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the emulator toolkit's external event generator window: one tab for each
 * EventGenUI class named in the toolkit setting com.sun.kvem.event_ui.
 */
public class ExternalEventGeneratorWin {
    private static JFrame window;

    public static synchronized JFrame getWindow() {
        if (window == null) {
            JTabbedPane tabs = new JTabbedPane();
            JFrame frame = new JFrame();
            String names = Resources.getResources().getProperty("com.sun.kvem.event_ui");
            StringTokenizer tkn = new StringTokenizer(names == null ? "" : names);
            while (tkn.hasMoreTokens()) {
                try {
                    EventGenUI ui = (EventGenUI) Class.forName(tkn.nextToken().trim())
                            .getDeclaredConstructor().newInstance();
                    ui.setParent(frame);
                    tabs.addTab(ui.getTitle(), ui.getGUI());
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
            if (tabs.getTabCount() == 0) {
                return null;
            }
            frame.getContentPane().add(tabs);
            frame.pack();
            window = frame;
        }
        return window;
    }

    public static synchronized void terminate() {
        if (window != null) {
            window.dispose();
            window = null;
        }
    }
}
