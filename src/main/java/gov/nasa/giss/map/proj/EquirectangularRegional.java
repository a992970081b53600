/*
 * Maps a window of longitude and latitude, centred on lambdaC_ and phiC_, linearly onto the
 * drawable area, with separate pixel scales per degree in x and y. The width and height parameters
 * feed width_ and height_; parameterChanged copies both and calls autoscale, after which
 * finishScaling derives the two scales and the pixel half-extents from them. Unlike the global
 * classes, it keeps no symmetric inverse table. It draws its own border, meridians and parallels,
 * clipped to the window and to the poles.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Equirectangular map of a region: the region, given by its width in degrees
 * of longitude and its height in degrees of latitude about the centre, fills
 * the drawable area, so the x and y scales differ in general.
 */
public class EquirectangularRegional extends AbstractProjection
{
	/** Name of this projection. */
	public static final String PROJECTION_NAME = "Equirectangular Regional";

	/** Properties: cylindrical, recenterable in latitude. */
	public static final int PROPERTIES = 2097156;

	private static final double DEFAULT_WIDTH = 90.0;
	private static final double DEFAULT_HEIGHT = 45.0;

	private ProjDoubleParameter widthParam_;
	private ProjDoubleParameter heightParam_;
	private double width_ = DEFAULT_WIDTH;
	private double height_ = DEFAULT_HEIGHT;
	/** Pixels per degree of longitude. */
	private double pxPerLon_ = 1.0;
	/** Pixels per degree of latitude. */
	private double pxPerLat_ = 1.0;

	/**
	 * @param width output width in pixels
	 * @param height output height in pixels
	 */
	public EquirectangularRegional(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 */
	public EquirectangularRegional(int width, int height, int xmargin, int ymargin)
	{
		// The initial half-extents are the default region's half-width and half-height in radians,
		// the same values prepareScaling sets for the defaults.
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
			Math.toRadians(0.5 * DEFAULT_WIDTH), Math.toRadians(0.5 * DEFAULT_HEIGHT));
		widthParam_ = new ProjDoubleParameter("Width of the region in degrees of longitude",
			"Width", "\u00b0", DEFAULT_WIDTH, 0.0, 360.0, false, true);
		heightParam_ = new ProjDoubleParameter("Height of the region in degrees of latitude",
			"Height", "\u00b0", DEFAULT_HEIGHT, 0.0, 180.0, false, true);
		addParameter(widthParam_);
		addParameter(heightParam_);
		width_ = DEFAULT_WIDTH;
		height_ = DEFAULT_HEIGHT;
		autoscale();
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		width_ = widthParam_.getValue();
		height_ = heightParam_.getValue();
		autoscale();
	}

	@Override
	protected void prepareScaling()
	{
		setMaxXYOverRS(Math.toRadians(0.5 * width_), Math.toRadians(0.5 * height_));
	}

	@Override
	protected void finishScaling()
	{
		double zoom = getZoom();
		// Each scale maps half the region onto the usable half of the drawable area, times the
		// zoom. Example: width 90, zoom 1 and 300 px from the left margin to the centre give
		// pxPerLon_ = 300 / 45 ≈ 6.67 px per degree.
		pxPerLon_ = zoom * Math.max(1, outCenterX_ - lMargin_) / (0.5 * width_);
		pxPerLat_ = zoom * Math.max(1, outCenterY_ - tMargin_) / (0.5 * height_);
		// The half-extents are overwritten in pixels once the scales are known; this works out to
		// zoom times the usable half-size, e.g. exactly 300 px in the example above.
		xmRS_ = 0.5 * width_ * pxPerLon_;
		ymRS_ = 0.5 * height_ * pxPerLat_;
	}

	@Override
	public boolean canLabelGrid()
	{
		return true;
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0].");
		}
		// Longitude is made relative to the centre meridian while latitude is only offset by
		// phiC_, so recentring in latitude shifts the rows rather than rotating the globe.
		double lambda = lonToLambda(lon);
		return new Point2D.Double(outCenterX_ + lambda * pxPerLon_,
			outCenterY_ - (lat - phiC_) * pxPerLat_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double lambda = (xx - outCenterX_) / pxPerLon_;
		double dphi = (outCenterY_ - yy) / pxPerLat_;
		// Rejects points outside the window, or more than 180 degrees from the centre meridian
		// when the window is wider than the globe. dphi is tested before phiC_ is added, so the
		// window test stays centre-relative.
		if (Math.abs(lambda) > 0.5 * width_ || Math.abs(lambda) > 180.0
			|| Math.abs(dphi) > 0.5 * height_)
		{
			return null;
		}
		double phi = phiC_ + dphi;
		// A window reaching past a pole has pixels with no real latitude, and those give null.
		if (Math.abs(phi) > 90.0)
		{
			return null;
		}
		return new PointLL(lambdaC_ + lambda, phi);
	}

	/**
	 * topLat, bottomLat and halfWidth clip the window to the poles and to ±180 degrees; the border
	 * and grid drawing all use them, so lines never leave the real map.
	 */
	private double topLat()
	{
		return Math.min(90.0, phiC_ + 0.5 * height_);
	}

	private double bottomLat()
	{
		return Math.max(-90.0, phiC_ - 0.5 * height_);
	}

	private double halfWidth()
	{
		return Math.min(180.0, 0.5 * width_);
	}

	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		double hw = halfWidth() * pxPerLon_;
		double top = outCenterY_ - (topLat() - phiC_) * pxPerLat_;
		double bottom = outCenterY_ - (bottomLat() - phiC_) * pxPerLat_;
		ProjectionUtils.drawRectBorder(g, outCenterX_ - hw, top, 2.0 * hw, bottom - top);
	}

	@Override
	protected void drawMeridian(Graphics2D g, double lon, String label)
	{
		double lambda = lonToLambda(lon);
		// Meridians outside the window are skipped, and the 179.99999 limit also drops the
		// meridian opposite the centre so it is not drawn at either edge.
		if (Math.abs(lambda) > halfWidth() || Math.abs(lambda) > 179.99999)
		{
			return;
		}
		double x = outCenterX_ + lambda * pxPerLon_;
		double top = outCenterY_ - (topLat() - phiC_) * pxPerLat_;
		double bottom = outCenterY_ - (bottomLat() - phiC_) * pxPerLat_;
		g.draw(new Line2D.Double(x, top, x, bottom));
		if (label != null)
		{
			FontMetrics fm = g.getFontMetrics();
			// The label sits 2 px right of the line, raised by the font descent plus 2 px above
			// whichever is higher on screen: the line's lower end or bMargin_.
			g.drawString(label, (float) (x + 2),
				(float) (Math.min(bottom, bMargin_) - fm.getDescent() - 2));
		}
	}

	@Override
	protected void drawParallel(Graphics2D g, double lat, String label)
	{
		// Parallels outside the pole-clipped window are not drawn.
		if (lat > topLat() || lat < bottomLat())
		{
			return;
		}
		double hw = halfWidth() * pxPerLon_;
		double y = outCenterY_ - (lat - phiC_) * pxPerLat_;
		g.draw(new Line2D.Double(outCenterX_ - hw, y, outCenterX_ + hw, y));
		if (label != null)
		{
			FontMetrics fm = g.getFontMetrics();
			// The label is right-aligned 2 px inside whichever comes first: the line's right end
			// or rMargin_.
			double x = Math.min(outCenterX_ + hw, rMargin_) - fm.stringWidth(label) - 2;
			g.drawString(label, (float) x, (float) (y - 2));
		}
	}
}
