/*
 * Describes where a component sits in a FlexingGridLayout grid: a rectangle of cells (column, row,
 * columns spanned, rows spanned), a horizontal and a vertical alignment fraction, and a fill flag.
 * Every constructor that takes coordinates delegates to the seven-argument one. The int forms
 * default to LEFT and MIDDLE, while the Point and Rectangle forms default to CENTER and MIDDLE.
 */
package net.renvovel.ui;

import java.awt.Point;
import java.awt.Rectangle;

public class FGConstraint {

	/**
	 * Alignments are fractions of the spare space in a cell: 0 puts the component at the left or
	 * top and 1 at the right or bottom. FILL lies outside that range, and the layout handles it
	 * separately.
	 */
	public static final double LEFT	     =  0.0;
	public static final double CENTER    =  0.5;
	public static final double RIGHT     =  1.0;
	public static final double FILL      = -1.0;

	public static final double TOP	     =  0.0;
	public static final double MIDDLE    =  0.5;
	public static final double BOTTOM    =  1.0;
	
	public static final double NOT_SET   = -9999.0;
	
	/**
	 * The no-argument constructor therefore places a component at column 1, row 1, one cell in
	 * size, not at the origin; each instance gets its own copy.
	 */
	private static final Rectangle DEFAULT_LOCATION = new Rectangle(1, 1, 1, 1);
	
	private double hAlignment_ = LEFT;
	private double vAlignment_ = MIDDLE;
	private final Rectangle location_ = new Rectangle(DEFAULT_LOCATION);

	private boolean fill_;

	public FGConstraint() { /*nop*/ }
	public FGConstraint(int x, int y) 							  				    {this(x, y, 1, 1, LEFT, MIDDLE, false);}
	public FGConstraint(int x, int y, int width, int height) 					    {this(x, y, width, height, LEFT, MIDDLE, false);}
	public FGConstraint(int x, int y, int width, int height, boolean fill) 			{this(x, y, width, height, LEFT, MIDDLE, fill);}
	public FGConstraint(int x, int y, int width, int height,
			double hAlignment, double vAlignment) 								    {this(x, y, width, height, hAlignment, vAlignment, false);}
	public FGConstraint (int x, int y, double hAlignment) 						    {this(x, y, hAlignment, MIDDLE);}
	public FGConstraint (int x, int y, double hAlignment, double vAlignment) 	    {this(x, y, 1, 1, hAlignment, vAlignment, false);}
	public FGConstraint (Point p) 								  				    {this(p.x, p.y, 1, 1, CENTER, MIDDLE, false);}
	public FGConstraint (Point p, boolean fill)									    {this(p.x, p.y, 1, 1, CENTER, MIDDLE, fill);}
	public FGConstraint (Point p, double hAlignment, double vAlignment) 		    {this(p.x, p.y, 1, 1, hAlignment, vAlignment, false);}
	public FGConstraint (Rectangle r) 											    {this(r.x, r.y, r.width, r.height, CENTER, MIDDLE, false);}
	public FGConstraint (Rectangle r, boolean fill)								    {this(r.x, r.y, r.width, r.height, CENTER, MIDDLE, fill);}
	public FGConstraint (Rectangle r, double hAlignment, double vAlignment)         {this(r.x, r.y, r.width, r.height, hAlignment, vAlignment, false);}
	public FGConstraint (Rectangle r, double hAlignment, double vAlignment, boolean fill)    {this(r.x, r.y, r.width, r.height, hAlignment, vAlignment, fill);}
	public FGConstraint (int x, int y, int width, int height, double hAlignment, double vAlignment, boolean fill) {
		location_.x = x;
		location_.y = y;
		location_.width = width;
		location_.height = height;
		hAlignment_ = hAlignment;
		vAlignment_ = vAlignment;
		fill_ = fill;
	}

	/**
	 * Returns the stored rectangle itself, so changes made through it alter this constraint even
	 * after the layout has checked it.
	 */
	public Rectangle getLocation() {return location_;}
	public double getHAlignment() {return hAlignment_;}
	public double getVAlignment() {return vAlignment_;}
	public boolean isFill() {return fill_;}

}
