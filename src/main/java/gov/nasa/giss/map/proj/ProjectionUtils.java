/*
 * Static helpers that projections use to draw outlines: an ellipse given by its centre and
 * semi-axes, and a rectangle given by its corner and size. Two further helpers rebuild a
 * BasicStroke with new cap and join styles while keeping its width and dash pattern; any other
 * kind of Stroke is returned unchanged.
 */
package gov.nasa.giss.map.proj;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Drawing helpers shared by the projections.
 */
public final class ProjectionUtils
{
	private ProjectionUtils()
	{
		// static methods only
	}

	/**
	 * Draw the outline of an ellipse.
	 * @param g graphics
	 * @param cx center x
	 * @param cy center y
	 * @param rx semi-axis in x
	 * @param ry semi-axis in y
	 */
	public static void drawEllipse(Graphics2D g, double cx, double cy, double rx, double ry)
	{
		// Ellipse2D wants the bounding box, so the centre is shifted back by the semi-axes. For
		// example, centre (100, 50) with rx 30 and ry 20 gives the box (70, 30, 60, 40).
		g.draw(new Ellipse2D.Double(cx - rx, cy - ry, 2.0 * rx, 2.0 * ry));
	}

	/**
	 * Draw the outline of a rectangle.
	 * @param g graphics
	 * @param x left edge
	 * @param y top edge
	 * @param w width
	 * @param h height
	 */
	public static void drawRectBorder(Graphics2D g, double x, double y, double w, double h)
	{
		g.draw(new Rectangle2D.Double(x, y, w, h));
	}

	/**
	 * @param s a stroke
	 * @return the same width and dashes with butt caps and round joins, or s
	 * itself if it is not a BasicStroke
	 */
	public static Stroke getButtRoundStroke(Stroke s)
	{
		return restyle(s, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
	}

	/**
	 * @param s a stroke
	 * @return the same width and dashes with square caps and miter joins, or s
	 * itself if it is not a BasicStroke
	 */
	public static Stroke getSquareMiterStroke(Stroke s)
	{
		return restyle(s, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	}

	private static Stroke restyle(Stroke s, int cap, int join)
	{
		if (!(s instanceof BasicStroke))
		{
			return s;
		}
		BasicStroke b = (BasicStroke) s;
		// The miter limit is kept at 1 or more because the BasicStroke constructor rejects a limit
		// below 1. Width, dash array and dash phase are copied from the old stroke.
		return new BasicStroke(b.getLineWidth(), cap, join, Math.max(1f, b.getMiterLimit()),
			b.getDashArray(), b.getDashPhase());
	}
}
