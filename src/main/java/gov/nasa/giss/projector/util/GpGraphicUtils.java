/*
 * Builds java.awt strokes from a line style, a percent weight and a scale. Both public methods
 * differ only in cap and join, and both go through createStroke. createStroke rounds the width
 * with roundedWidth and then scales the style's dash pattern by the width or the scale, whichever
 * is larger.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.map.gfx.StrokeStyle;

import java.awt.BasicStroke;

/**
 * Strokes for the map's overlays, grid and border.
 * <p>
 * Weights are in percent of a base line width of one pixel (point, when
 * printing), so weight 150 at scale 1 is 1.5 wide. The width is rounded to
 * a quarter pixel, so neighbouring weights do not give slightly different
 * widths that alias differently, and the same weight gives the same width
 * on screen and in output at the same scale.
 */
public final class GpGraphicUtils
{
	/** Widths are rounded to multiples of 1/WIDTH_STEPS. */
	private static final float WIDTH_STEPS = 4f;

	private GpGraphicUtils() { }

	/**
	 * Stroke with round caps and joins, for overlay outlines and the border.
	 *
	 * @param style line style (dash pattern)
	 * @param weightPct weight in percent
	 * @param scale line width scaling, e.g. output width over screen width
	 * @return the stroke
	 */
	public static BasicStroke roundStroke(StrokeStyle style, int weightPct, float scale)
	{
		return createStroke(style, weightPct, scale,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	/**
	 * Stroke with butt caps and mitre joins, for the grid.
	 *
	 * @param style line style (dash pattern)
	 * @param weightPct weight in percent
	 * @param scale line width scaling
	 * @return the stroke
	 */
	public static BasicStroke buttMiterStroke(StrokeStyle style, int weightPct, float scale)
	{
		return createStroke(style, weightPct, scale,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	}

	/**
	 * Rounded stroke width for a weight and scale.
	 *
	 * @param weightPct weight in percent
	 * @param scale line width scaling
	 * @return width, at least a quarter pixel for any positive weight, 0 otherwise
	 */
	static float roundedWidth(int weightPct, float scale)
	{
		// A zero width gives BasicStroke's thinnest device line; it is used for a non-positive
		// weight or scale.
		if (weightPct <= 0 || scale <= 0)
			return 0f;
		float w = weightPct / 100f * scale;
		// E.g. weight 130 at scale 1: 1.3 × 4 = 5.2 rounds to 5, giving 1.25. Weight 10 at scale
		// 0.5 gives 0.05, which rounds to 0 and is then raised to 0.25 by the next line.
		w = Math.round(w * WIDTH_STEPS) / WIDTH_STEPS;
		return Math.max(w, 1f / WIDTH_STEPS);
	}

	private static BasicStroke createStroke(StrokeStyle style, int weightPct, float scale,
		int cap, int join)
	{
		float width = roundedWidth(weightPct, scale);
		// Dashes grow with the line width, but never get shorter than at scale 1,
		// so thin lines keep readable dashes.
		float[] dash = (style == null) ? null
			: style.getScaledPattern(Math.max(width, Math.max(scale, 0f)));
		// A single entry would dash the line on and off at that length: treat it
		// (SOLID) and a missing pattern (NONE) as a plain line.
		if (dash == null || dash.length < 2 || !hasPositive(dash))
			return new BasicStroke(width, cap, join, 10f);
		// Phase 0 starts every path at the beginning of the dash pattern.
		return new BasicStroke(width, cap, join, 10f, dash, 0f);
	}

	private static boolean hasPositive(float[] dash)
	{
		for (float d : dash)
			{
			if (d > 0)
				return true;
			}
		return false;
	}
}
