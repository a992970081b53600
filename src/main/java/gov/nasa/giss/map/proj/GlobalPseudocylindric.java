package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base class for global pseudocylindric projections.
 * The outer border is drawn as two Bezier curves, and
 * poles that are represented by lines of points are drawn
 * as horizontal lines.
 */
public abstract class GlobalPseudocylindric extends QuadSymmetricProjection
{
	private final static Logger	LOGGER  =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
	public final static int PROPERTIES = 8;
	
	/** Boolean flag that is true for a global projection
	 * (the default) or false for a hemisphere-only projection. */
	protected boolean global_ = true;
		
	public GlobalPseudocylindric(String name, int properties,
		int w, int h, int xmargin, int ymargin,
    		double maxXOverRS, double maxYOverRS)
    {
		super(name, properties, w, h, xmargin, ymargin,
			maxXOverRS, maxYOverRS);
    }
    
	@Override
	protected void drawBorderLines(Graphics2D g)
	{		
		Bezier[] curves = makeOuterBeziers();
		if (curves != null)
		{
			if (curves[0] != null)
			{
				curves[0].draw(g);
			}
			if (curves[1] != null)
			{
				curves[1].draw(g);
			}
		}
		
		// Draw the lines that connect the poles.
		Point2D.Double dot = transformLL2XY(lambdaC_ + 179.99999, 90);
		if (dot == null)
		{
			LOGGER.debug("Error getting NP dot");
			return;
		}
		// A pole x within 1e-5 px of the center means the pole is a single point.
		if (Math.abs(dot.x - outCenterX_) < 1.0e-5)
		{
			// Both poles are single points, so no more lines.
			return;
		}
		// The north line runs from the dot to its mirror about the vertical axis. The south line
		// is its vertical flip about the center.
		g.draw(new Line2D.Double(dot.x, dot.y, outCenterX_ * 2 - dot.x, dot.y));
		g.draw(new Line2D.Double(dot.x, 2 * outCenterY_ - dot.y, outCenterX_ * 2 - dot.x, 2 * outCenterY_ - dot.y));
	}
	/** Eastern and western outer borders, as Bezier curves that connect
	 * the northern and southern poles, with the northern points flipped
	 * vertically about the center of projection.
	 * @return array with 2 elements, or null if any border point
	 * could not be projected.
	 */
	protected Bezier[] makeOuterBeziers()
	{
		final double edgeLon = lambdaC_ + 179.99999;
		final int np = 105;
		// This gives 105 steps of about 0.857 deg from the equator to the pole.
		final double fact = 90.0 / np;
		// Get each flip of the point in the same pass.
		Point2D.Double[] dotsE = new Point2D.Double[np * 2 + 1];
		Point2D.Double[] dotsW = new Point2D.Double[np * 2 + 1];
		for (int j = 0; j <= np; j++)
		{
			double jj = fact * j;
			Point2D.Double dot = transformLL2XYIgnoreMargins(edgeLon, jj);
			if (dot == null)
			{
				LOGGER.debug("Got null XY for border lon {}, lat {}",
					edgeLon, jj);
				return null;
			}
			dotsE[np - j] = new Point2D.Double(dot.x, dot.y);
			dotsE[np + j] = new Point2D.Double(dot.x, 2.0 * outCenterY_ - dot.y);
			dotsW[np - j] = new Point2D.Double(2.0 * outCenterX_ - dot.x, dot.y);
			dotsW[np + j] = new Point2D.Double(2.0 * outCenterX_ - dot.x, 2.0 * outCenterY_ - dot.y);
		}

		return new Bezier[] {
			new Bezier(false, dotsE),
			new Bezier(false, dotsW),
		};
	}

	
	@Override
	protected void drawParallel(Graphics2D g, double lat, String s)
	{
		// For a latitude (parallel) line, the coordinates extend 180deg
		// in longitude before and after the coordinates of the center
		// (global_ == true), or 90deg before and after it (global_ == false).
		final double llon = global_ ? lambdaC_ - 179.99999
			: lambdaC_ - 89.99999;
		final double rlon = global_ ? lambdaC_ + 179.99999
			: lambdaC_ + 89.99999;
		// If either end fails to project, the parallel is skipped, label included.
		Point2D.Double dot1 = transformLL2XY(llon, lat);
		Point2D.Double dot2 = transformLL2XY(rlon, lat);
		if (dot1 == null || dot2 == null)
		{
			return;
		}
		final Shape oldclip = g.getClip();
		if (s != null)
		{
			final FontMetrics fm = g.getFontMetrics();
			final int w = fm.stringWidth(s);
			final int des = fm.getDescent();
			final int fh = fm.getHeight();
			final int fh2 = fh / 2;
			final int fh4 = fh / 4;
			// Right justify labels.
			final float labelx = (float) (dot2.x - fh2 - w);
			g.drawString(s, labelx, (float) (dot1.y + fh2 - des / 2));
			// Clip the label's box out of the line.
			final Rectangle2D textRect = new Rectangle2D.Double(labelx - fh4, dot1.y - fh2,
				w + fh2, fh);
			final Area clipArea = new Area(oldclip);
			final Area textArea = new Area(textRect);
			clipArea.subtract(textArea);
			g.setClip(clipArea);
		}
		GraphicUtils.drawLine(g, dot1, dot2);
		// The clip is restored so the cut-out does not affect later drawing.
		g.setClip(oldclip);
	}
	
	@Override
	protected void drawMeridian(Graphics2D g, double lon, String s)
	{
		// For global projections, do not draw the meridian opposite the center,
		// since it is the border of the projection.
		final double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		if (global_ && absLambda > 179.99999) return;

		super.drawMeridian(g, lon, s);
	}
}
