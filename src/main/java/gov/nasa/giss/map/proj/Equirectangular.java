/*
 * Maps the whole globe onto a rectangle in which x grows linearly with longitude relative to the
 * centre meridian and y with latitude, both scaled by the sphere radius rS_ in pixels. The forward
 * and inverse transforms are closed-form. calculateInverseArray fills only one quadrant of pixel
 * offsets and passes each point to set4SymmetricPoints, which relies on the map being symmetric
 * about both axes through the centre.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Equirectangular (plate carree) projection of the whole globe: x is
 * proportional to longitude and y to latitude.
 */
public class Equirectangular extends GlobalCylindric
{
	/** Name of this projection. */
	public static final String PROJECTION_NAME = "Equirectangular";

	/** Properties: cylindrical. */
	public static final int PROPERTIES = 4;

	/**
	 * @param width output width in pixels
	 * @param height output height in pixels
	 */
	public Equirectangular(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 */
	public Equirectangular(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
			Math.PI, 0.5 * Math.PI);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0].");
		}
		// lonToLambdaRad gives longitude relative to lambdaC_ in radians, so the centre meridian
		// lands on outCenterX_; screen y runs downward, hence the subtraction below.
		double x = lonToLambdaRad(lon) * rS_;
		double y = Math.toRadians(lat) * rS_;
		return new Point2D.Double(outCenterX_ + x, outCenterY_ - y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		// Offsets beyond the pixel half-extents are off the map and give null, so no longitude
		// more than 180 degrees from the centre is ever returned.
		if (Math.abs(x) > xmRS_ || Math.abs(y) > ymRS_)
		{
			return null;
		}
		return new PointLL(lambdaC_ + Math.toDegrees(x * invRS_), Math.toDegrees(y * invRS_));
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			for (int iy = 0; iy < dyMax_; iy++)
			{
				// Pixel centres sit at offset iy + 0.5. Once a row's latitude passes 90 degrees,
				// every later row lies beyond the pole too, so the loop stops rather than
				// skipping.
				double phi = Math.toDegrees((iy + 0.5) * invRS_);
				if (phi > 90.0)
				{
					break;
				}
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double lambda = Math.toDegrees((ix + 0.5) * invRS_);
					// Columns more than 180 degrees from the centre meridian would wrap around the
					// globe, so the row ends there.
					if (lambda > 180.0)
					{
						break;
					}
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}
}
