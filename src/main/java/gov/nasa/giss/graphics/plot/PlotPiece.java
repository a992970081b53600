package gov.nasa.giss.graphics.plot;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.graphics.GPrintable;
import gov.nasa.giss.graphics.GraphicUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	A visual component of a plot.
*/
public class PlotPiece
	implements GPrintable, ImageObserver, PlotPieceContainer
{
	/** Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );

	/** Container that houses this PlotPiece, or whatever it appears in. */
	private PlotPieceContainer parent_;

	/** Sub-plot pieces. */
	private ArrayList<PlotPiece> children_;

	/** Margins, applied when filling the background. */
	private PlotPieceMargins margins_ = new PlotPieceMargins();

	/** Background color, where opaque. */
	private Color background_ = Color.WHITE;

	/** Foreground color. */
	private Color foreground_ = Color.BLACK;

	/** Position of the upper left corner. */
	private int x_, y_;

	/** Size. */
	private int width_, height_;

	/** Visible flag. */
	private boolean visible_ = true;

	/** Opaque flag. If not, the background color is ignored. */
	private boolean opaque_ = true;

	/** Clipping flag.  If true, this component's graphics are not restricted to its parent's bounds. */
	private boolean noClip_;

	/** Font property. */
	private Font font_;

	/**
		Constructs a new PlotPiece.
	*/
	public PlotPiece()
	{
		setFont( new Font( "SansSerif", 0, 9 ) );
	}

	/**
		Returns this PlotPiece's bounds inside its parent container.
	*/
	public Rectangle getBounds()
	{
		return new Rectangle( x_, y_, width_, height_ );
	}

	/**
		Sets this PlotPiece's bounds inside its parent container.
	*/
	public void setBounds( int x, int y, int width, int height )
	{
		setLocation( x, y );
		setSize( width, height );
	}

	/**
		Sets this PlotPiece's bounds inside its parent container.
		@param r Bounds specified as a rectangle.
	*/
	public void setBounds( Rectangle r )
	{
		setBounds( r.x, r.y, r.width, r.height );
	}

	/**
		Returns the location of this PlotPiece's upper left corner inside its parent container.
	*/
	public Point getLocation()
	{
		return new Point( x_, y_ );
	}

	/**
		Sets the location of this PlotPiece.
	*/
	public void setLocation( int x, int y )
	{
		x_ = x;
		y_ = y;
	}

	/**
		Returns this PlotPiece's width.
	*/
	public int getWidth()
	{
		return width_;
	}

	/**
		Returns this PlotPiece's height.
	*/
	public int getHeight()
	{
		return height_;
	}

	/**
		Returns this PlotPiece's size.
	*/
	@Override
	public Dimension getSize()
	{
		return new Dimension( width_, height_ );
	}

	/**
		Sets this PlotPiece's size.
	*/
	public void setSize( int width, int height )
	{
		width_ = width;
		height_ = height;
	}

	/**
		Sets this PlotPiece's size.
	*/
	public void setSize( Dimension d )
	{
		setSize( d.width, d.height );
	}

	/**
		Sets all margins to the same value.
		@param margin Margin.
	*/
	public void setMargins( int margin )
	{
		setMargins( margin, margin, margin, margin );
	}

	/**
		Sets the margins.
		@param left Left margin in pixels.
		@param top Top margin in pixels.
		@param right Right margin in pixels.
		@param bottom Bottom margin in pixels.
	*/
	public void setMargins( int left, int top, int right, int bottom )
	{
		margins_.setMargins( left, top, right, bottom );
	}

	/**
		Returns the margins.
	*/
	public PlotPieceMargins getMargins()
	{
		// Returns a copy, so changing the result does not change this piece's margins.
		return new PlotPieceMargins( margins_.left, margins_.top, margins_.right, margins_.bottom );
	}

	/**
		Returns the visibility of this component.
	*/
	public boolean isVisible()
	{
		return visible_;
	}

	/**
		Shows or hides this component.
	*/
	public void setVisible( boolean vis )
	{
		visible_ = vis;
	}

	/**
		Returns true if the background is set to be opaque and therefore covers anything
		that was drawn by components beneath it.
		@return opaque
	*/
	public boolean isOpaque()
	{
		return opaque_;
	}

	/**
		Sets the opacity of the background.
		@param opaque Whether the background should be opaque.
	*/
	public void setOpaque( boolean opaque )
	{
		opaque_ = opaque;
	}

	/**
		Returns the clipping state. When disabled, this component can draw outside the bounds of its parent.
		@return noclip State of clipping override.
	*/
	public boolean isClippingDisabled()
	{
		return noClip_;
	}

	/**
		Sets the clipping state. When disabled, this component can draw outside the bounds of its parent.
		@param noclip True to disable clipping, false otherwise.
	*/
	public void setClippingDisabled( boolean noclip )
	{
		noClip_ = noclip;
	}

	/**
		Returns the background color. If not set, the parent's background is returned.
	*/
	@Override
	public Color getBackground()
	{
		// A null background is resolved through the parent, so this needs a parent whenever the
		// background is null.
		if( background_ == null )
			return getParent().getBackground();
		return background_;
	}

	/**
		Sets the background color. Note: this changes the foreground color to a complementary color.
	*/
	public void setBackground( Color c )
	{
		background_ = c;
		// Setting null keeps the previous foreground color.
		if( c != null )
			foreground_ = ColorUtils.getXORColor( c );
	}

	/**
		Returns the foreground color.
	*/
	@Override
	public Color getForeground()
	{
		return foreground_;
	}

	/**
		Sets the foreground color.
	*/
	protected void setForeground( Color c )
	{
		foreground_ = c;
	}

	/**
		Returns the font.
	*/
	@Override
	public Font getFont()
	{
		return font_;
	}

	/**
		Sets the font.
	*/
	public void setFont( Font font )
	{
		font_ = font;
	}

	/**
		Returns the parent plot piece of this piece, or null if has none.
	*/
	public PlotPieceContainer getParent()
	{
		return parent_;
	}

	/**
		Returns a parent plot piece's children, or null if has none.
	*/
	protected ArrayList<PlotPiece> getChildren()
	{
		return children_;
	}

	/**
		Sets this piece's parent container.
		@param parent Parent for this PlotPiece.
	*/
	public void setParent( PlotPieceContainer parent )
	{
		parent_ = parent;
	}

	/**
		Adds a child, detaching it from its previous parent first.
	*/
	@SuppressWarnings( "ucd" )
	@Override
	public void attach( PlotPiece piece )
	{
		Objects.requireNonNull( piece, "PlotPiece cannot be null" );

		// Detaching from the old parent first keeps a piece in at most one children list.
		PlotPieceContainer oldParent = piece.getParent();
		if( oldParent != null )
			oldParent.detach( piece );
		// Children are created lazily, so getChildren returns null until the first attach.
		if( children_ == null )
			children_ = new ArrayList<>( 10 );
		children_.add( piece );
		piece.setParent( this );
	}

	/**
		Removes a child from this container. Returns true if it was removed.
	*/
	@Override
	public boolean detach( PlotPiece piece )
	{
		Object oldParent = piece.getParent();
		// Only detaches pieces whose parent is this object; anything else returns false and is
		// left untouched.
		if( oldParent == null || oldParent != this )
			return false;
		if( children_.indexOf( piece ) > -1 )
		{
			children_.remove( piece );
			piece.setParent( null );
			return true;
		}
		return false;
	}

	/**
		Returns true if this PlotPiece is the root.
	*/
	@SuppressWarnings( "ucd" )
	public boolean isPlotRoot()
	{
		if( parent_ == null )
			return true;

		if( parent_ instanceof PlotHolder )
			return true;

		return false;
	}

	/**
		Returns the root PlotPiece of this PlotPiece.
	*/
	@SuppressWarnings( "ucd" )
	public PlotPiece getPlotRoot()
	{
		if( parent_ == null || parent_ instanceof PlotHolder )
			return this;

		// Any parent that is not a PlotHolder is cast to PlotPiece; another container type throws
		// ClassCastException.
		return ( (PlotPiece)parent_ ).getPlotRoot();
	}

	/**
		Returns the plot holder that is the ancestor of this PlotPiece, or null if there is not one.
	*/
	public PlotHolder getPlotHolder()
	{
		if( parent_ == null )
			return null;
		if( parent_ instanceof PlotHolder )
			return (PlotHolder)parent_;

		return ( (PlotPiece)parent_ ).getPlotHolder();
	}

	/**
		Draws this PlotPiece on the given Graphics2D instance.
	*/
	@Override
	public void paint( Graphics2D g2d )
	{
		// Visibility is checked here and in print, but not in paint(BufferedImage) or
		// paint(Graphics2D, boolean).
		if( !visible_ )
			return;

		paint( g2d, false );
	}

	/**
		Paints this PlotPiece's contents into the given image.
	*/
	@Override
	public void paint( BufferedImage img )
	{
		Graphics2D g2d = img.createGraphics();
		GraphicUtils.antialias( g2d );
		// Sets a clip on the new graphics, so paint does not hit the null-clip path and children
		// can be clipped to the image.
		g2d.setClip( new Rectangle( 0, 0, getWidth(), getHeight() ) );
		paint( g2d, true );
		g2d.dispose();
	}

	/**
		Draws this PlotPiece on the given Graphics2D instance.
	*/
	@Override
	public void print( Graphics2D g2d )
	{
		if( !visible_ )
			return;

		paint( g2d, true );
	}

	/**
		Paints this PlotPiece, customizable by subclasses.
		@param g2d Graphics object.
		@param printing True if printing, false if displaying.
	*/
	protected void paint( Graphics2D g2d, boolean printing )
	{
		// Runs even for zero-sized pieces, because the size check comes after it.
		prepareToPaint();

		// Warn if the graphics object has a null clipping square.

		Rectangle clip = g2d.getClipBounds();
		if( clip == null )
		{
			LOGGER.warn( "Null clip rect for plot piece." );
			LOGGER.warn( "Did you create a graphics object but forget to set its clip?" );
		}

		// If this PlotPiece's bounds are zero, don't bother drawing.

		Rectangle rr = getBounds();
		// Only a zero width or height skips drawing; negative sizes go on to the paint steps.
		if( rr.width == 0 || rr.height == 0 )
			return;

		// Draw background, this PlotPiece, and its children.

		paintBackground( g2d, printing );
		paintPiece( g2d, printing );
		paintChildren( g2d, printing );
	}

	/**
		Method for performing any computations needed prior to painting the piece.
	*/
	protected void prepareToPaint()
	{
		return;
	}

	/**
		Draws this PlotPiece's background if it is opaque. Subclasses can override this to change filling behavior.
		@param g2d The graphics.
		@param printing True if printing.
	*/
	protected void paintBackground( Graphics2D g2d, boolean printing )
	{
		if( opaque_ )
		{
			// Fills the area inside the margins in this piece's own coordinates. Width 100 with
			// left 5 and right 10 fills 85 pixels starting at x 5.
			int w = width_ - margins_.left - margins_.right;
			int h = height_ - margins_.top - margins_.bottom;
			// Uses getBackground, so a null background is resolved to the parent's color
			// here.
			g2d.setColor( getBackground() );
			GraphicUtils.fillRect( g2d, margins_.left, margins_.top, w, h );
		}
	}

	/**
		Paints the content of this PlotPiece. Subclasses can override this to change the painting behavior.
		@param g2d The drawing object.
		@param printing True if printing.
	*/
	protected void paintPiece( Graphics2D g2d, boolean printing )
	{}

	/**
		Paints the children of this PlotPiece. Subclasses can override this to change the painting behavior.
		@param g2d The drawing object.
		@param printing True if printing.
	*/
	protected void paintChildren( Graphics2D g2d, boolean printing )
	{
		if( children_ == null )
			return;

		// If the graphics object has a null clipping square, children are painted without clipping.

		Rectangle clip = g2d.getClipBounds();
		if( clip == null )
		{
			LOGGER.warn( "Null clip rect for plot piece." );
			LOGGER.warn( "Will not be able to set a clipping region when instructing child pieces to paint themselves." );
		}

		for( PlotPiece child : children_ )
		{
			// If the piece is not visible, don't bother.

			if( !child.isVisible() )
				continue;

			// If the piece's bounds are zero, don't bother.

			Rectangle rr = child.getBounds();
			if( rr.width == 0 || rr.height == 0 )
				continue;

			if( clip != null )
			{
				// If the piece's bounds don't intersect with the graphics object's clip,
				// it won't be visible, so don't bother.

				if(
					rr.x > clip.x + clip.width || rr.x + rr.width < clip.x ||
					rr.y > clip.y + clip.height || rr.y + rr.height < clip.y
					)
					continue;

				if( !child.isClippingDisabled() )
				{
					// Set a clip equal to the intersection between the piece's bounds and our own clip.

					Rectangle ri = clip.intersection( rr );
					if( ri.width == 0 || ri.height == 0 )
						continue;
					// The clip is given in parent coordinates before the translate, and the
					// translate shifts it with the origin. A child with clipping disabled keeps
					// the clip this piece was given.
					g2d.setClip( ri );
				}
			}

			// Move the graphics into the piece's coordinate system, draw it, and move it back.

			g2d.translate( rr.x, rr.y );
			child.paint( g2d, printing );
			g2d.translate( -rr.x, -rr.y );
			// Restores this piece's clip after every child, so one child's clip never carries over
			// to the next. A null clip clears clipping.
			g2d.setClip( clip );
		}
	}

	/**
		Returns a new image of this PlotPiece's contents.
	*/
	@Override
	public BufferedImage getImage()
	{
		LOGGER.trace( "w {}, h {}", getWidth(), getHeight() );
		// TYPE_INT_RGB has no alpha, so areas left unpainted stay black. A zero width or height
		// makes the BufferedImage constructor throw.
		BufferedImage img = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB );
		paint( img );
		return img;
	}

	/**
		Doesn't do anything; always returns false.
	*/
	@Override
	public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
	{
		// Returning false tells the image producer that no further updates are wanted.
		return false;
	}
}
