package com.sonyericsson.emulationtools;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuDragMouseEvent;

/* Class implementing a Panel that can be rotated by any angle.
 * 
 * The entire contents of the panel are rotated.
 * 
 * Note: there are some special cases with regard to size handling: If the
 * window honours the size of the rotated panel, its size will change when
 * the angle is set, so that the window fits the rotated panel.
 * If the window does not honour the rotated panel size, the size of the
 * rotated panel will change when the angle is set (but the window will not
 * change).
 * 
 */
public class JRotatedPanel extends JPanel {

    // Holds the transform by which the components in the panel are drawn. 
    private AffineTransform affineTransform 
        = new AffineTransform();
    // Holds the transform by which the mouse events over the panel are redirected. 
    private AffineTransform inverseTransform 
        = new AffineTransform();
    // Checks if we should Force the components to comply with the rotated
    // size. Note: strange things will happen if the component placment
    //  strategy does not honour rotated size by itself!
    private boolean honourSize = true;
    //Indicates the current angle of the panel 
    private double angle = 0.0;
    // Indicates the preferred size of the unrotated contents 
    private Dimension prefDim = null;
    // Indicates the preferred size of the rotated bounding box 
    private Dimension innerDim = null;
    // Indicates the ratio the panel is fit to according to current setup  
    private double ratioToFit = 1.0;
    // Cheats the panel to get the correct size
    private boolean cheatSize = false;
    
    // Event passed to the change listeners
	private final ChangeEvent changeEvent = new ChangeEvent(this);
 
    /**
     * Constructor for the JRotatedPanel. It is constructed using a JPanel. 
     */
    public JRotatedPanel(JPanel panel) {
    	super();
        setLayout(new BorderLayout());
        // The wrapped panel must stay component 0: paint takes its background and mouse
        // redirection searches it for targets.
        add(panel, BorderLayout.CENTER);
        // Pushes one more event queue per constructed panel; each redirects mouse and arrow-key
        // events for this panel only.
        RotatedEventQueue.install(this);
    }

    /**
     * Sets the affine transform, in order to translate the components and inverse to fit
     * to mouse events. 
     */
    private void setAffineTransform(AffineTransform affineTransform) {
        this.affineTransform = affineTransform;
        try {
            // The inverse is recomputed with every transform so direct and inverse stay in step.
            // Only rotations and translations are passed in here, and those always have an
            // inverse.
            inverseTransform = affineTransform.createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new RuntimeException("JRotatedPanel: error creating inverse transform");
        }
    }
    
    /**
     * Sets the angle at which the rotator is displayed. 
     * 0 is pointing east, positive angles are clockwise.
     */
    public void setAngle(double angle) {
        // Angles are in degrees and are not normalised; 370 paints like 10.
        setRotationParameters(angle, honourSize);
    }
    
    /**
     * Gets the angle at which the rotator is displayed. 
     * 0 is pointing east, positive angles are clockwise.
     */
    public double getAngle() {
        return angle;
    }
    
    /**
     * Sets whether the members of the rotated panel should fit into 
     * the rotated rectangle or the cartesian rectangle. 
     */
    public void setHonourSize(boolean honourSize) {
        setRotationParameters(angle, honourSize);
    }

    /**
     * Gets whether the members of the rotated panel should fit into
     * the rotated rectangle or the cartesian rectangle.
     */
    public boolean getHonourSize() {
        return honourSize;
    }

    /** 
     * Sets the angle as well as the honourSize for the panel.
     */
    private void setRotationParameters(double angle, boolean honourSize) {
        // Exact double comparison: an unchanged pair returns without relayout or listener calls.
        if ((this.angle != angle)  || (this.honourSize != honourSize)) {
        	// AWT validates under the tree lock, so validateTree never sees the new angle paired
        	// with the old honourSize.
        	synchronized (getTreeLock()) {
				this.angle = angle;
				this.honourSize = honourSize;
				// prefDim is null until the first getPreferredSize; before that only the fields
				// change and listeners are told.
				if (prefDim != null) {
					// Repainting is enabled for the resize below and the old setting is restored
					// afterwards.
					boolean oldIgnore = getIgnoreRepaint();
					setIgnoreRepaint(false);
					// The painting optimization is dependant on the 
					// size and angle remaining the same, invalidate it. 
					invalidate();
					// Set up the inner dimension immediately, so that the 
					// window knows our preferred size. 
					setupInnerDim();
					// With honourSize the window resizes to its new preferred size, which now
					// includes the new innerDim; otherwise only the layout is redone inside the
					// current size.
					if (honourSize) {
						Window w = SwingUtilities.getWindowAncestor(this);
						if (w != null) {
							w.setSize(w.getPreferredSize());
							w.validate();
						}
					} else {
						revalidate();
					}
					setIgnoreRepaint(oldIgnore);
					repaint();
				}
				// Listeners run while the tree lock is held.
				fireStateChanged();
			}
        }
    }
    
