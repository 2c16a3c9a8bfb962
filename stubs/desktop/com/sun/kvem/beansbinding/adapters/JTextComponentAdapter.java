package com.sun.kvem.beansbinding.adapters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Stand-in for the emulator toolkit's text adapter: the component's text as a bound bean property. */
public class JTextComponentAdapter {
    private final JTextComponent component;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private String text;

    public JTextComponentAdapter(JTextComponent component, String property) {
        this.component = component;
        this.text = component.getText();
        component.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                String old = text;
                text = component.getText();
                pcs.firePropertyChange(property, old, text);
            }
        });
    }

    public String getText() {
        return component.getText();
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
