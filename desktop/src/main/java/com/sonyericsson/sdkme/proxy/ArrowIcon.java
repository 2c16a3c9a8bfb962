package com.sonyericsson.sdkme.proxy;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class ArrowIcon extends ImageIcon implements SwingConstants{

	private static final long serialVersionUID = -8238941257591130280L;

	int orientation = RIGHT;
	
	public ArrowIcon(URL url, int orientation) {
		super( url );
		this.orientation =  orientation;
		
	}
	

	/**
	 * RIGHT draws the image unchanged at (x, y); any other orientation takes the mirrored branch.
	 */
	public void paintIcon( Component c, Graphics g, int x, int y ) {		
		if ( orientation == RIGHT ){
			g.drawImage( this.getImage(),
	        	         x, y,	         
	                     x + this.getIconWidth(),
	                     y + this.getIconHeight(),
	        	         0,0, // sx1,sy1,
	        	         this.getIconWidth(),
	                     this.getIconHeight(),
	  	    	         c.getBackground(),
	  	    	         this.getImageObserver());
		} else {
			// The destination corners run from (x + width, y + height) to (x, y) while the source runs the
			// other way, so drawImage flips the image horizontally and vertically.
			g.drawImage( this.getImage(),
			        	 x + this.getIconWidth(), y + this.getIconHeight(),
			        	 x, y,
			             0,0, // sx1,sy1,
			        	 this.getIconWidth(),
			             this.getIconHeight(),	        	 
			             c.getBackground(),	        	 
			             this.getImageObserver());
		}		   		    		         
	}
}
