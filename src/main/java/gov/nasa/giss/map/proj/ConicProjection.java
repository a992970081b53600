/*
 * Adds the two standard parallels and the view's height in latitude as parameters, copied into
 * fields on every change, and cuts the map to a rectangle of half-size xmRS_ by ymRS_ pixels about
 * the output centre. The forward transform drops points outside that rectangle. The grid, overlay
 * paths and outline are drawn through clipToView, so nothing spills beyond the rectangle. Changes
 * to a parameter or to the centre call autoscale.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Base class of conic projections. It holds the two standard parallels and
 * the angular height of the view as extra parameters; the view is the
 * rectangle that shows that height about the centre latitude.
 */
public abstract class ConicProjection extends BiSymmetricProjection
{
	/**
	 * The defaults are parallels at 30° and 60° and a 90° view height; the constructor uses each
	 * both for its parameter and for its field.
	 */
	private static final double DEFAULT_PHI1 = 30.0;
	private static final double DEFAULT_PHI2 = 60.0;
	private static final double DEFAULT_HEIGHT = 90.0;

	/** First standard parallel, degrees. */
	protected double phi1_;
	/** Second standard parallel, degrees. */
	protected double phi2_;
	/** Angular height of the view, degrees of latitude. */
	protected double phiHeight_;

	private ProjDoubleParameter phi1Param_;
	private ProjDoubleParameter phi2Param_;
	private ProjDoubleParameter heightParam_;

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
	public ConicProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
		phi1Param_ = new ProjDoubleParameter("First standard parallel", "Std. parallel 1",
			"\u00b0", DEFAULT_PHI1, -90.0, 90.0, false, false);
		phi2Param_ = new ProjDoubleParameter("Second standard parallel", "Std. parallel 2",
			"\u00b0", DEFAULT_PHI2, -90.0, 90.0, false, false);
		// The height ranges from 1° to 180°, the full span from pole to pole.
		heightParam_ = new ProjDoubleParameter("Height of the view in degrees of latitude",
			"Height", "\u00b0", DEFAULT_HEIGHT, 1.0, 180.0);
		addParameter(phi1Param_);
		addParameter(phi2Param_);
		addParameter(heightParam_);
		// The fields start equal to the parameters' defaults, with no autoscale here.
		phi1_ = DEFAULT_PHI1;
		phi2_ = DEFAULT_PHI2;
		phiHeight_ = DEFAULT_HEIGHT;
	}

	/**
	 * @return the parameter for the height of the view
	 */
	public ProjDoubleParameter getHeightParameter()
	{
		return heightParam_;
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		// All three values are read whatever the event's source, so a null event is handled too.
		phi1_ = phi1Param_.getValue();
		phi2_ = phi2Param_.getValue();
		phiHeight_ = heightParam_.getValue();
		autoscale();
	}

	/**
	 * Points outside the rectangle of the view are not on the map.
	 */
	@Override
	public Point2D.Double transformLL2XY(double lon, double lat)
	{
		Point2D.Double p = super.transformLL2XY(lon, lat);
		// The one-pixel slack keeps points that lie on the rectangle's edge after rounding. With
		// the centre at x 400 and xmRS_ 300, x = 700.5 is kept and 701.5 is dropped.
		if (p == null || Math.abs(p.x - outCenterX_) > xmRS_ + 1.0
			|| Math.abs(p.y - outCenterY_) > ymRS_ + 1.0)
		{
			return null;
		}
		return p;
	}

	/**
	 * The extent of the view depends on the centre latitude, so this rescales.
	 */
	@Override
	public void setCenter(double lon, double lat)
	{
		super.setCenter(lon, lat);
		// The parameters are still null while the superclass constructor runs.
		if (heightParam_ != null)
		{
			autoscale();
		}
	}

	/**
	 * @return a copy of g clipped to the rectangle of the view
	 */
	private Graphics2D clipToView(Graphics2D g)
	{
		// Clipping a copy keeps the clip off the caller's Graphics2D. Each caller disposes the
		// copy in a finally block.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(new Rectangle2D.Double(outCenterX_ - xmRS_, outCenterY_ - ymRS_,
			2.0 * xmRS_, 2.0 * ymRS_));
		return g2;
	}

	/**
	 * The grid is drawn inside the rectangle of the view only.
	 */
	@Override
	public void drawGrid(Graphics2D g)
	{
		Graphics2D g2 = clipToView(g);
		try
		{
			super.drawGrid(g2);
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * Overlay paths are drawn inside the rectangle of the view only.
	 */
	@Override
	protected void drawPathSection(Graphics2D g, PointLL[] llPoints, BasicStroke stroke, Color color,
		String ltext, Font lfont)
	{
		Graphics2D g2 = clipToView(g);
		try
		{
			super.drawPathSection(g2, llPoints, stroke, color, ltext, lfont);
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * Outline: the edge meridians and the pole lines, and the rectangle of the
	 * view, which cuts the map off.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		Graphics2D g2 = clipToView(g);
		try
		{
			drawEdgeMeridians(g2);
			drawPoleLines(g2);
		}
		finally
		{
			g2.dispose();
		}
		// The rectangle is drawn on the original g, outside the clip, so its full stroke shows.
		ProjectionUtils.drawRectBorder(g, outCenterX_ - xmRS_, outCenterY_ - ymRS_,
			2.0 * xmRS_, 2.0 * ymRS_);
	}
}
