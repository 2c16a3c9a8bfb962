package com.sun.kvem.environment;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** Stand-in for the emulator toolkit's event generator tab type. */
public interface EventGenUI {
    String getEventData(String key);

    JPanel getGUI();

    String getTitle();

    void setParent(JFrame parent);
}
