/*
 * Shows an SWT dialog listing MidletEntry items, with a message label above and Set and Cancel
 * buttons below. The constructor builds the widgets in a FormLayout and fills the list in the same
 * order as the entries array. widgetSelected stores the chosen entry in the static selectedEntry
 * and closes the shell. main opens the dialog, runs the event loop until the shell is disposed,
 * then frees the image and, if this object created it, the Display.
 */
package com.sonyericsson.sdkme.tools;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * The <code>MidletListSWTShell</code> class is a <i>ListDialog</i> for
 * MidletEntry elements.
 * </p>
 */
public class MidletListSWTShell extends SelectionAdapter {

    private Shell shell;
    private Display display;
    private List midletList;
    private Image image;
    /**
     * True when the constructor created its own Display; main then disposes it after the event
     * loop ends.
     */
    private boolean ownsDisplay = false;
    private static MidletListSWTShell instance;

    /**
     * Kept parallel to the list widget: list row i is entries[i], which is how a selection index
     * maps back to an entry.
     */
    private MidletEntry[] entries;

    //a MidletEntry
    private static MidletEntry selectedEntry;

    private MidletListSWTShell(Display aDisplay, Object[] anEntries, String aTitle, String aMessage) {
        super();
        ownsDisplay = aDisplay == null;

        this.display = aDisplay;
        if (aDisplay == null) {
            this.display = new Display();
        }
        this.shell = new Shell(this.display);

        // get shell title icon
    	image = ImageDescriptor.createFromFile(this.getClass(), "/com/sonyericsson/sdkme/resources/smallse.gif").createImage();

    	// The title icon is loaded from a class-path resource and disposed in main once the loop
    	// ends.
    	shell.setText(aTitle);
        shell.setImage(image);
        FormLayout layout = new FormLayout();
        shell.setLayout(layout);

        // add a label
        Label aMessageLabel = new Label(shell, SWT.LEFT);
        aMessageLabel.setText(aMessage);
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 1);
        formData.top = new FormAttachment(0, 2);
        formData.right = new FormAttachment(100, 0);
        aMessageLabel.setLayoutData(formData);

        // add the buttons
        Composite aButtonContainer = new Composite(shell, SWT.NONE);
        aButtonContainer.setLayout(new FormLayout());

        Button okButton = new Button(aButtonContainer, SWT.PUSH);
        okButton.setText("Set");
        // Both buttons share this object as listener, so the "set" and "cancel" data tags are how
        // widgetSelected tells them apart.
        okButton.setData("set");
        shell.setDefaultButton(okButton);
        okButton.addSelectionListener(this);

        Button cancelButton = new Button(aButtonContainer, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setData("cancel");
        cancelButton.addSelectionListener(this);
        formData = new FormData();
        formData.right = new FormAttachment(100, -2); // 2 is small delta to
                                                        // get a bit of a spread
        cancelButton.setLayoutData(formData);
        // OK button
        formData = new FormData();
        // Cancel sits 2 pixels from the right edge of the button row, and Set ends 3 pixels to the
        // left of Cancel.
        formData.right = new FormAttachment(cancelButton, -3);
        okButton.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        formData.right = new FormAttachment(100, 0);
        aButtonContainer.setLayoutData(formData);

        // The list fills the space between the message label above and the button row pinned to
        // the bottom.
        midletList = new List(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        formData = new FormData();
        formData.left = new FormAttachment(0, 2);
        formData.top = new FormAttachment(aMessageLabel, 2);
        formData.right = new FormAttachment(100, -2);
        formData.bottom = new FormAttachment(aButtonContainer, -2);
        midletList.setLayoutData(formData);

        populateList(anEntries);
        shell.pack();
    }

    private void populateList(Object[] anEntries) {
        // Each element must be a MidletEntry, or the cast throws ClassCastException. Example:
        // suite Game, MIDlet Main, vendor V and key 1 give the row "Game - Main (ID: V-1)", built
        // from their toString values.
        entries = new MidletEntry[anEntries.length];
        for (int i = 0; i < anEntries.length; i++) {
            entries[i] = (MidletEntry)anEntries[i];
            Suite aSuite = entries[i].owner;
            String aString = aSuite.toString() + " - " + entries[i].toString() + " (ID: " + aSuite.getVendor() + "-" + entries[i].key + ")";
            midletList.add(aString);
        }
    }

    public void widgetSelected(SelectionEvent event) {
        if ("set".equals(((Button)event.getSource()).getData())) {
            // getSelectionIndex is -1 when nothing is selected. In that case an error dialog is
            // shown and the shell stays open.
            if (midletList.getSelectionIndex() >= 0) {
                selectedEntry = entries[midletList.getSelectionIndex()];
                shell.close();
            } else {
                // show an error dialog
                MessageDialog.openError(shell, shell.getText(), "Please select an entry point first.");
            }
        } else {
            // Cancel, or any button not tagged "set", clears selectedEntry before closing.
            selectedEntry = null;
            shell.close();
        }
    }

    /**
     * Passes an empty entry array, so the list has no rows and Set can only show the error dialog.
     * The loop sleeps when no events are pending and ends once close() has disposed the shell.
     */
    public static void main(String[] args) {
        MidletEntry[] e = new MidletEntry[0];
        String message = "Select an Entry Point:";
        String title = "Acme UEI Emulator";

        instance = new MidletListSWTShell(null, e, title, message);
        if (instance != null) {
            MidletListSWTShell dialog = instance;
            dialog.shell.open();
            while (!dialog.shell.isDisposed()) {
                if (!dialog.display.readAndDispatch()) {
                    dialog.display.sleep();
                }
            }
            if (dialog.image != null) {
                dialog.image.dispose();
            }
            if (dialog.ownsDisplay) {
                dialog.display.dispose();
            }
        } else {
            System.err.println("ListDialog requires you to call initialize before calling showDialog.");
        }
        MidletEntry result = selectedEntry;
    }
}