    /**
     * Listeners can hook up to the JRotatedPanel and
     * be notified when another angle is set. Currently
     * only used by JRotator.  
     */
    public void addChangeListener(ChangeListener theListener) {
        listenerList.add(ChangeListener.class, theListener);
    }

    public void removeChangeListener(ChangeListener theListener) {
        listenerList.remove(ChangeListener.class, theListener);
    }

    public ChangeListener[] getChangeListeners() {
        return listenerList.getListeners(ChangeListener.class);
    }

    private void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        // The list holds (class, listener) pairs; walking backwards notifies the last added
        // listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    // Overriding the JPanel method
	public Dimension getPreferredSize() {
		// prefDim is taken once, on the first call; later changes to the contents' preferred size
		// are not picked up, and innerDim then follows only angle changes.
		if (innerDim == null) {
			prefDim = super.getPreferredSize();
			setupInnerDim();
		}
		return innerDim;
	}

    /** 
     * Helper method to calculate the inner preferred size. 
     */
	private void setupInnerDim() {
        double sina = Math.abs(Math.sin(angle * (Math.PI / 180)));
        double cosa = Math.abs(Math.cos(angle * (Math.PI / 180)));
        // Bounding box of the rotated contents. E.g. 100x200 at 30 degrees: width
        // 100*0.866+200*0.5 = 186.6, height 100*0.5+200*0.866 = 223.2, rounded to 187x223. At 90
        // degrees width and height swap.
        double newWidth = prefDim.getWidth() * cosa + prefDim.getHeight() * sina;
        double newHeight = prefDim.getWidth() * sina + prefDim.getHeight() * cosa;
        innerDim = new Dimension((int)(newWidth + 0.5), (int)(newHeight + 0.5));
	}
    
    // Overriding the JPanel method
	public Dimension getMaximumSize() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Both sides use the screen width: a square of half that width, e.g. 640x640 on a 1280
        // pixel wide screen.
        return new Dimension(screenSize.width / 2, screenSize.width / 2);
	}

    /**
     * Helper method to set up the transform after having determined the ratioToFit. 
     */
    private void setupTransform() {
		Dimension ourSize = super.getSize();
        // ratioToFit scales the rotated box to the current size and is not capped at 1, so
        // contents may be enlarged. E.g. size 300x300 and innerDim 187x223 give ratios 1.60 and
        // 1.345, so 1.345, and 100x200 contents become 134x269.
        double widthRatio = ourSize.getWidth() / innerDim.getWidth();
        double heightRatio = ourSize.getHeight() / innerDim.getHeight();
		ratioToFit = Math.min(widthRatio, heightRatio);
		Dimension ratioSize = new Dimension(
				(int) (prefDim.getWidth() * ratioToFit),
				(int) (prefDim.getHeight() * ratioToFit));

		// A pure rotation is installed first because direct() reads affineTransform; it measures
		// where the rotated contents fall around the origin.
		AffineTransform transform = new AffineTransform();
	    transform.rotate(angle * (Math.PI / 180));
		setAffineTransform(transform);

	    Rectangle relBoundingBox = direct(
				new Rectangle(
						(int) ratioSize.getWidth(),
						(int) ratioSize.getHeight()));
		// Centres the box: half the spare space minus the box's own offset. E.g. size 100x100 and
		// a box at (-50,0) sized 50x100 give transX = 25 + 50 = 75.
		double transX = (ourSize.getWidth() - relBoundingBox.getWidth()) / 2.0 
			- relBoundingBox.getX();
	    double transY = (ourSize.getHeight() - relBoundingBox.getHeight()) / 2.0 
	    	- relBoundingBox.getY();
	        
        // Translate then rotate: points are rotated first and shifted afterwards, so the rotation
        // stays about the contents' origin.
        transform = new AffineTransform();
	    transform.translate(transX, transY);
	    transform.rotate(angle * (Math.PI / 180));
		setAffineTransform(transform);
    }

