/*
 * Builds and runs a modal about window: a white shell with a row layout holding an icon, centred
 * header and sub-header labels, a version line, a read-only text loaded from a resource, and an OK
 * button. open creates the widgets, attaches one shared drag listener, places the shell, then runs
 * the event loop itself until the shell is disposed, so the call blocks. The colour, fonts and
 * icon are created on each call and released after the loop. setBounds affects placement only if
 * it is called before open.
 */
package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * About dialog showing the package name, version and info text
 *
 *
 */
public final class AboutDialog extends Dialog {

    /* Internal resources */
    Display display;
    /**
     * When set through setBounds, the next open places the dialog 20 pixels right of and below
     * this rectangle's corner; null means the position comes from the display size.
     */
    private Rectangle bounds = null;
    private Color background;
    /**
     * Both branches in open assign left and top before use, so these starting values never decide
     * placement.
     */
    private int left = 300;
    private int top = 300;
    /**
     * Constructor
     * @param parent shell
     */
    public AboutDialog(Shell parent) {
        this(parent, SWT.NONE);
    }

    // The style argument is ignored
    private AboutDialog(Shell parent, int style) {
        super(parent, SWT.NONE);
    }

    /**
     * Opens the dialog and blocks until it is closed
     * @return always null
     */
    public final Object open() {

        Shell parent = this.getParent();
        /*
         * Create the Shell and setup layout
         */
        Shell shell;
        shell = new Shell(parent, SWT.APPLICATION_MODAL);

        display = parent.getDisplay();
        shell.setText(Util.getInterfaceStrings().getString("about.name"));

        // Unlike a system colour, a Color built here owns a resource, so open disposes it after
        // the event loop.
        background = new Color(display, 255, 255, 255);
        
        RowLayout rowLayout = new RowLayout();
        rowLayout.pack = true;
        rowLayout.marginRight = 0;
        rowLayout.marginTop = 0;
        rowLayout.marginLeft = 0;
        rowLayout.justify = true;
        rowLayout.wrap = true;
        shell.setLayout(rowLayout);

        /* Fonts */
        Font normalFont = new Font(display, new FontData("Trebuchet MS", 9, SWT.NORMAL));
        Font headerFont = new Font(display, new FontData("Trebuchet MS", 14, SWT.BOLD));
        Font subHeaderFont = new Font(display, new FontData("Trebuchet MS", 10, SWT.BOLD));
        shell.setFont(normalFont);
        shell.setBackground(background);
        /*
         * Add an icon composite
         */
        Composite iconComposite = new Composite(shell, SWT.NONE);
        iconComposite.setLayout(RowLayoutFactory.createRowLayout());
        iconComposite.setBackground(background);
        /*
         * Add an icon to the composite
         */
        Image icon = new Image(display, Resources.openResource("about.icon"));
        Label iconLabel = new Label(iconComposite, SWT.NONE);
        iconLabel.setImage(icon);

        /*
         * Add a text composite
         */
        Composite textComposite = new Composite(shell, SWT.NONE);
        textComposite.setLayout(RowLayoutFactory.createRowLayout());
        textComposite.setBackground(background);
        /*
         * Add some text
         */
        Label headerLabel = new Label(textComposite, SWT.NONE);
        headerLabel.setLayoutData(new RowData(300, 25));
        headerLabel.setText(Util.getInterfaceStrings().getString("package.name"));
        headerLabel.setFont(headerFont);
        headerLabel.setBackground(background);
        headerLabel.setAlignment(SWT.CENTER);

        Label subHeaderLabel = new Label(textComposite, SWT.NONE);
        subHeaderLabel.setLayoutData(new RowData(300, 30));
        subHeaderLabel.setText(Util.getInterfaceStrings().getString("package.sub.title"));
        subHeaderLabel.setFont(subHeaderFont);
        subHeaderLabel.setBackground(background);
        subHeaderLabel.setAlignment(SWT.CENTER);

        Label versionLabel = new Label(textComposite, SWT.NONE);
        versionLabel.setText(Util.getInterfaceStrings().getString("about.versionname") + ": "
            + SdkVersionInfo.getInstance().getVersionFull()
            + " (build " + SdkVersionInfo.getInstance().getBuildNumber() + ")");
        versionLabel.setBackground(background);
        versionLabel.setFont(normalFont);

        Text text = new Text(textComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL
            | SWT.V_SCROLL | SWT.BORDER | SWT.NO_FOCUS);
        text.setText(Resources.readResourceText("about.textfile"));
        text.setBackground(background);
        text.setLayoutData(new RowData(260, 100));
        text.setFont(normalFont);

        /*
         * Add a buttoncomposite
         */
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        RowLayout buttonRowLayout = new RowLayout();
        buttonComposite.setLayout(buttonRowLayout);
        // The margin is set on the same layout object after setLayout, which still applies because
        // the layout is not computed until the shell is laid out.
        buttonRowLayout.marginTop = 0;
        buttonComposite.setBackground(background);
        /*
         * Add a button to the composite
         */
        Button okButton = new Button(buttonComposite, SWT.NONE);
        okButton.setText(Util.getInterfaceStrings().getString("about.ok"));
        okButton.setLayoutData(new RowData(60, 30));
        // The event loop below runs until the shell is disposed, so ending the dialog depends on
        // the window being closed or on what this listener does with the shell it is given.
        okButton.addListener(SWT.Selection, new ShellDisposeListener(this, shell));

        // The icon composite gets no drag listener, and child widgets such as the labels receive
        // their own mouse events, so only bare areas of the shell, text composite and button
        // composite reach it.
        DragTrackerListener dragListener = new DragTrackerListener(this, shell);
        addListeners(shell, dragListener);
        addListeners(textComposite, dragListener);
        addListeners(buttonComposite, dragListener);

        // Example: on a 1280 by 1024 display with no bounds, left = (1280 - 200) / 2 = 540 and top
        // = (1024 - 200) / 2 = 412; since 200 is not the 300 by 370 shell size, the window sits
        // below and right of centre.
        if (bounds != null) {
            left = bounds.x + 20;
            top = bounds.y + 20;
        } else {
            left = (display.getBounds().width - 200) / 2;
            top = (display.getBounds().height - 200) / 2;
        }

        shell.setBounds(left, top, 300, 370);
        shell.open();

        // Only when no event is queued does display.sleep wait, and open returns only after this
        // loop sees the shell disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // These can be disposed only here, because the widgets draw with them until the shell is
        // gone.
        background.dispose();
        normalFont.dispose();
        headerFont.dispose();
        subHeaderFont.dispose();
        icon.dispose();
        return null;
    }

    /**
     * Adds listeners
     *
     * @param widget Widget to listen to
     * @param listener Listener to add
     */
    private static void addListeners(Widget widget, Listener listener) {
        // The same listener is registered for press, move and release so it sees a whole drag
        // sequence.
        widget.addListener(SWT.MouseDown, listener);
        widget.addListener(SWT.MouseMove, listener);
        widget.addListener(SWT.MouseUp, listener);
    }

    public final void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }
}
