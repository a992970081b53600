/*
 * Supplies border and grid drawing for whole-globe cylindric maps on top of
 * QuadSymmetricProjection. The border is the rectangle given by the pixel half-extents. Meridians
 * are lines between the transformed poles, and parallels are lines between points just inside the
 * antimeridian on each side. Subclasses provide transformLL2XYIgnoreMargins, and the grid methods
 * go through it, so they follow whatever latitude spacing a subclass uses.
 */
package gov.nasa.giss.map.proj;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Base class of cylindric projections of the whole globe: the map is a
 * rectangle, meridians are vertical lines and parallels horizontal lines.
 */
public abstract class GlobalCylindric extends QuadSymmetricProjection
{
	/**
	 * @param name display name
	 * @param properties property bits
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 * @param maxXOverRS half-width of the map in units of the sphere radius
	 * @param maxYOverRS half-height of the map in units of the sphere radius
	 */
	public GlobalCylindric(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
	}

	@Override
	public boolean canLabelGrid()
	{
		return true;
	}

	/**
	 * The border is the rectangle of the map.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		ProjectionUtils.drawRectBorder(g, outCenterX_ - xmRS_, outCenterY_ - ymRS_,
			2.0 * xmRS_, 2.0 * ymRS_);
	}

	/**
	 * A vertical line from pole to pole, labelled at its lower end.
	 */
	@Override
	protected void drawMeridian(Graphics2D g, double lon, String label)
	{
		// A meridian at the antimeridian would coincide with a side of the border, so it is
		// skipped; the tolerance also catches values a hair below 180.
		if (Math.abs(lonToLambda(lon)) > 179.99999)
		{
			return;
		}
		// Both ends come from the subclass's forward transform, so the line spans that
		// projection's own pole-to-pole height; a null end means no line is drawn.
		Point2D.Double top = transformLL2XYIgnoreMargins(lon, 90.0);
		Point2D.Double bottom = transformLL2XYIgnoreMargins(lon, -90.0);
		if (top == null || bottom == null)
		{
			return;
		}
		g.draw(new Line2D.Double(top, bottom));
		if (label != null)
		{
			FontMetrics fm = g.getFontMetrics();
			// The label goes above whichever is higher on screen, the bottom pole or bMargin_,
			// clearing the font descent by 2 px.
			double y = Math.min(bottom.y, bMargin_) - fm.getDescent() - 2;
			g.drawString(label, (float) (bottom.x + 2), (float) y);
		}
	}

	/**
	 * A horizontal line across the map, labelled at its right end.
	 */
	@Override
	protected void drawParallel(Graphics2D g, double lat, String label)
	{
		// The ends stop 0.00001 degrees short of lambdaC_ ± 180, so they land on opposite edges
		// instead of both normalising to the same side.
		Point2D.Double left = transformLL2XYIgnoreMargins(lambdaC_ - 179.99999, lat);
		Point2D.Double right = transformLL2XYIgnoreMargins(lambdaC_ + 179.99999, lat);
		if (left == null || right == null)
		{
			return;
		}
		g.draw(new Line2D.Double(left, right));
		if (label != null)
		{
			FontMetrics fm = g.getFontMetrics();
			// The label is right-aligned 2 px inside whichever comes first, the line's right end
			// or rMargin_, and sits 2 px above the line.
			double x = Math.min(right.x, rMargin_) - fm.stringWidth(label) - 2;
			g.drawString(label, (float) x, (float) (right.y - 2));
		}
	}
}
