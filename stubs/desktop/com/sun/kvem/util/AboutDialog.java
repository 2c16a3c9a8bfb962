/*
 * Title and label show the same string.
 */
package com.sun.kvem.util;

import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** Stand-in for the emulator toolkit's About dialog. */
public class AboutDialog extends JDialog {
    public AboutDialog(Frame owner, boolean webEmulator) {
        super(owner, ToolkitResources.getString(webEmulator ? "WEBEMUL_ABOUT" : "EMULATOR_ABOUT"));
        getContentPane().add(new JLabel(ToolkitResources.getString(webEmulator ? "WEBEMUL_ABOUT" : "EMULATOR_ABOUT")));
        pack();
    }
}
