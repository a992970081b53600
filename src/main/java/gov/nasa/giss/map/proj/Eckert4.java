package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * The Eckert IV projection. It is a pseudocylindric projection.
 * <p>
 * Note that for Eckert III and IV meridians are plotted as arcs rather than
 * polylines as this greatly improves appearance.
 */
public class Eckert4 extends GlobalPseudocylindric
{
	/** Name of projection */
	public static final String PROJECTION_NAME = "Eckert IV";

	// 2 / sqrt(pi*(4 + pi))
	private static final double CONST_A = 2 / Math.sqrt(22.43597501544853);
	private static final double INV_A = 1/CONST_A;
	/**
	 * Dividing y by pi*A*rS_ gives sin(theta).
	 */
	private static final double INV_PI_A = 1/(Math.PI*CONST_A);
	/**
	 * pi/2*A*A = 2/(4+pi) = 1/(2 + pi/2), so multiplying by it divides by the right-hand constant
	 * of the theta equation.
	 */
	private static final double PI_OVER_2_A2 = HALF_PI * CONST_A * CONST_A;
	private static final double TWO_PLUS_PI_OVER_2 = 2 + HALF_PI;

	/** Maximum x coordinate (times rS_) of projection. */
	private static final double MAX_X_OVER_RS = 2 * Math.PI * CONST_A;

	/** Maximum y coordinate (times rS_) of projection. */
	private static final double MAX_Y_OVER_RS = Math.PI * CONST_A;

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 */
	public Eckert4(int width, int height)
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
	public Eckert4( int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 8,
			width, height, xmargin, ymargin,
			MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}

	/**
	 * Draws a single meridian given the meridian value.
	 * <p>
	 * For Eckert IV, meridians are drawn as arcs.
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

		double phi = Math.toRadians(lat);
		// x holds the right-hand side (2 + pi/2)*sin(phi) until it is reused for longitude.
		double x = TWO_PLUS_PI_OVER_2*Math.sin(phi);

		// find theta via Newton-Raphson's method for:
		// (theta + sin(theta) (2 + cos(theta)) = (2 + pi/2) sin(phi)
		// X contains phi term on right side of equation
		// set initial guess to phi/2
		double theta = 0.5 * phi;
		for(int count = 0; count < 33; ++count)
		{
			double sint = Math.sin(theta);
			double cost = Math.cos(theta);
			double f = theta + sint*(2 + cost) - x;
			// 1 + cos(theta)*(2 + cos(theta)) - sin(theta)^2 simplifies to this. It goes to 0 at
			// theta = +/-pi/2, so near the poles steps shrink slowly and the 33-step cap may end
			// the loop.
			double fprime = 2*cost*(1 + cost);
			double dtheta = -f / fprime;
			theta += dtheta;
			if(Math.abs(dtheta) < 1.e-5)
				break;
		}

		// now solve for x & y
		x = lonToLambdaRad(lon);
		// At theta = pi/2, x is half its equator value, so each pole is a line.
		x = CONST_A * x * (1.0 + Math.cos(theta));
		// At theta = pi/2, y is pi*A, the MAX_Y_OVER_RS value.
		double y = Math.PI * CONST_A * Math.sin(theta);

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

		// calculate theta & solve for phi
		double theta = Math.asin(y * invRS_ * INV_PI_A);
		double sint = Math.sin(theta);
		double cost = Math.cos(theta);
		// Closed form: sin(phi) = (theta + sin(theta)*(2 + cos(theta)))/(2 + pi/2).
		double phi = (theta + sint*(2 + cost)) * PI_OVER_2_A2;
		phi = Math.asin(phi);

		if(!(Math.abs(phi) <= HALF_PI))
			return null;

		// solve for longitude
		x *= INV_A * invRS_ / (1.0 + cost);

		// Rejects points beyond the east or west edge for this row.
		if(Math.abs(x) > Math.PI)
			return null;

		phi = Math.toDegrees(phi);
		x = Math.toDegrees(x);
		x += lambdaC_;

		return new PointLL(x, phi);
	}

	/**
	 * Does the real work of calculating the inverse array for the subclass. The
	 * subclass must decide whether to calculate only one quadrant or to populate
	 * all four quadrants. The offsets into the quadrants are also decided by the subclass.
	 * <p>Eckert4 calculates all four quadrants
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

				// calculate theta & solve for phi
				double theta = Math.asin(y * invRS_ * INV_PI_A);
				double sint = Math.sin(theta);
				double cost = Math.cos(theta);
				double phi = (theta + sint*(2 + cost)) * PI_OVER_2_A2;
				phi = Math.asin(phi);

				if(!(phi <= HALF_PI))
					break;

				phi = Math.toDegrees(phi);
				// cost now holds the per-row factor converting x to longitude
				cost = INV_A * invRS_ / (1.0 + cost);

				// solve for longitude
				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					// Longitude is linear in x within a row.
					double lambda = x * cost;
					if(lambda > Math.PI)
						break;

					lambda = Math.toDegrees(lambda);
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}

}
