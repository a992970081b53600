package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * The Compact Miller projection. It is a cylindric projection whose y
 * coordinate is a polynomial in latitude, giving a map that is more compact
 * in height than the Miller cylindric map.
 */
public class CompactMiller extends GlobalCylindric
{
	/** Name of projection */
	public static final String PROJECTION_NAME = "Compact Miller";

	// polynomial coefficients
	private static final double K1 = 0.9902;
	/**
	 * y/rS_ = K1*phi + K2*phi^3 + K3*phi^5, with phi in radians. At phi = pi/2 this gives about
	 * 1.8850, which is the MAX_Y_OVER_RS value.
	 */
	private static final double K2 = 0.1604;
	private static final double K3 = -0.03054;

	/** Maximum x coordinate (times rS_) of projection. */
	private static final double MAX_X_OVER_RS = Math.PI;

	/** Maximum y coordinate (times rS_) of projection (y at latitude 90). Also abs(min y). */
	private static final double MAX_Y_OVER_RS = 1.8850208335653647;

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 */
	public CompactMiller(int width, int height)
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
	public CompactMiller(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 4,
			  width, height, xmargin, ymargin,
			  MAX_X_OVER_RS, MAX_Y_OVER_RS);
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
		double phi2 = phi*phi;
		double x = lonToLambdaRad(lon);
		// This is the polynomial in Horner form. It is odd in phi, so southern latitudes map to
		// negative y.
		double y = phi*(K1 + phi2*(K2 + phi2*K3));

		// translate & scale to physical coordinates
		x = outCenterX_ + x*rS_;
		// Screen y grows downward, so northward offsets are subtracted from the centre.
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

		// The guess below is linear and equals pi/2 when y reaches ymRS_. Newton steps then solve
		// K1*z + K2*z^3 + K3*z^5 = yOverRS.
		double yOverRS = y*invRS_;

		// Latitude is phi and longitude lambda. Variable z is our guess for phi.

		// initial approximation (not including abs value)
		double z = HALF_PI*y/ymRS_;

		// Newton-Raphson iteration to solve for z
		for(int count = 0; count < 33; ++count)
		{
			double z2 = z*z;
			double z4 = z2*z2;
			double dy = z*(K1 + K2*z2 + K3*z4) - yOverRS;

			// This is the derivative of the polynomial. It stays positive up to z = pi/2 (about
			// 1.25 there), so the step never divides by zero.
			double dydz = K1 + 3*K2*z2 + 5*K3*z4;
			double dz = -dy / dydz;
			z += dz;

			// The loop stops at a step under 1e-5 radians or after 33 steps. The last z is used
			// either way.
			if(Math.abs(dz) < 1.e-5)
				break;
		}

		// Rejects points above or below the pole lines.
		if(Math.abs(z) > HALF_PI)
			return null;

		// set latitude to our guess
		double lat = z;

		// calculate longitude
		z = x*invRS_;
		// The projection is cylindric, so longitude depends only on x.
		if(Math.abs(z) > Math.PI)
			return null;
		double lon = z;

		lat = Math.toDegrees(lat);
		lon = Math.toDegrees(lon);
		// Shifts back by the central longitude. The result is not wrapped into [-180, 180] here.
		lon += lambdaC_;

		return new PointLL(lon, lat);
	}

	/**
	 * Does the real work of calculating the inverse array for the subclass. The
	 * subclass must decide whether to calculate only one quadrant or to populate
	 * all four quadrants. The offsets into the quadrants are also decided by the subclass.
	 * <p>CompactMiller calculates all four quadrants</p>
	 */
	@Override
	protected void calculateInverseArray()
	{
		// Only non-negative pixel offsets are solved, sampled at pixel centres (+0.5).
		// set4SymmetricPoints receives positive lon/lat for each cell, relying on the map's
		// symmetry about both axes.
		synchronized(this)
		{
			// initial guess for the first row; each later row starts from the
			// previous row's solution
			double lastZ = 1.e-5;

			for(int iy = 0; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				y *= invRS_;

				// Newton-Raphson iteration to solve for z
				// z, x, and y as in transformXY2LL()
				double z = lastZ;
				for(int count = 0; count < 33; ++count)
				{
					double z2 = z*z;
					double z4 = z2*z2;
					double dy = z*(K1 + K2*z2 + K3*z4) - y;

					double dydz = K1 + 3*K2*z2 + 5*K3*z4;
					double dz = -dy / dydz;
					z += dz;

					if(Math.abs(dz) < 1.e-5)
						break;
				}
				// Rows only increase in latitude, so once one row passes the pole every later row
				// would too, and the whole fill ends.
				if(z > HALF_PI)
					return;

				// Warm start for the next row.
				lastZ = z;
				double lat = Math.toDegrees(z);

				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					x *= invRS_;
					// Later columns lie past longitude pi, off the map.
					if(x > Math.PI)
						break;
					double lon = Math.toDegrees(x);
					set4SymmetricPoints(ix, iy, lon, lat);
				}
			}
		}
	}
}
