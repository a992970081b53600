/*
 * Shared machinery for cylindrical maps whose y is an odd quintic in latitude. Subclasses call
 * setPolynomialConstants, which stores the coefficients, sets the half-extents from x at 180
 * degrees and y at the pole, then rescales. The forward transform evaluates the polynomial
 * directly, and the inverse solves it for latitude by Newton's method. calculateInverseArray walks
 * one quadrant row by row, seeding each solve with the previous row's latitude.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Base class of cylindrical projections whose y is an odd polynomial in
 * latitude: x = xFactor*lambda and y = c1*phi + c3*phi^3 + c5*phi^5 (radians,
 * units of the sphere radius).
 */
public abstract class PolynomialCylindrical extends GlobalCylindric
{
	/**
	 * These defaults make the map plain equirectangular (x = lambda, y = phi) until a subclass
	 * sets its constants.
	 */
	private double xFactor_ = 1.0;
	private double c1_ = 1.0;
	private double c3_;
	private double c5_;

	/**
	 * @param name display name
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 */
	public PolynomialCylindrical(String name, int width, int height, int xmargin, int ymargin)
	{
		// Starts with the equirectangular extents of pi by pi/2 to match the default coefficients.
		super(name, 4, width, height, xmargin, ymargin, Math.PI, 0.5 * Math.PI);
	}

	/**
	 * Set the coefficients and rescale.
	 * @param xFactor x = xFactor*lambda
	 * @param c1 coefficient of phi
	 * @param c3 coefficient of phi^3
	 * @param c5 coefficient of phi^5
	 */
	protected void setPolynomialConstants(double xFactor, double c1, double c3, double c5)
	{
		xFactor_ = xFactor;
		c1_ = c1;
		c3_ = c3;
		c5_ = c5;
		// The y half-extent is the polynomial's value at the pole, which is the map's largest y as
		// long as the polynomial rises all the way to 90 degrees.
		setMaxXYOverRS(xFactor * Math.PI, polyY(0.5 * Math.PI));
		autoscale();
	}

	private double polyY(double phi)
	{
		double phi2 = phi * phi;
		// Horner form of c1*phi + c3*phi^3 + c5*phi^5, which needs fewer multiplications.
		return phi * (c1_ + phi2 * (c3_ + phi2 * c5_));
	}

	/**
	 * Solve y = polyY(phi) for phi by Newton's method.
	 * @return phi in radians, or NaN if it does not converge
	 */
	private double solvePhi(double yOverRS, double guess)
	{
		// Each step moves z by -f/df, where df = c1 + 3*c3*z^2 + 5*c5*z^4. The loop stops once a
		// step is under 1e-10 radians and gives NaN after 50 steps. With the defaults c1 = 1 and
		// c3 = c5 = 0, the first step lands exactly on y and the second, of size zero, ends the
		// loop.
		double z = guess;
		for (int i = 0; i < 50; i++)
		{
			double z2 = z * z;
			double f = z * (c1_ + z2 * (c3_ + z2 * c5_)) - yOverRS;
			double df = c1_ + z2 * (3.0 * c3_ + 5.0 * c5_ * z2);
			double dz = -f / df;
			z += dz;
			if (Math.abs(dz) < 1.0e-10)
			{
				return z;
			}
		}
		return Double.NaN;
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0].");
		}
		double x = xFactor_ * lonToLambdaRad(lon);
		double y = polyY(Math.toRadians(lat));
		return new Point2D.Double(outCenterX_ + x * rS_, outCenterY_ - y * rS_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if (Math.abs(x) > xmRS_ || Math.abs(y) > ymRS_)
		{
			return null;
		}
		double yOverRS = y * invRS_;
		// y/c1, the answer of the linear term alone, is a close starting point near the equator.
		double phi = solvePhi(yOverRS, yOverRS / c1_);
		// The 1e-9 slack above pi/2 keeps pixels on the pole row that round slightly past it.
		if (Double.isNaN(phi) || Math.abs(phi) > HALF_PI + 1.0e-9)
		{
			return null;
		}
		// Longitude is x divided by xFactor_; beyond pi the pixel lies past the antimeridian.
		double lambda = x * invRS_ / xFactor_;
		if (Math.abs(lambda) > Math.PI)
		{
			return null;
		}
		return new PointLL(lambdaC_ + Math.toDegrees(lambda), Math.toDegrees(phi));
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// Each row's latitude seeds the next row's solve, so Newton starts next to the answer
			// and converges in few steps.
			double guess = 0.0;
			for (int iy = 0; iy < dyMax_; iy++)
			{
				double yOverRS = (iy + 0.5) * invRS_;
				double phi = solvePhi(yOverRS, guess);
				// Once the solve fails or passes the pole, no later row can be on the map, so the
				// loop ends.
				if (Double.isNaN(phi) || phi > HALF_PI)
				{
					break;
				}
				guess = phi;
				double phiDeg = Math.toDegrees(phi);
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double lambda = (ix + 0.5) * invRS_ / xFactor_;
					if (lambda > Math.PI)
					{
						break;
					}
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambda), phiDeg);
				}
			}
		}
	}
}
