package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * The Denoyer Semi-Elliptical projection. It is a pseudocylindric projection
 * in which the north and south poles are mapped to straight lines (parts of the
 * top and bottom edges of the map, respectively).
 */
public class Denoyer extends GlobalPseudocylindric
{
	/** Name of projection */
	public static final String PROJECTION_NAME = "Denoyer Semi-Elliptical";

	/** Max x coordinate (times  rS_) is pi */
	private static final double MAX_X_OVER_RS = Math.PI;

	/** Max y coordinate (times  rS_) is pi/2 */
	private static final double MAX_Y_OVER_RS = HALF_PI;

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 */
	public Denoyer(int width, int height)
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
	public Denoyer( int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 8,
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
		// This latitude-only term is scaled below by a factor that depends on longitude.
		double z = phi * (0.9 + 0.03*phi*phi*phi*phi);
		double lambda = lonToLambdaRad(lon);
		double absLambda = Math.abs(lambda);
		double lam2 = absLambda*absLambda;
		// The longitude factor is 0.95 - |lambda|/12 + |lambda|^3/600, which is about 0.740 at
		// lambda = pi.
		z = (0.95 + absLambda*(-1./12 + lam2/600)) * z;

		double x = lambda * Math.cos(z);
		// y is proportional to latitude, so parallels are equally spaced. Only x bends the
		// meridians.
		double y = phi;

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

		if(Math.abs(y) > ymRS_)
			return null;

		// calculate phi (which is just y)
		double phi = y * invRS_;

		// Latitude is phi and longitude lambda. Variable z is an intermediate term.

		// Newton-Raphson iteration to solve for lambda
		double p = phi * (0.9 + 0.03*phi*phi*phi*phi);
		x *= invRS_;
		// The start is +/-pi/2 on the side of x. An x of exactly 0 starts at -pi/2.
		double lambda = HALF_PI * (x > 0 ? 1 : -1);

		for(int count = 0; count < 33; ++count)
		{
			double lam2 = lambda * lambda;
			double z = p * (0.95 + Math.abs(lambda)*(-1./12 + lam2/600));
			// This is the derivative of |lambda|*(-1/12 + lam2/600) with respect to lambda.
			double dz = p * Math.signum(lambda) * (-1./12 + lam2/200);
			double cosz = Math.cos(z);
			double dcosz = -Math.sin(z)*dz;
			double f = lambda*cosz - x;
			// d/dlambda of lambda*cos(z), by the product and chain rules.
			double fprime = cosz + lambda*dcosz;
			double dlambda = -f / fprime;
			lambda += dlambda;

			// The loop stops at a step under 1e-5 radians or after 33 steps. The last lambda is
			// used either way.
			if(Math.abs(dlambda) < 1.e-5)
				break;
		}

		// Rejects points beyond the east or west edge.
		if(Math.abs(lambda) > Math.PI)
			return null;

		phi = Math.toDegrees(phi);
		lambda = Math.toDegrees(lambda);
		lambda += lambdaC_;

		return new PointLL(lambda, phi);
	}

	/**
	 * Does the real work of calculating the inverse array for the subclass. The
	 * subclass must decide whether to calculate only one quadrant or to populate
	 * all four quadrants. The offsets into the quadrants are also decided by the subclass.
	 * <p>Denoyer calculates all four quadrants</p>
	 */
	@Override
	protected void calculateInverseArray()
	{
		synchronized(this)
		{
			// Only non-negative pixel centres are solved. set4SymmetricPoints gets positive
			// lon/lat, relying on the map's symmetry about both axes.
			for(int iy = 0; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				if(y > ymRS_)
					break;

				// calc phi (which is just y)
				double phi = y * invRS_;
				// Rows only increase, so one row past the pole ends the whole fill.
				if(phi > HALF_PI)
					break;
				double phiDeg = Math.toDegrees(phi);

				double p = phi * (0.9 + 0.03*phi*phi*phi*phi);

				// initial guess for the row; each column starts from the previous column's lambda
				double lambda = 0.5;

				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					x *= invRS_;

					// Newton-Raphson iteration to solve for lambda
					// Variables follow transformXY2LL()
					for(int count = 0; count < 33; ++count)
					{
						double lam2 = lambda * lambda;
						double z = p * (0.95 + lambda*(-1./12 + lam2/600));
						double dz = p * (-1./12 + lam2/200);
						double cosz = Math.cos(z);
						double dcosz = -Math.sin(z)*dz;
						double f = lambda*cosz - x;
						double fprime = cosz + lambda*dcosz;
						double dlambda = -f / fprime;
						lambda += dlambda;

						if(Math.abs(dlambda) < 1.e-5)
							break;
					}

					// Columns only increase in x, so later ones are off the map too.
					if(lambda > Math.PI)
						break;
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambda), phiDeg);
				}
			}
		}
	}

}
