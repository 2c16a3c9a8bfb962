package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.tools.Midlet.EntryPoint;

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
 * A dialog that allow the user to select an item from a possible list. The
 * items shown are /strings/ generated from the passed in Objects. So it
 * would make sense to override the toString() method of the objects. If no
 * SWT Display is passed in, a new one is created and disposed afterwards.
 */
public class MidletListSWTShell extends SelectionAdapter {
    /** The singleton instance of this class. */
    private static MidletListSWTShell sInstance;

    /** The dialog top level Shell. */
    private Shell mShell;

    /** The SWT Display to use. */
    private Display mDisplay;

    /** The list with possible selectable entries. */
    private List mList;

    /** Possible choices. */
    private EntryPoint[] mValues;

    /**
     * An image used to brand the ListDialog as a Sony Ericsson UEI Emulation
     * dialog.
     */
    private Image mImage;

    /**
     * If when initialize is called, there is no supplied display instance, then
     * we need to remember to dispose of the new instance once execution
     * continues.
     */
    private boolean mOrigDisplayWasNull = false;

    /** Return value. */
    private static EntryPoint sValue;

    /**
     * Creates a new ListDialog instance.
     *
     * @param pDisplay
     *            the SWT Display
     * @param possibleValues
     *            the possible selectable values.
     * @param title
     *            the title of the Shell
     * @param labelText
     *            the string to show in a lable above the list
     */
    private MidletListSWTShell(final Display pDisplay, final Object[] possibleValues,
            final String title, final String labelText) {
        // Remember whether the Display is created here, so that run() disposes it only in that
        // case and leaves a caller's Display alone.
        mOrigDisplayWasNull = (pDisplay == null);
        mDisplay = pDisplay;
        if (pDisplay == null) {
            mDisplay = new Display();
        }

        mShell = new Shell(mDisplay);
        mImage = ImageDescriptor.createFromFile(this.getClass(),
                "/com/sonyericsson/sdkme/resources/smallse.gif").createImage();
        mShell.setText(title);
        mShell.setImage(mImage);

        FormLayout fl = new FormLayout();
        mShell.setLayout(fl);
        Label mLabel = new Label(mShell, SWT.LEFT);
        mLabel.setText(labelText);
        FormData fd = new FormData();
        fd.left = new FormAttachment(0, 1);
        fd.top = new FormAttachment(0, 2);
        fd.right = new FormAttachment(100, 0);
        mLabel.setLayoutData(fd);

        Composite comp = new Composite(mShell, SWT.NONE);
        comp.setLayout(new FormLayout());

        Button okBtn = new Button(comp, SWT.PUSH);
        okBtn.setText("Set");
        okBtn.setData("set");
        // Pressing Enter in the shell acts as a click on Set.
        mShell.setDefaultButton(okBtn);
        okBtn.addSelectionListener(this);

        Button cancelBtn = new Button(comp, SWT.PUSH);
        cancelBtn.setText("Cancel");
        cancelBtn.setData("cancel");
        cancelBtn.addSelectionListener(this);

        fd = new FormData();
        fd.right = new FormAttachment(100, -2);
        cancelBtn.setLayoutData(fd);

        fd = new FormData();
        // Set sits 3 pixels to the left of Cancel, which is pinned 2 pixels from the right edge.
        fd.right = new FormAttachment(cancelBtn, -3);
        okBtn.setLayoutData(fd);

        fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.bottom = new FormAttachment(100, 0);
        fd.right = new FormAttachment(100, 0);
        comp.setLayoutData(fd);

        mList = new List(mShell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        fd = new FormData();
        fd.left = new FormAttachment(0, 2);
        fd.top = new FormAttachment(mLabel, 2);
        fd.right = new FormAttachment(100, -2);
        // The list stretches between the label above and the button row below, so it takes up
        // whatever space the window gives it.
        fd.bottom = new FormAttachment(comp, -2);
        mList.setLayoutData(fd);

        fillList(possibleValues);

        mShell.pack();
    }

    /**
     * Fills the List with Strings generated from the toString() method of the
     * supplied possibleValues.
     *
     * @param pPossibleValues
     *            the possible values
     * @throws ClassCastException
     *             If the possibleValues was not of the correct Class
     */
    private void fillList(final Object[] pPossibleValues) throws ClassCastException {
        // mValues is filled in the same order as the list, so a list selection index can be used
        // directly as an index into mValues. Every element must be an EntryPoint. Any other class
        // throws ClassCastException at that element, after the earlier labels have already been
        // added.
        mValues = new EntryPoint[pPossibleValues.length];
        for (int i = 0; i < pPossibleValues.length; i++) {
            mValues[i] = (EntryPoint) pPossibleValues[i];
            Midlet m = mValues[i].getEnclosingMidlet();
            // For example, a midlet shown as "Game" with ID 1 and an entry point shown as "Main"
            // with ID 2 produce "Game - Main (ID: 1-2)".
            String lab = m.toString() + " - " + mValues[i].toString() + " (ID: " + m.getId() + "-"
                    + mValues[i].getId() + ")";
            mList.add(lab);
        }
    }

    /**
     * Handles Widget Selection.
     *
     * @param pE
     *            the SelectionEvent
     */
    @Override
    public void widgetSelected(final SelectionEvent pE) {
        // Only the Set and Cancel buttons register this listener. Their data strings tell them
        // apart, and any data other than "set" is treated as cancel.
        Button button = (Button) pE.getSource();
        if ("set".equals(button.getData())) {
            // user clicked set
            if (mList.getSelectionIndex() >= 0) {
                sValue = mValues[mList.getSelectionIndex()];
                mShell.close();
            } else {
                // The shell stays open, so the user must either pick an entry or cancel.
                MessageDialog.openError(mShell, mShell.getText(), "Please select an entry point first.");
            }
        } else {
            // user clicked cancel
            sValue = null;
            mShell.close();
        }
    }

    /**
     * Internal method for running the dialog.
     */
    protected void run() {
        mShell.open();
        // This blocks until the shell is disposed, which closing it from either button does.
        while (!mShell.isDisposed()) {
            if (!mDisplay.readAndDispatch()) {
                mDisplay.sleep();
            }
        }
        // The image is released only after the loop ends, because the shell shows it until then.
        if (mImage != null) {
            mImage.dispose();
        }

        /*
         * If there was no supplied display instance, then we need to dispose
         * this one.
         */
        if (mOrigDisplayWasNull) {
            mDisplay.dispose();
        }
    }

    /**
     * Initialize the singleton ListDialog. The possible values will be placed
     * into a list.
     *
     * @param pDisplay
     *            the SWT Display to use
     * @param possibleValues
     *            the selectable values
     * @param title
     *            the title of the Shell
     * @param labelText
     *            the string to show in a lable above the list
     */
    public static void initialize(final Display pDisplay, final Object[] possibleValues,
            final String title, final String labelText) {
        // Each call replaces the single instance used by showDialog, and clears the choice an
        // earlier dialog left.
        sValue = null;
        sInstance = new MidletListSWTShell(pDisplay, possibleValues, title, labelText);
    }

    /**
     * Show the dialog.
     *
     * @return the selected value or null if nothing got selected.
     */
    public static EntryPoint showDialog() {
        if (sInstance != null) {
            sInstance.run();
        } else {
            System.err.println("ListDialog requires you to call initialize "
                    + "before calling showDialog.");
        }
        // sValue is static: initialize clears it and only the Set button fills it, so a window
        // closed another way returns null. Without initialize this returns whatever an earlier
        // dialog left, or null.
        return sValue;
    }

    /**
     * Entry point for testing.
     *
     * @param args
     *            arguments
     */
    public static void main(final String[] args) {
        // An empty array gives an empty list, so Set can only show the error message.
        initialize(null, new EntryPoint[] {}, "Sony Ericsson UEI Emulator", "Select an Entry Point:");
        showDialog();
    }
}
