/*
 * Stores the mnemonic upper-cased; actionPerformed calls listeners in add order over a snapshot.
 */
package com.sun.kvem.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.Action;

/** Stand-in for the emulator toolkit's menu action: name, mnemonic and tooltip; forwards to its listeners. */
public class ActionImpl extends AbstractAction {
    private final List<ActionListener> listeners = new ArrayList<>();

    public ActionImpl(String name, char mnemonic, String tooltip) {
        super(name);
        putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic)));
        putValue(Action.SHORT_DESCRIPTION, tooltip);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (ActionListener l : new ArrayList<>(listeners)) {
            l.actionPerformed(e);
        }
    }
}
