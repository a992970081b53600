package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * The equal-area Parabolic projection.
 */
public class Parabolic extends GlobalPseudocylindric
{
	/**
	 * A descriptive name for this projection.
	 */
	public static final String PROJECTION_NAME = "Parabolic";

	/**
	 * SQRT_3PI is √(3π) ≈ 3.0700 and SQRT_3OVERPI is √(3/π) ≈ 0.9772. At the equator with λ = π, x
	 * = √(3/π)·π = √(3π). At the pole, y = √(3π)·sin 30° = √(3π)/2. These give the two extents.
	 */
	private static final double
	SQRT_3PI			= 3.0699801238394655,
	SQRT_3OVERPI    	= 0.9772050238058397,

	MAX_X_OVER_RS		= SQRT_3PI,
	MAX_Y_OVER_RS		= SQRT_3PI / 2.0;




	/**
	 * Constructor. Specify the dimensions of the main display window.
	 * Margins will be set to zero.
	 * @param width width of the main display window
	 * @param height height of the main display window
	 */
	public Parabolic(int width, int height)
	{
		this(width, height, 0, 0);
	}


	/**
	 * Constructor. Specify the dimensions of the main display window.
	 * @param width width of the main display window
	 * @param height height of the main display window
	 * @param xmargin number of pixels (normally zeros) between the left and right edges of the drawing region and the left and right edges of the window, respectively.
	 * @param ymargin number of pixels (normally zeros) between the top and bottom edges of the drawing region and the top and bottom edges of the window, respectively.
	 */
	public Parabolic(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 8,
		      width, height, xmargin, ymargin,
		      MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}


	/**
	 * Transforms a latitude-longitude pair to an XY point.
	 * @param lon longitude
	 * @param lat latitude
	 * @return an XY point
	 * @throws IllegalArgumentException if the latitude is outside ±90.
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90.0)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}


		double phiRadOver3	= Math.toRadians(lat) / 3.0;
		// At ±90 the factor 2·cos(60°) − 1 is zero, so each pole collapses to a single point.
		double x			= SQRT_3OVERPI * lonToLambdaRad(lon) * (2.0 * Math.cos(2.0 * phiRadOver3) - 1.0);
		double y			= SQRT_3PI     * Math.sin(phiRadOver3);

		x		= outCenterX_	+ x * rS_;
		// Screen y grows downward, so the northward offset is subtracted from the centre.
		y		= outCenterY_	- y * rS_;

		return new Point2D.Double(x, y);
	}


	/**
	 * Transform x-y coordinates to corresponding latitude-longitude coordinates.
	 * It is assumed, the point (xx, yy) was obtained using transformLL2XY().
	 * @param xx x-coordinate
	 * @param yy y-coordinate
	 * @return the resulting lon-lat point, or null if (xx, yy)
	 * does not map to a location within the valid lon-lat
	 * range for this projection.
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x		= xx - outCenterX_;
		double y		= outCenterY_ - yy;

		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
		{
		// If even the bounding rect doesn't contain the point, return now.
			return null;
		}


		double invRSSqrt3Pi		= 1.0 / (rS_ * SQRT_3PI);
		// This inverts y = √(3π)·sin(φ/3) per unit rS_.
		double phiRad			= 3.0 * Math.asin(y * invRSSqrt3Pi);

		if (Math.abs(phiRad) > Math.PI / 2.0)
		{
		// Sanity check. Beyond ±90 nothing good can come of it.
			return null;
		}

		double rSSqrt3OverPi	= rS_ * SQRT_3OVERPI;
		// Near the poles the divisor approaches zero, so even a small x gives a large |λ|, which
		// the next check rejects.
		double lambdaRad		= x / (rSSqrt3OverPi * (2.0 * Math.cos(phiRad * 2.0 / 3.0) - 1.0));

		if (Math.abs(lambdaRad) > Math.PI)
		{
		// Sanity check. Beyond ±180 nothing good can come of it.
			return null;
		}


		double phi				= Math.toDegrees(phiRad);
		double lambda			= Math.toDegrees(lambdaRad);

		return new PointLL(lambdaC_ + lambda, phi);
	}


	/**
	 * Calculates the lon-lat of every cell within the main rectangle
	 * and passes it to {@link #set4SymmetricPoints} to exploit the symmetry
	 * and set four points.
	 */
	@Override
	protected void calculateInverseArray()
	{
	// NOTE: This is basically just an adaptation of transformXY2LL to speed
	//       things up by using 4-way symmetry.

		double rSSqrt3OverPi	= rS_ * SQRT_3OVERPI;
		double invRSSqrt3Pi		= 1.0 / (rS_ * SQRT_3PI);

		synchronized(this)
		{
			for (int iy = 0; iy < dyMax_; iy++)
			{
				double y		= iy + 0.5;
				// asin is increasing, so latitude grows with every row, and the first row past the
				// pole ends the loop.
				double phiRad	= 3.0 * Math.asin(y * invRSSqrt3Pi);
				double phi		= Math.toDegrees(phiRad);

				if (phi > 90.0)
				{
				// Beyond the pole? Nothing good can come of it...
					break;
				}

				// This depends only on the row, so it is computed once per row rather than once
				// per cell.
				double xFactor	= 1.0 / (rSSqrt3OverPi * (2.0 * Math.cos(phiRad * 2.0 / 3.0) - 1.0));

				for (int ix = 0; ix < dxMax_; ix++)
				{
					// Cell centres (+0.5) of one quadrant are visited, and set4SymmetricPoints
					// covers the other three.
					double x		= ix + 0.5;
					double lambdaRad	= x * xFactor;

					if (lambdaRad > Math.PI)
					{
						// Beyond 180? Not good.
						continue;
					}


					double lambda	= Math.toDegrees(lambdaRad);

					set4SymmetricPoints(ix, iy, lambda, phi);
				} // for
			} // for
		} // synchronized
	}
}
