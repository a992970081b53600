package gov.nasa.giss.graphics.plot;

import java.awt.Color;

/**
	Something that holds PlotPieces: a PlotPiece with children, or a PlotHolder showing a plot.
*/
public interface PlotPieceContainer
{
	/**
		Adds a piece to this container, detaching it from its previous one.
		@param piece The piece to add.
	*/
	void attach( PlotPiece piece );

	/**
		Removes a piece from this container.
		@param piece The piece to remove.
		@return true if the piece was in this container and was removed.
	*/
	boolean detach( PlotPiece piece );

	/**
		Returns the background color, which pieces without their own inherit.
	*/
	Color getBackground();
}
