package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tracker;
import org.eclipse.swt.widgets.Widget;

/**
 * Modal about box that stacks an icon, title, subtitle, version line, a read-only text pane and an
 * OK button on a white background, and can be dragged by pressing on its background.
 */
public class AboutDialogSWT extends Dialog {
    public static final int WINDOW_WIDTH = 300;
    public static final int WINDOW_HEIGHT = 370;

    
    
    public static final int INFO_WIDTH = 260;
    public static final int INFO_HEIGHT = 100;
    
    Button okButton;
    Display display;
    Rectangle parentBounds = null;
    
    Object result;
    int windowX = 300;
    int windowY = 300;
    
    Color white;
    /**
     * The AboutDialog constructor.
     * @param parent The parent <code>Shell</code>
     */
    public AboutDialogSWT(Shell parent) {
	this(parent, SWT.NONE);
    }

    /**
     * The AboutDialog constructor.
     * @param parent The parent <code>Shell</code>
     * @param style The SWT style bit mask
     */
    public AboutDialogSWT(Shell parent, int style) {
	super(parent, style);
    }

    /**
     * Opens the about dialog and blocks until it is closed
     * @return the dialog result
     */
    public Object open() {
	/*
	 * The shell is application modal so that it blocks user input until it is closed.
	 */
	final Shell parent = getParent();
	final Shell shell = new Shell(parent, SWT.APPLICATION_MODAL);
	display = parent.getDisplay();
	shell.setText(Util.getInterfaceStrings().getString("about.name"));
	white = new Color(display, 255, 255, 255);

	RowLayout sLayout = new RowLayout();
	// pack keeps preferred sizes unless RowData is set, and wrap moves a child to a new row when
	// the shell width is used up, so the panels stack one under another.
	sLayout.pack = true;
	sLayout.marginRight = 0;
	sLayout.marginTop = 0;
	sLayout.marginLeft = 0;
	sLayout.justify = true;
	sLayout.wrap = true;
	shell.setLayout(sLayout);

	final Font seFont = new Font(display, new FontData("Trebuchet MS", 9, SWT.NORMAL));
	final Font seBoldFont = new Font(display, new FontData("Trebuchet MS", 14, SWT.BOLD));
	final Font seBoldFontMedium = new Font(display, new FontData("Trebuchet MS", 10, SWT.BOLD));

	shell.setFont(seFont);
	shell.setBackground(white);

	//icon
	Composite iconPanel = new Composite(shell, SWT.NONE);
	iconPanel.setLayout(SWTCommon.getRowLayout());
	iconPanel.setBackground(white);

	Image icon = new Image(display, SerialProxyUtils.imageInputStream("about.icon"));
	Label iconLabel = new Label(iconPanel, SWT.NONE);
	iconLabel.setImage(icon);

	//text
	Composite textPanel = new Composite(shell, SWT.NONE);
	textPanel.setLayout(SWTCommon.getRowLayout());
	textPanel.setBackground(white);

	Label titleLabel = new Label(textPanel, SWT.NONE);
	// The title and subtitle are given the full WINDOW_WIDTH, so each fills a row of its own.
	titleLabel.setLayoutData(new RowData(WINDOW_WIDTH, 25));
	titleLabel.setText(Util.getInterfaceStrings().getString("package.name"));
	titleLabel.setFont(seBoldFont);
	titleLabel.setBackground(white);
	titleLabel.setAlignment(SWT.CENTER);

	Label subTitleLabel = new Label(textPanel, SWT.NONE);
	subTitleLabel.setLayoutData(new RowData(WINDOW_WIDTH, 30));
	subTitleLabel.setText(Util.getInterfaceStrings().getString("package.sub.title"));
	subTitleLabel.setFont(seBoldFontMedium);
	subTitleLabel.setBackground(white);
	subTitleLabel.setAlignment(SWT.CENTER);
	
	Label versionLabel = new Label(textPanel, SWT.NONE);
	versionLabel.setText(Util.getInterfaceStrings().getString("about.versionname") + ": " + BuildInfo.getInstance().VERSION() + " (build " + BuildInfo.getInstance().getBuildNumber() + ")");
	versionLabel.setBackground(white);
	versionLabel.setFont(seFont);

	// Read only, unfocusable text.
	Text textPane = new Text(textPanel, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.NO_FOCUS);	
	textPane.setText(SerialProxyUtils.readTextFile("about.textfile"));
	textPane.setBackground(white);
	textPane.setLayoutData(new RowData(INFO_WIDTH, INFO_HEIGHT));
	textPane.setFont(seFont);

	//ok button
	Composite buttonPanel = new Composite(shell, SWT.NONE);
	RowLayout bLayout = new RowLayout();
	buttonPanel.setLayout(bLayout);
	bLayout.marginTop = 0;
	buttonPanel.setBackground(white);

	Button okButton = new Button(buttonPanel, SWT.NONE);
	okButton.setText(Util.getInterfaceStrings().getString("about.ok"));
	okButton.setLayoutData(new RowData(60, 30));
	okButton.addListener(SWT.Selection, new Listener() {
	    public void handleEvent(Event event) {

		// Disposing the shell ends the event loop at the end of open(), which then returns.
		shell.dispose();
	    }
	});

	Listener listener = new Listener() {
	    // Moves under 8 pixels on both axes are ignored, so a click with a slight wobble does not
	    // start a drag: (5, 7) is ignored, (8, 0) starts one.
	    static final int JITTER = 8;
	    Point point = null;

	    public void handleEvent(Event event) {
		switch(event.type) {
		case SWT.MouseDown:
		    point = new Point(event.x, event.y);
		    break;
		case SWT.MouseMove:
		    // A move with no press before it, such as a plain hover, is ignored because point is
		    // only set on MouseDown.
		    if(point == null) {
			return;
		    }

		    int deltaX = point.x - event.x;
		    int deltaY = point.y - event.y;

		    if((Math.abs(deltaX) < JITTER) && (Math.abs(deltaY) < JITTER))
			return;
		    Tracker tracker = new Tracker(display, SWT.NONE);
		    // The client area is mapped to display coordinates, because the Tracker draws its
		    // rectangle on the screen.
		    Rectangle rect = display.map(shell, null, shell.getClientArea());
		    // deltaX is press minus current, so subtracting it shifts the rectangle with the
		    // cursor: pressed at x 40 and now at x 50 gives deltaX -10 and moves the rectangle 10
		    // pixels right.
		    rect.x -= deltaX;
		    rect.y -= deltaY;
		    tracker.setRectangles(new Rectangle[] {rect});
		    // open() blocks until the drag ends; there is no break, so the MouseUp case then moves
		    // the shell to where the drag stopped.
		    tracker.open();
		    tracker.dispose();
		case SWT.MouseUp:
		    // event.x and event.y are relative to the widget that got the event, so they are mapped
		    // to the shell; subtracting them from the cursor keeps the grabbed point under the cursor.
		    Point grab = display.map((Control) event.widget, shell, event.x, event.y);
		    shell.setLocation(display.getCursorLocation().x - grab.x, display.getCursorLocation().y - grab.y);
		    // Clearing point makes later moves without a new press do nothing.
		    point = null;
		    break;
		}
	    }
	};
	// SWT sends mouse events only to the control under the cursor, so pressing on widgets without
	// this listener (icon, labels, text pane, button) starts no drag.
	addSameMouseListenerForManyEvents(shell, listener);
	addSameMouseListenerForManyEvents(textPanel, listener);
	addSameMouseListenerForManyEvents(buttonPanel, listener);

	// SetBounds
	if (parentBounds != null) {
		// With parent bounds the dialog opens 20 pixels right of and below the parent's top-left
		// corner.
		windowX = parentBounds.x + 20;
		windowY = parentBounds.y + 20;
	} else {
		// Without parent bounds the position comes from the display size: a 1280 x 1024 display
		// gives (540, 412).
		windowX = (display.getBounds().width - 200) / 2;
		windowY = (display.getBounds().height - 200) / 2;
	}
	shell.setBounds(windowX, windowY, WINDOW_WIDTH, WINDOW_HEIGHT);
	shell.open();

	// open() blocks here until the shell is disposed, by the OK button or by closing the window.
	while (!shell.isDisposed()) {
	    if (!display.readAndDispatch()) {
	        display.sleep();
	    }
	}

	white.dispose();
	seFont.dispose();
	seBoldFont.dispose();
	seBoldFontMedium.dispose();
	icon.dispose();

	return result;
    }
    
    /**
     * Adds a listener to the <code>Widget</code> w for SWT.MouseDown, SWT.MouseMove, SWT.MouseUp
     * @param w The <code>Widget</code> to add listeners to
     * @param listener The <code>Listener</code> to add
     */
    private void addSameMouseListenerForManyEvents(Widget w, Listener listener) {
	w.addListener(SWT.MouseDown, listener);
	w.addListener(SWT.MouseMove, listener);
	w.addListener(SWT.MouseUp, listener);
    }
    
    /**
     * Set parent rectangle of the Dialog, to make window set close to Parent window
     * @param rect rectangle based on position and size of parent window
     */
    public void setParentBounds(Rectangle rect){
    	// Read only in open(), so this must be called before open() to take effect.
    	parentBounds = rect;
    }
}
