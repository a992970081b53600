/*
 * Keeps the single root piece and the parent link between them in step. attach first detaches the
 * piece from wherever it was and detaches any current plot, then records the piece and makes this
 * holder its parent; detach undoes both. Every change revalidates, since the preferred size
 * follows the plot, and then repaints.
 */
package gov.nasa.giss.graphics.plot;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.JPanel;

/**
	The Swing component that shows a plot: it holds one root PlotPiece and paints it at the
	piece's own bounds, clipped to the component. Pieces of the plot reach it through
	PlotPiece.getPlotHolder() and call repaint() when they change. Its preferred size is the
	plot's size unless one has been set.
*/
@SuppressWarnings( "serial" )
public class PlotHolder extends JPanel implements PlotPieceContainer
{
	/** The root piece shown, or null. */
	private PlotPiece plot_;

	/**
		Constructs an empty PlotHolder.
	*/
	public PlotHolder()
	{
		// No layout manager: the plot is painted directly rather than laid out.
		super( null );
	}

	/**
		Constructs a PlotHolder showing the given plot.
		@param plot The root piece.
	*/
	public PlotHolder( PlotPiece plot )
	{
		this();
		attach( plot );
	}

	/**
		Returns the root piece shown, or null.
	*/
	public PlotPiece getPlot()
	{
		return plot_;
	}

	/**
		Shows the given piece as the plot, in place of any earlier one.
	*/
	@Override
	public void attach( PlotPiece piece )
	{
		Objects.requireNonNull( piece, "PlotPiece cannot be null" );
		// Re-attaching the current plot passes through its detach here, so it ends up shown once.
		PlotPieceContainer oldParent = piece.getParent();
		if( oldParent != null )
			oldParent.detach( piece );
		if( plot_ != null )
			detach( plot_ );
		plot_ = piece;
		piece.setParent( this );
		revalidate();
		repaint();
	}

	/**
		Stops showing the given piece if it is the plot.
	*/
	@Override
	public boolean detach( PlotPiece piece )
	{
		if( piece == null || piece != plot_ )
			return false;
		plot_ = null;
		piece.setParent( null );
		revalidate();
		repaint();
		return true;
	}

	/**
		Returns the set preferred size, or else the plot's size.
	*/
	@Override
	public Dimension getPreferredSize()
	{
		if( isPreferredSizeSet() || plot_ == null )
			return super.getPreferredSize();
		return plot_.getSize();
	}

	/**
		Paints the background, then the plot (printing it when the component is being printed).
	*/
	@Override
	protected void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		if( plot_ == null )
			return;
		// A copy, so the clip and translation don't carry over to the painting of borders and
		// children. It is disposed in finally even if the piece throws.
		Graphics2D g2d = (Graphics2D)g.create();
		try
		{
			Rectangle r = plot_.getBounds();
			g2d.clipRect( 0, 0, getWidth(), getHeight() );
			// The piece draws in its own coordinates: with bounds at (10, 20), its point (0, 0)
			// lands at (10, 20) in the component.
			g2d.translate( r.x, r.y );
			if( isPaintingForPrint() )
				plot_.print( g2d );
			else
				plot_.paint( g2d );
		}
		finally
		{
			g2d.dispose();
		}
	}
}
