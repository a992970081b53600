package gov.nasa.giss.graphics.plot;

/**
	Collection class for margins.
*/
public class PlotPieceMargins
{
	/** Left margin. */
	public int left;

	/** Top margin. */
	public int top;

	/** Right margin. */
	public int right;

	/** Bottom margin. */
	public int bottom;

	/**
		Constructs a new PlotPieceMargins with default margin, zero.
	*/
	public PlotPieceMargins()
	{
		this( 0, 0, 0, 0 );
	}

	/**
		Constructs a new PlotPieceMargins with same margin all around.
		@param margin All four margins.
	*/
	public PlotPieceMargins( int margin )
	{
		// Fields are public and unchecked, so negative or oversized margins are accepted as given.
		this( margin, margin, margin, margin );
	}

	/**
		Constructs a new PlotPieceMargins with same margin for opposite sides.
		@param vmargin Left and right margins.
		@param hmargin Top and bottom margins.
	*/
	public PlotPieceMargins( int vmargin, int hmargin )
	{
		// vmargin goes to left and right, hmargin to top and bottom; (5, 10) gives left 5, top 10,
		// right 5, bottom 10.
		this( vmargin, hmargin, vmargin, hmargin );
	}

	/**
		Constructs a new PlotPieceMargins with different margin for all four sides.
		@param left Left margin.
		@param top Top margin.
		@param right Right margin.
		@param bottom Bottom margin.
	*/
	public PlotPieceMargins( int left, int top, int right, int bottom )
	{
		setMargins( left, top, right, bottom );
	}

	/**
		Sets the margins.
	*/
	public void setMargins( int left, int top, int right, int bottom )
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public String toString()
	{
		// Margins (1, 2, 3, 4) print as "[L 1, T 2, R 3, B 4]".
		return
			"[L " + left +
			", T " + top +
			", R " + right +
			", B " + bottom +
			"]";
	}
}
