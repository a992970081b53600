/*
 * Holds fixed look values for a striped table: row stripe colours, text colour, grid colour and
 * line switches, plus the header theme. The constructor rejects empty stripes and a null header
 * theme and copies the stripe array, so getBackground always has a stripe to index. A shared
 * graphite instance is built lazily under the class lock.
 */
package gov.nasa.giss.ui.table;

import java.awt.Color;

/**
TableTheme holds the look of a striped table: alternating row backgrounds,
text colour, grid colour and lines, and the header theme.
*/
public class TableTheme
{
	/**
	 * Built on the first call to getMacosGraphiteTheme and then shared by every caller.
	 */
	private static TableTheme graphiteTheme_;

	private final Color[] stripes_;
	private final Color foreground_;
	private final Color gridColor_;
	private final boolean showVerticalLines_;
	private final boolean showHorizontalLines_;
	private final TableHeaderTheme headerTheme_;

	/**
	Creates theme.
	@param stripes Row backgrounds, used in turn from row 0; at least one
	@param foreground Text colour of unselected cells
	@param gridColor Colour of grid lines
	@param showVerticalLines If lines are drawn between columns
	@param showHorizontalLines If lines are drawn between rows
	@param headerTheme Theme of the headers
	*/
	public TableTheme(
		Color[] stripes,
		Color foreground,
		Color gridColor,
		boolean showVerticalLines,
		boolean showHorizontalLines,
		TableHeaderTheme headerTheme)
	{
		if (stripes == null || stripes.length == 0)
			throw new IllegalArgumentException("At least one row color is needed");
		if (headerTheme == null)
			throw new IllegalArgumentException("Header theme cannot be null");
		// A copy, so later changes to the caller's array do not change the stripes. foreground and
		// gridColor are not checked and may be null.
		stripes_ = stripes.clone();
		foreground_ = foreground;
		gridColor_ = gridColor;
		showVerticalLines_ = showVerticalLines;
		showHorizontalLines_ = showHorizontalLines;
		headerTheme_ = headerTheme;
	}

	/**
	Returns the striped theme of macOS tables with the graphite header.
	@return Shared theme
	*/
	public static synchronized TableTheme getMacosGraphiteTheme()
	{
		if (graphiteTheme_ == null)
		{
			// Two stripes alternate from white on row 0, vertical grid lines are on and horizontal
			// ones off, and the header uses the shared graphite header theme.
			graphiteTheme_ = new TableTheme(
				new Color[] { Color.WHITE, new Color(0xf0f0f0) },
				Color.BLACK,
				new Color(0xd9d9d9),
				true,
				false,
				TableHeaderTheme.getMacosGraphiteTheme());
		}
		return graphiteTheme_;
	}

	public TableHeaderTheme getHeaderTheme()
	{
		return headerTheme_;
	}

	public Color getGridColor()
	{
		return gridColor_;
	}

	public boolean getShowVerticalLines()
	{
		return showVerticalLines_;
	}

	public boolean getShowHorizontalLines()
	{
		return showHorizontalLines_;
	}

	/**
	Returns the background of a view row; the stripes repeat down the table,
	also past its last row.
	@param row View row
	@return Row background
	*/
	public Color getBackground(int row)
	{
		// floorMod keeps the index in range for any row: with two stripes, row 3 gives 1 and row
		// -1 also gives 1, where % would give -1.
		return stripes_[Math.floorMod(row, stripes_.length)];
	}

	public Color getForeground()
	{
		return foreground_;
	}
}
