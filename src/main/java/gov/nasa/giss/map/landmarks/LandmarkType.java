/*
 * A fixed set of landmark kinds, each with a default AWT colour and an integer rank for sorting.
 * The ranks run 0 to 6 in declaration order, so sorting by rank gives the same order as sorting by
 * ordinal.
 */
package gov.nasa.giss.map.landmarks;

import java.awt.Color;

/**
 * Kinds of landmark, each with a default colour and a sort order (lower sorts first).
 */
public enum LandmarkType
{
	ACTIVE_LANDER(0, Color.GREEN),
	PLANNED_LANDER(1, Color.CYAN),
	CRASH_SITE(2, Color.RED),
	PAST_LANDER(3, Color.YELLOW),
	FEATURE(4, Color.WHITE),
	REGION(5, Color.ORANGE),
	UNKNOWN(6, Color.LIGHT_GRAY),
	;

	private final int sortOrder_;
	private final Color color_;

	private LandmarkType(final int sortOrder, final Color color)
	{
		sortOrder_ = sortOrder;
		color_ = color;
	}

	/**
	 * @return default colour for landmarks of this type
	 */
	public Color getColor()
	{
		return color_;
	}

	/**
	 * @return rank when sorting by type; lower first
	 */
	public int getSortOrder()
	{
		return sortOrder_;
	}
}