// Utility method. Fits given size to bounding box. 
private double fitToBoundingBox(Dimension s, Dimension op) {
    double ratioHeight = (double)op.height / (double)s.height;
    double ratioWidth = (double)op.width / (double)s.width;
    double ratio = Math.min(ratioWidth, ratioHeight);
    ratio = (ratio > 1.0) ? 1.0 : ratio;
    return ratio;
}

// Overriding the JPanel method
    public Insets getInsets() {
        Insets is = super.getInsets();
        // While cheatSize is set, the right and bottom insets grow so the layout gives the child
        // exactly its preferred size times ratioToFit. E.g. height 300, top 0, preferred height
        // 200, ratio 1.345: bottom inset 31, child height 269.
        if (cheatSize) {
        	// Sneak in the size distortion
            double w = getWidth() - is.left;
            double h = getHeight() - is.top;
            is = new Insets(
            		is.top, 
            		is.left, 
            		(int)(h - prefDim.getHeight() * ratioToFit), 
            		(int)(w - prefDim.getWidth() * ratioToFit));
        }
        return is;
    }
    
// Overriding the JPanel method
    protected void validateTree() {
    	// Without prefDim the contents are laid out as in a plain panel.
    	if (prefDim != null) {
    		// The size is known yet. Set up the transform to figure out
    		// what size we should give to the contents.
    		setupTransform();
	        // setupTransform runs first because getInsets reads ratioToFit. The distorted insets
	        // apply only during this layout pass; the old flag is restored so painting and hit
	        // tests see the real insets.
	        boolean oldcheat = cheatSize;
	        cheatSize = true;
	        super.validateTree();
	        cheatSize = oldcheat;
    	} else {
    		super.validateTree();
    	}
    }

    /* Translate a point using the transform that is used to paint the panel's
	   contents. */
    Point direct(int x, int y) {
    	return direct(new Point(x, y));
    }
    
    /* Translate a point using the transform that is used to paint the panel's
	   contents. */
    Point direct(Point p) {
    	Point pOut = new Point();
    	// Point holds whole pixels, so transformed coordinates are rounded.
    	affineTransform.transform(p, pOut);
    	return pOut;
    }
    
    /* Transfrom a rectangle using the transform that is used to paint the panel's
	   contents. The resulting rectangle describes 
	   the bounding box of the input rectangle in the screen rectangle resulting
	   from the rotation and translation.
	 */
    Rectangle direct(Rectangle r) {
    	return rotateRectangle(r, false);
    }

    /* Translate a screen point to a point in the rotated panel. */
    Point inverse(int x, int y) {
    	return inverse(new Point(x, y));
    }
    
    /* Translate a screen point to a point in the rotated panel. */
    Point inverse(Point p) {
    	Point pOut = new Point();
    	inverseTransform.transform(p, pOut);
    	return pOut;
    }
    
    /* Translate a screen rectangle to a rectangle in the rotated panel. As the 
       input rectangle is not necessarily a rotated form of the original rectangle,
       output rectangle describes the bounding box of the input rectangle after the
	   inverted transform.
     */
    Rectangle inverse(Rectangle r) {
    	return rotateRectangle(r, true);
    }

    private static double min4(double a1, double a2, double a3, double a4) {
    	double mina = a1 < a2 ? a1 : a2;
    	double minb = a3 < a4 ? a3 : a4;
    	return mina < minb ? mina : minb;
    }

    private static double max4(double a1, double a2, double a3, double a4) {
    	double maxa = a1 > a2 ? a1 : a2;
    	double maxb = a3 > a4 ? a3 : a4;
    	return maxa > maxb ? maxa : maxb;
    }
    
    private Rectangle rotateRectangle(Rectangle r, boolean isInverse) {
    	// Transforms all four corners and returns their bounding box; the casts truncate toward
    	// zero. E.g. (0,0,100,50) at 90 degrees gives corners (0,0), (0,100), (-50,0), (-50,100),
    	// so (-50,0,50,100).
    	Point LU = new Point(r.x, r.y);
    	Point RU = new Point(r.x + r.width, r.y);
    	Point LD = new Point(r.x, r.y + r.height);
    	Point RD = new Point(r.x + r.width, r.y + r.height);
    	
    	Point LUinner, RUinner, LDinner, RDinner;
    	if (isInverse) {
	    	LUinner = inverse(LU);
	    	RUinner = inverse(RU);
	    	LDinner = inverse(LD);
	    	RDinner = inverse(RD);
    	} else {
	    	LUinner = direct(LU);
	    	RUinner = direct(RU);
	    	LDinner = direct(LD);
	    	RDinner = direct(RD);
    	}
    	int x = (int)min4(LUinner.getX(), RUinner.getX(), LDinner.getX(), RDinner.getX());
    	int y = (int)min4(LUinner.getY(), RUinner.getY(), LDinner.getY(), RDinner.getY());
    	int w = (int)max4(LUinner.getX(), RUinner.getX(), LDinner.getX(), RDinner.getX()) - x;
    	int h = (int)max4(LUinner.getY(), RUinner.getY(), LDinner.getY(), RDinner.getY()) - y;
    	return new Rectangle(x, y, w, h);
    }
    
    private Graphics createDirectGraphics(Graphics g) {
        // Taking advantage of the fact that the graphics 
        // object is a Graphics2D 
        Graphics2D graphics2d = (Graphics2D)g;
        // The panel transform is concatenated onto the existing one, so contents coordinates are
        // rotated before the existing mapping applies. g itself is changed and returned; it must
        // be a Graphics2D.
        AffineTransform baseTransform = graphics2d.getTransform();
        baseTransform.concatenate(affineTransform);
        graphics2d.setTransform(baseTransform);
        return graphics2d;
    }
    
	public void paint(Graphics g) {
		// Fill the entire remaining area with the color of the first component. 
		Graphics gCopy = g.create();
		gCopy.setColor(getComponents()[0].getBackground());
		gCopy.fillRect(0, 0, getWidth(), getHeight());
		gCopy.dispose();
		// Do the regular JPanel stuff. 
		super.paint(g);
	}

	/**
	 * Swing paints the children through this graphics, so they are drawn rotated.
	 */
	protected Graphics getComponentGraphics(Graphics g) {
        // By overriding this method,
        // we make sure that the graphics objects used
        // to paint the parents' components get set up
        // the way we want.
        return createDirectGraphics(super.getComponentGraphics(g));
    }

	public Graphics getGraphics() {
        Graphics g = super.getGraphics();

        // Graphics obtained outside painting come back rotated too. Painting already adds the
        // transform through getComponentGraphics, so adding it here during paintImmediately would
        // apply it twice.
        if (g != null && !inPaintImmediately) {
        	// If we are in paintImmediately, do not create graphics in direct
        	// coordinate mode. 
            g = createDirectGraphics(g);
        }
        return g;
    }
    
    // True if we are currently handling a paintImmediately call. 
	private boolean inPaintImmediately = false;
    public void paintImmediately(int x, int y, int width, int height) {
    	// Saved and restored so nested calls leave the flag as they found it.
    	boolean oldInPaintImmediately = inPaintImmediately;
    	inPaintImmediately = true;
    	super.paintImmediately(x, y, width, height);
		inPaintImmediately = oldInPaintImmediately;
    }
    
    // Decides whether a redirected mouse event is delivered to the given
    // component; no component accepts it here. 
    protected boolean canDeliverMouseEvent(Component c, MouseEvent e) {
    	return false;
    }

    /**
     * Creates a new {@link JRotator}. 
     * @param honourSizeVisible whether the rotator should offer a checkbox
     * for choosing whether the contents of the panel will adjust to the rotation.
     * @param snap initial state of snap
     * @param step the angle step used
     * @param snapstep the angle step used when snap checkbox is set
     * @return the created {@link JRotator}
     */
    public JPanel createRotator(boolean honourSizeVisible, boolean snap, int step, int snapstep) {
    	// The rotator adds this panel as its own child, which removes it from any current parent.
    	return new JRotator(this, honourSizeVisible, snap, step, snapstep);
    }
    
	//----------------------------------------------------
    // Support for dispatching of mouse events and for arrow keys
    
    /**
     * Class implementing the event queue used to dispatch events in a rotated
     * panel (mouse position and arrow keys).
     */
    static class RotatedEventQueue extends EventQueue {

        private JRotatedPanel rotatedPanel;
        // Queue installed for the previously constructed panel; events this queue does not
        // redirect are handed on to it.
        private RotatedEventQueue previous;
        // Most recently installed queue.
        private static RotatedEventQueue lastInstalled;
        
        /**
		 * Inserts a RotatedEventQueue at the head of the systems EventQueue stack.
		 * @param rotatedPanel Panel which events should be rotated
		 */
		static void install(JRotatedPanel rotatedPanel) {
            // Pending events move to the pushed queue, which then dispatches all events; the
            // previous queue stays below it.
            RotatedEventQueue queue = new RotatedEventQueue(rotatedPanel);
            queue.previous = lastInstalled;
            lastInstalled = queue;
            Toolkit.getDefaultToolkit().getSystemEventQueue().
            push(queue);
		}

        /**
		 * Creates an EventQueue that dispatches mouse events and arrow keys
		 * in rotated panel correctly.
		 * @param rotatedPanel Panel which events should be rotated
		 */
		RotatedEventQueue(JRotatedPanel rotatedPanel) {
            this.rotatedPanel = rotatedPanel;
        }

        /**
		 * Dispatches mouseEvent, if necessary
		 * @param source Source Component
		 * @param mouseEvent Mouse Event to dispatch
		 * @return true if mouse event was dispatched, false otherwise 
		 */
		private boolean dispatchMouseEvent(Component source, MouseEvent mouseEvent) {
			boolean dispatched = false;
            Point p = mouseEvent.getPoint();
            if (source != null && source instanceof Container) {
            	// Hit test in the source's unrotated coordinates; only hits on the panel or its
            	// descendants are redirected.
            	Component c = ((Container)source).findComponentAt(p);
            	if (c != null && (c == rotatedPanel || rotatedPanel.isAncestorOf(c))) {
					Window window = SwingUtilities.getWindowAncestor(rotatedPanel);
					// Converted into the panel's coordinates before the transform is inverted.
					MouseEvent rotMouseEvent = convertMouseEvent(window, mouseEvent, rotatedPanel);
					
					Point oldp = rotMouseEvent.getPoint();
					Point newp = rotatedPanel.inverse(oldp);
					// Moves the event from panel coordinates into the unrotated contents'
					// coordinates.
					rotMouseEvent.translatePoint(
							(int)(newp.getX() - oldp.getX() + 0.5), 
							(int)(newp.getY() - oldp.getY() + 0.5));
	                // Targets are searched in the contents at the inverted point, not where the
	                // rotated image was hit.
	                c = rotatedPanel.getComponent(0);
	                if (c instanceof Container) {
	                	c = ((Container)c).findComponentAt(newp);
	                }
	                
	                // Walk up from the target towards the rotated panel.
	                while (c != null && c != rotatedPanel) {
	                	// Walks from the innermost component up towards the panel and delivers to
	                	// the first one that accepts, converted to its coordinates.
	                	if(rotatedPanel.canDeliverMouseEvent(c, rotMouseEvent)) {
	                		// Found correct target, dispatch.
	                        rotMouseEvent.setSource(c);
							c.dispatchEvent(
									convertMouseEvent(rotatedPanel, rotMouseEvent, c));
							break;
						}
	                	c = c.getParent();
	                }
	                
	            	// Set for every hit inside the panel, whether or not a component accepted it,
	            	// so such events never reach normal dispatch.
	            	dispatched = true;
            	}
            }
            return dispatched;
        }

        /**
		 * Converts between MouseEvent-types.
		 * @param root Original root component
		 * @param mouseEvent Mouse event to translate
		 * @param target Next receiving component
		 * @return new mouseEvent
		 */
		private MouseEvent convertMouseEvent(Component root, MouseEvent mouseEvent,
                Component target) {
            Point p = SwingUtilities.convertPoint(
                    root,
                    new Point(mouseEvent.getX(), mouseEvent.getY()),
                    target);
            Component source = null;
            // A null target leaves the original root as the new source.
            if (target != null) {
                source = target;
            }
            else {
                source = root;
            }
            return applyNewSourceToMouseEvent(mouseEvent, source, p);
		}
        
        /**
		 * Creates a new MouseEvent object based on the contents of the
		 * given one.
		 * @param mouseEvent Original event
		 * @param source New source 
		 * @param p New position
		 * @return Correct MouseEvent based on old one
		 */
        private MouseEvent applyNewSourceToMouseEvent(MouseEvent mouseEvent,
                Component source, Point p) {
            MouseEvent newMouseEvent = null;
            // The subclass is kept so wheel and menu-drag data survive; any other subclass becomes
            // a plain MouseEvent.
            if (mouseEvent instanceof MouseWheelEvent) {
                MouseWheelEvent mouseWheelEvent = (MouseWheelEvent)mouseEvent;
                newMouseEvent = new MouseWheelEvent(source, mouseWheelEvent.getID(),
                        mouseWheelEvent.getWhen(), mouseWheelEvent.getModifiers(), 
                        p.x, p.y, mouseWheelEvent.getClickCount(),
                        mouseWheelEvent.isPopupTrigger(), 
                        mouseWheelEvent.getScrollType(),
                        mouseWheelEvent.getScrollAmount(), 
                        mouseWheelEvent.getWheelRotation());
            }
            else if (mouseEvent instanceof MenuDragMouseEvent) {
                MenuDragMouseEvent menuDragMouseEvent = (MenuDragMouseEvent)mouseEvent;
                newMouseEvent = new MenuDragMouseEvent(source, 
                        menuDragMouseEvent.getID(), menuDragMouseEvent.getWhen(),
                        menuDragMouseEvent.getModifiers(), p.x, p.y, 
                        menuDragMouseEvent.getClickCount(), 
                        menuDragMouseEvent.isPopupTrigger(), menuDragMouseEvent.getPath(),
                        menuDragMouseEvent.getMenuSelectionManager());
            }
            else
                newMouseEvent = new MouseEvent(source, mouseEvent.getID(), 
                        mouseEvent.getWhen(), mouseEvent.getModifiers(), 
                        p.x, p.y, mouseEvent.getClickCount(), mouseEvent.isPopupTrigger());
            return newMouseEvent;
        }

        /**
		 * Tries to dispatch a given keyEvent.
		 * @param source Original source 
		 * @param keyEvent Event to be dispatched
		 * @return true if event was dispatched, false otherwise. 
		 */
		private boolean dispatchKeyEvent(Component source, KeyEvent keyEvent) {
			boolean dispatched = false;
            Window window = SwingUtilities.getWindowAncestor(source);
            // A window has no window ancestor, so a key event whose source is the window itself is
            // matched here.
            if (window == null && source instanceof Window) {
            	// source is itself a window
            	window = (Window) source;
            }
            if (SwingUtilities.getWindowAncestor(rotatedPanel) == window) {
            	// The event is posted on our window, but perhaps not to our panel.
            	Component c = window.getMostRecentFocusOwner();
            	// Redirected only while focus is inside the panel; the check uses the window's
            	// most recent focus owner, not the event's source.
            	if (c != null && rotatedPanel.isAncestorOf(c)) {
                	// Arrow keys should be redirected before they are posted
            		// so that they can be received by the correct component.
            		// An event redirected in a previous run and delayed in the 
            		// EventQueue could otherwise be sent to the wrong 
            		// component if the focus was changed in the meanwhile. 
            		int keycode = keyEvent.getKeyCode();
            		// The key code is rewritten in place before normal dispatch; non-arrow keys
            		// keep their code.
            		int trKeycode = RotatedArrowKey.translateKeyCode(rotatedPanel.getAngle(), keycode);
            		keyEvent.setKeyCode(trKeycode);
            		super.dispatchEvent(keyEvent);
            		dispatched = true;
            	}
            }
            return dispatched;
		}

		/**
		 * Main dispatch method for all events
		 * @param e Event to be dispatched
		 */
		protected void dispatchEvent(AWTEvent e) {
			// Mouse events outside the panel and key events outside its focus fall through to
			// normal dispatch.
			boolean dispatched = false;
			Object rootObject = e.getSource();
			if (rootObject instanceof Component) {
				if (e instanceof MouseEvent) {
					Component source = ((MouseEvent) e).getComponent();
					MouseEvent mouseEvent = (MouseEvent) e;
					dispatched = dispatchMouseEvent(source, mouseEvent);
				} 
            	if (!dispatched && e instanceof KeyEvent) {
            		Component rootComp = (Component) rootObject;
            		dispatched = dispatchKeyEvent(rootComp, (KeyEvent) e);
            	}
            }
			if (!dispatched) {
				if (previous != null) {
					previous.dispatchEvent(e);
				} else {
					super.dispatchEvent(e);
				}
			}
		}
    }

    /**
	 * Class RotatedArrowKey
	 *
	 * Holds static methods for translating arrow keys according to the
	 * angle at which the user is accessing the component.
	 */
	static class RotatedArrowKey {
		private static final int UNKNOWN = -1;
		private static final int UP = 0;
		private static final int RIGHT = 1;
		private static final int DOWN = 2;
		private static final int LEFT = 3;
		
		// Rows are indexed by angle position (0, 90, 180, 270 degrees),
		// columns by the pressed direction.
		private static final int[][] translations = { 
			/* 0 */		{ UP, RIGHT, DOWN, LEFT },
			/* 90 */	{ LEFT, UP, RIGHT, DOWN },
			/* 180 */	{ DOWN, LEFT, UP, RIGHT },
			/* 270 */	{ RIGHT, DOWN, LEFT, UP }
		};

		private static final int[][] keyCodes = {
			/* UP */	{ KeyEvent.VK_UP, KeyEvent.VK_KP_UP },
			/* RIGHT */	{ KeyEvent.VK_RIGHT, KeyEvent.VK_KP_RIGHT },
			/* DOWN */	{ KeyEvent.VK_DOWN, KeyEvent.VK_KP_DOWN },
			/* LEFT */	{ KeyEvent.VK_LEFT, KeyEvent.VK_KP_LEFT },
		};
    
		/**
		 * Translate the given keyCode so that the actual "direction" 
		 * of the key as viewed by the user is right.
		 * @param angle The angle the user is watching the screen from
		 * @param keyCode Original keyCode event
		 * @return translated keyCode
		 */
		static int translateKeyCode(double angle, int keyCode) {
			int direction = UNKNOWN;
			int keyVariant = UNKNOWN;
			
			// Stops at the first match; direction and keyVariant are the row and column in
			// keyCodes, so a keypad arrow maps to a keypad arrow.
			for (int i = 0; direction == UNKNOWN && i < keyCodes.length; i++) {
				for (int j = 0; direction == UNKNOWN && j < keyCodes[i].length; j++) {
					if (keyCode == keyCodes[i][j]) {
						direction = i;
						keyVariant = j;
					}
				}
			}
    	
			// Rounds the angle, then picks the nearest multiple of 90. E.g. 100 gives (100+45)/90
			// = 1, the 90 row, so UP becomes LEFT; 315 gives 360/90 = 4, which wraps to row 0.
			if (direction != UNKNOWN) {
				// Calculate the angle position the user is watching from.
				// Defined by the rounded angle; angles near 360 wrap to 0.
				int anglePos = (((int)(angle + 0.5) % 360 + 45) / 90) % 4;
				// Get the direction that the key gives relative to the angle
				// position the user is watching from.
				int translatedDirection = translations[anglePos][direction];
				keyCode = keyCodes[translatedDirection][keyVariant];
			}
			return keyCode;
		}
	}

    /**
     * Class JRotator
     *
     * Constructs the panel and swing components making up the rotator
     * panel, with a slider and a snap checkbox for easy rotation, and
     * assigns them to the JRotatedPanel.
     */
    static class JRotator extends JPanel {
        private JRotatedPanel rotatedPanel;
        private boolean showHonourSizeCheckbox;
        private boolean initialSnapValue;
		private int step; 
		private int snapStep; 
        
        /**
         * Used only as the slider's minor tick spacing; snapping uses snapStep.
         */
        private static final int SNAP_STEP = 15;
        
        /**
         * Constructor for this JRotator-panel. Take the rotatedPanel and some
         * parameters for customizing the appearance. 
         * @param rotatedPanel JRotatedPanel to which the controls are
         * supposed to be connected
         * @param showHonourSizeCheckbox True if the checkbox that toggles
         * "honour size" should be shown
         * @param initialSnapValue Initial value for snap (checkbox should be
         * initialized to this value) 
         * @param step the angle step used
         * @param snapStep the angle step used when snap checkbox is set
         */
        JRotator(JRotatedPanel rotatedPanel, 
        		boolean showHonourSizeCheckbox,
	    		boolean initialSnapValue,
				int step, 
				int snapStep) {
        	
            this.rotatedPanel = rotatedPanel;
            this.showHonourSizeCheckbox = showHonourSizeCheckbox;
            this.initialSnapValue = initialSnapValue;
			this.step = step; 
			this.snapStep = snapStep; 
            
			setupRotatedPanel();
        }

        /**
         * Sets up the panel with other sub-components. 
         */
        private void setupRotatedPanel() {
        	final int SNAP_CHECKBOX_WIDTH = 80;
        	final int CTRL_HEIGHT = 50;
        	final int CTRL_WIDTH = 400;
        	final int CTRL_HGAP = 5;
        	final int CTRL_VGAP = 5;
        	final int SLIDER_WIDTH = 300;
        	
            setLayout(new BorderLayout());
            JPanel ctrlPanel = new JPanel();
            ctrlPanel.setPreferredSize(new Dimension(CTRL_WIDTH, CTRL_HEIGHT));
            ctrlPanel.setMinimumSize(new Dimension(CTRL_WIDTH, CTRL_HEIGHT));
            ctrlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, CTRL_HGAP, CTRL_VGAP));
 	        JCheckBox snap = new JCheckBox("Snap", initialSnapValue);
 	        snap.setMinimumSize(new Dimension(SNAP_CHECKBOX_WIDTH, CTRL_HEIGHT - 2 * CTRL_VGAP));
 	        // Not focusable, so clicking it leaves focus in the rotated contents and arrow keys
 	        // stay redirected.
 	        snap.setFocusable(false);
            ctrlPanel.add(snap);
 	        // Rounded to whole degrees for the slider.
 	        JSlider slider = createSlider(snap, (int)(rotatedPanel.getAngle() + 0.5));
 	        slider.setMinimumSize(new Dimension(SLIDER_WIDTH, CTRL_HEIGHT - 2 * CTRL_VGAP));
            ctrlPanel.add(slider);
            add(ctrlPanel, BorderLayout.NORTH);
            // Moves the rotated panel into this rotator, below the controls.
            add(rotatedPanel, BorderLayout.SOUTH);
            hookChangeListenerToRotatedPanel(slider);
        }
        
        /** 
         * Hooks a change listener to the rotated panel, so that
         * it can update the slider when an angle change is made.
         */
        private void hookChangeListenerToRotatedPanel(final JSlider sliderToUpdate) {
			rotatedPanel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int angleToShow = 
							(int)(rotatedPanel.getAngle() + 0.5);
					// Maps 0..360 onto the slider range -180..180, e.g. 270 shows as -90.
					if (angleToShow > 180) {
						angleToShow = angleToShow - 360;
					}
					rotatedPanel.getHonourSize();
					// setValue fires the slider listener only if the value changes; that listener
					// calls setAngle, which returns at once when the snapped angle equals the
					// current one.
					sliderToUpdate.setValue(angleToShow);
				}
			});
        }

        private JSlider createSlider(
                final JCheckBox snap, 
                int defaultAngle) {
	        final JSlider slider = new JSlider(JSlider.HORIZONTAL, -180, 180, defaultAngle);
	        slider.setMinorTickSpacing(SNAP_STEP);
	        slider.setMajorTickSpacing(90);
	        slider.setPaintTicks(true);
	        slider.setPaintLabels(true);
	        // Not focusable, for the same reason as the snap checkbox.
	        slider.setFocusable(false);
	        add(slider);
	        slider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                	int sliderVal = slider.getValue();
                	// Back to 0..360 for setAngle, e.g. -90 becomes 270.
                	if (sliderVal < 0) {
                		sliderVal += 360;
                	}
                    int theStep = snap.isSelected() ? snapStep : step;
                    // Rounds to the nearest multiple of the step, e.g. with step 15: 22 gives 15,
                    // 23 gives 30, 359 gives 360. The step must be positive; 0 throws
                    // ArithmeticException.
                    int angle = (sliderVal + theStep / 2) / theStep * theStep;
                    rotatedPanel.setAngle(angle);
                }
            });
            return slider;
        }
    }
}
