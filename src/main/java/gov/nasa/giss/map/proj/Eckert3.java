package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * The Eckert III projection. It is a pseudocylindric projection.
 * <p>
 * Note that for Eckert III and IV meridians are plotted as arcs rather than
 * polylines as this greatly improves appearance.
 */
public class Eckert3 extends GlobalPseudocylindric
{
	/** Name of projection */
	public static final String PROJECTION_NAME = "Eckert III";

	// 2 / sqrt(pi*(4 + pi))
	private static final double CONST_A = 2 / Math.sqrt(22.43597501544853);
	/**
	 * With A about 0.4222, MAX_X_OVER_RS is 2*A*pi (about 2.653) and MAX_Y_OVER_RS is A*pi (about
	 * 1.327).
	 */
	private static final double INV_A = 1/CONST_A;

	/** Maximum x coordinate (times rS_) of projection. */
	private static final double MAX_X_OVER_RS = 2*CONST_A*Math.PI;

	/** Maximum y coordinate (times rS_) of projection. */
	private static final double MAX_Y_OVER_RS = CONST_A * Math.PI;

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 */
	public Eckert3(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 * @param xmargin the x-margin in pixels to place around edge of projection
	 * @param ymargin the y-margin in pixels to place around edge of projection
	 */
	public Eckert3( int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 8,
			width, height, xmargin, ymargin,
			MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}

	/**
	 * Draws a single meridian given the meridian value.
	 * <p>
	 * For Eckert III, meridians are drawn as arcs.
	 *
	 * @param g2d graphics object
	 * @param lon meridian value (in degrees)
	 * @param label meridian label
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		// Skips the meridian opposite the centre, which would fall at lambda = +/-pi on the outer
		// edge.
		double lon0 = MapUtils.normalize360(lon - lambdaC_);
		if(Math.abs(lon0 - 180) < 1.e-5)
			return;

		Point2D.Double dot0 = transformLL2XY(lon, 0);
		if(dot0 == null)
			return;
		Point2D.Double dotN = transformLL2XYIgnoreMargins(lon, 90);
		Point2D.Double dotS = transformLL2XYIgnoreMargins(lon, -90);
		// Each meridian is half an ellipse through both pole ends and the equator point. w2 is its
		// horizontal semi-axis.
		double w2 = dot0.x - dotN.x;
		// Screen y grows downward, so h is positive.
		double h = dotS.y - dotN.y;

		// Only the central meridian has w2 exactly 0. East of it the right half of an ellipse
		// centred on dotN.x is drawn, and west of it the left half.
		if(w2 == 0)
			GraphicUtils.drawLine(g2d, dotN, dotS);
		else if(w2 > 0)
			g2d.draw(new Arc2D.Double(dotN.x - w2, dotN.y, 2*w2, h, -90, 180, Arc2D.OPEN));
		else
			g2d.draw(new Arc2D.Double(dot0.x, dotN.y, -2*w2, h, 90, 180, Arc2D.OPEN));
	}

	/**
	 * Transforms lat/lon (degrees) point into x/y coordinates appropriate to
	 * this projection. It is guaranteed that matches {@link #transformXY2LL} for
	 * the valid range of lat/lon values.
	 *
	 * @param lon longitude coordinate in degrees of point to be transformed
	 * @param lat latitude coordinate in degrees of point to be transformed
	 * @return x/y coordinate (in pixels) of transformed point
	 * @throws IllegalArgumentException if the latitude {@literal is outside +/-90}
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if(Math.abs(lat) > 90)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

		double x = lonToLambdaRad(lon);
		double phi = Math.toRadians(lat);
		// t = phi/(pi/2) lies in [-1, 1], so the root is real. It is 0 at the poles, where x is
		// half the equator value.
		double t = phi * (2 / Math.PI);
		x = CONST_A * x * (1.0 + Math.sqrt(1.0 - t*t));
		double y = CONST_A * 2 * phi;

		// translate & scale to physical coordinates
		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;

		return new Point2D.Double(x, y);
	}

	/**
	 * Attempts to reverse transform an x/y coordinate to lat/lon coordinate.
	 *
	 * @param xx x-coord (using scaled pixels, with origin at upper-left)
	 * @param yy y-coord (using scaled pixels, with origin at upper-left)
	 * @return lat/lon coordinate corresponding to x/y value or <code>null</code>
	 *             if impossible to calculate
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		// translate x/y to origin at earth's center
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		// if x,y is off map, can't calculate
		if(Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;

		// Inverts y = 2*A*phi*rS_, so y becomes phi.
		y *= 0.5 * invRS_ * INV_A;

		// Also keeps 1 - t*t below from going negative.
		if(Math.abs(y) > HALF_PI)
			return null;

		double t = y * (2 / Math.PI);
		t = Math.sqrt(1.0 - t*t);
		x *= INV_A * invRS_ / (1.0 + t);

		if(Math.abs(x) > Math.PI)
			return null;

		y = Math.toDegrees(y);
		x = Math.toDegrees(x);
		x += lambdaC_;

		return new PointLL(x, y);
	}

	/**
	 * Does the real work of calculating the inverse array for the subclass. The
	 * subclass must decide whether to calculate only one quadrant or to populate
	 * all four quadrants. The offsets into the quadrants are also decided by the subclass.
	 * <p>Eckert3 calculates all four quadrants
	 */
	@Override
	protected void calculateInverseArray()
	{
		// Only non-negative pixel centres are solved. set4SymmetricPoints gets positive lon/lat,
		// relying on the map's symmetry about both axes.
		synchronized(this)
		{
			for(int iy = 0; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				y *= 0.5 * invRS_ * INV_A;

				if(y > HALF_PI)
					break;

				double yDeg = Math.toDegrees(y);

				double t = y * (2 / Math.PI);
				t = Math.sqrt(1.0 - t*t);
				// This per-row factor leaves one multiply per column.
				double t1 = INV_A * invRS_ / (1.0 + t);

				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					x *= t1;
					if(x > Math.PI)
						break;

					double xDeg = Math.toDegrees(x);
					set4SymmetricPoints(ix, iy, xDeg, yDeg);
				}
			}
		}
	}

}
