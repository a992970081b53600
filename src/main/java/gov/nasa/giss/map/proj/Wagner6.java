package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/** Wagner VI projection of the entire earth. Latitudes and longitudes are
 * in degrees.
 */
public class Wagner6 extends GlobalPseudocylindric
{

    public static final String PROJECTION_NAME = "Wagner VI";

    private static final double CSUBX = 1.;
    private static final double INV_CSUBX = 1.;
    private static final double CSUBY = 1.;
    private static final double INV_CSUBY = 1.;

    /**
     * At a pole phi^2 = pi^2 / 4, so the x scale is sqrt(1 - 0.75) = 0.5 and the pole line is half
     * as long as the equator.
     */
    private static final double THREE_OVER_PI2 = 0.3039635509270133; /* 3 / PI^2 */

    /**
     * These hold the products of the inverse constants with invRS_. They keep the bare constants
     * until finishScaling runs.
     */
    private double invCxRS_ = INV_CSUBX;
    private double invCyRS_ = INV_CSUBY;

    // Half extents of the map in units of rS_, ignoring margins
    private static final double MAX_X_OVER_RS = Math.PI * CSUBX;
    private static final double MAX_Y_OVER_RS
	    = CSUBY * (Math.PI / 2);

    public Wagner6(int width, int height)
    {
	this(width, height, 0, 0);
    }

    public Wagner6(int width, int height, int xmargin, int ymargin)
    {
	super(PROJECTION_NAME, 8, width, height, xmargin, ymargin,
		MAX_X_OVER_RS, MAX_Y_OVER_RS);
	// Field initializers run only after the superclass constructor returns, so this call sets the
	// cached factors from the final invRS_.
	finishScaling();
    }

    @Override
    protected final void finishScaling()
    {
	// Must run again whenever invRS_ changes, or both inverse transforms use stale factors.
	invCxRS_ = INV_CSUBX * invRS_;
	invCyRS_ = INV_CSUBY * invRS_;
    }

    // Ignore adjustments for margins
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
	if (Math.abs(lat) > 90.0)
	{
	    throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
	}

	double lambda = lonToLambdaRad(lon);
	double phi = Math.toRadians(lat);
	double x = CSUBX * lambda * Math.sqrt(1. - THREE_OVER_PI2 * phi * phi);
	double y = CSUBY * phi;
	x = outCenterX_ + x * rS_;
	// Reverse y: 0 at TOP, increasing DOWNWARD
	y = outCenterY_ - y * rS_;

	return new Point2D.Double(x, y);
    }

    /**
     * Transform a map coordinate to geographic coordinates.
     * @param xx,yy are the x,y coordinates of the map point in the range [0,width) or [0,height)
     * @return the geographic point or null if (x,y) is outside the map.
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
	double x = xx - outCenterX_;
	double y = outCenterY_ - yy;

	if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
	{
	    // Point is outside rectangle
	    return null;
	}

	// Calculate the lat based on the y coordinate
	// If the latitude is more than 90 degrees, return null
	double phi = y * invCyRS_;
	if (Math.abs(phi) > Math.PI / 2)
	{
	    return null;
	}

	// Calculate the longitude based on the projected x coordinate at this latitude
	// If the lon is not between -180 and 180, return null
	double lamb = x * invCxRS_ / Math.sqrt(1. - THREE_OVER_PI2 * phi * phi);
	if (Math.abs(lamb) > Math.PI)
	{
	    return null;
	}

	// Convert from radians to degrees
	phi = Math.toDegrees(phi);
	lamb = Math.toDegrees(lamb);
	return new PointLL(lambdaC_ + lamb, phi);
    }

    @Override
    protected void calculateInverseArray()
    {
	synchronized (this)
	{

	    // Only the quadrant x, y >= 0 is sampled, at pixel centres. phiRad rises with iy, so the
	    // first row past pi/2 ends the scan. lamb rises with ix, so the first pixel past pi ends
	    // the row.
	    for (int iy = 0; iy < dyMax_; ++iy)
	    {
		double y = iy + 0.5;
		double phiRad = y * invCyRS_;
		if (phiRad > Math.PI / 2)
		{
		    break;
		}
		// Convert from radians to degrees
		double phi = Math.toDegrees(phiRad);
		double xFactor = invCxRS_ / Math.sqrt(1. - THREE_OVER_PI2 * phiRad * phiRad);
		for (int ix = 0; ix < dxMax_; ++ix)
		{
		    double x = ix + 0.5;
		    double lamb = x * xFactor;
		    if (lamb > Math.PI)
		    {
			break;
		    }

		    // Convert from radians to degrees
		    lamb = Math.toDegrees(lamb);
		    set4SymmetricPoints(ix, iy, lamb, phi);
		}
	    }

	}
    }

}
