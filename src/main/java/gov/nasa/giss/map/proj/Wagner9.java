package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/** Wagner IX projection of the entire earth. Latitudes and longitudes are
 * in degrees.
 */
public class Wagner9 extends ConcavePoleProjection
{

    public static final String PROJECTION_NAME = "Wagner IX";
    public static final int PROPERTIES = 32;

    private static final double CONST_K = Math.sqrt(2.8);
    private static final double CONST_M = 7. / 9.;
    private static final double CONST_N = 5. / 18.;

    /**
     * These must remain the reciprocals of CONST_M = 7/9 and CONST_N = 5/18.
     */
    private static final double INV_M = 1.2857142857142856; /* 1 / CONST_M */
    private static final double INV_N = 3.5999999999999996; /* 1 / CONST_N */
    
    // 0.2160493827160494 = CONST_M * CONST_N
    private static final double CSUBX = CONST_K / Math.sqrt(0.2160493827160494);
    /**
     * CSUBX * CSUBY = 1/(m*n) ≈ 4.629 and CSUBX / CSUBY = k^2 = 2.8.
     */
    private static final double CSUBY = 1. / (CONST_K * Math.sqrt(0.2160493827160494));
    private static final double INV_CSUBX = 1./CSUBX;
    private static final double INV_CSUBY = 1./CSUBY;

    // Angles are 70 and 50 degrees in radians
    private static final double COS_D_CORNER = Math.cos(1.2217304763960306)*Math.cos(0.8726646259971648);
    
    /**
     * At the equator with lambda = pi, d = n*pi and c0 = 0, so x = CSUBX * (5/18) * pi.
     */
    private static final double MAX_X_OVER_RS = CSUBX*CONST_N*Math.PI;
    /**
     * At the pole corner, m * 90° = 70° and n * 180° = 50°. There COS_D_CORNER is cos d and the square-root
     * term is sin d, so y = CSUBY * d * sin 70° / sin d.
     */
    private static final double MAX_Y_OVER_RS = CSUBY*Math.acos(COS_D_CORNER)*Math.sin(1.2217304763960306)/Math.sqrt(1.-COS_D_CORNER*COS_D_CORNER);

    public Wagner9(int width, int height)
    {
	this(width, height, 0, 0);
    }

    public Wagner9(int width, int height, int xmargin, int ymargin)
    {
	super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
		MAX_X_OVER_RS, MAX_Y_OVER_RS);
    }

    // Ignore adjustments for margins
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
	if (Math.abs(lat) > 90.0)
	{
	    throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
	} 
	else if (lat == 0.)
	{
	    double x = lonToLambdaRad(lon);
	    return new Point2D.Double(outCenterX_ + x * rS_, outCenterY_);
	}

	double lambda = lonToLambdaRad(lon);
	double phi = Math.toRadians(lat);
	if (lambda == 0.)
	{
	    return new Point2D.Double(outCenterX_, outCenterY_ - phi * rS_);
	}
	
	// Near d = 0 the division by sin(d) is skipped and the point stays at the centre.
	double d = Math.acos(Math.cos(CONST_M*phi) * Math.cos(CONST_N*lambda));
	double x = 0.;
	double y = 0.;
	double c0;

	if (Math.abs(d) > 1.0e-5)
	{
	    // d is not 0
	    c0 = Math.sin(CONST_M*phi)/Math.sin(d);
	    x = CSUBX*d*Math.sqrt(1. - c0*c0);
	    // The square root loses the sign, so x takes it from lambda.
	    if (lambda < 0.)
	    {
		x *= -1.;
	    }
	    y = CSUBY*d*c0;
	}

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

	double d = Math.hypot(x*INV_CSUBX, y*INV_CSUBY)*invRS_;
	
	// Below d = 1e-5 the point is taken as the centre, which also keeps sin(d)/d from dividing by
	// zero.
	double s, phiRad, lambdaRad;

	// Calculate lat,lon of point on projection sphere
	if (d > 1.0e-5)
	{
	    // d is not 0
	    s = y*invRS_* Math.sin(d)/(d*CSUBY);
	    // The asin below is defined only for |s| <= 1.
	    if (Math.abs(s) > 1.0)
	    {
		// return outside of map...
		return null;
	    }
	    // asin still lets phi reach (pi/2) * 9/7 ≈ 2.02 rad, so the pole test below can fail.
	    phiRad = Math.asin(s)*INV_M;

	    if (Math.abs(phiRad) > Math.PI / 2)
	    {
		// return outside of map...
		return null;
	    }
	    else if (phiRad == Math.PI / 2)
	    {
		lambdaRad = 0.;
	    }
	    else 
	    {
		// acos returns 0..pi, so the sign of the longitude is taken from x.
		lambdaRad = INV_N * Math.acos(Math.min(1., Math.cos(d)/Math.cos(CONST_M*phiRad)));
		if (x < 0.)
		{
		    lambdaRad = -lambdaRad;
		}
	    }
	    if (Math.abs(lambdaRad) > Math.PI)
	    {
		return null;
	    }
	} 
	else
	{
	    // d is 0
	    phiRad = 0.;
	    lambdaRad = 0.;
	}
	// Convert from radians to degrees
	phiRad = Math.toDegrees(phiRad);
	lambdaRad = Math.toDegrees(lambdaRad);
	return new PointLL(lambdaC_ + lambdaRad, phiRad);
    }

    @Override
    protected void calculateInverseArray()
    {
	synchronized (this)
	{
	    // Only the quadrant x, y >= 0 is sampled, at pixel centres. s is not negative here, so
	    // only the upper limits are tested, and the row ends at the first pixel whose longitude
	    // passes pi.
	    for (int iy = 0; iy < dyMax_; ++iy)
	    {
		double y = iy + 0.5;
		double yOverCy = y*INV_CSUBY;
		double yOverRS = y*invRS_;
		for (int ix = 0; ix < dxMax_; ++ix)
		{
		    double x = ix + 0.5;
		    double d = Math.hypot(x*INV_CSUBX, yOverCy)*invRS_;
		    double s, phi, phiRad, lambdaRad;

		    // Calculate lat,lon of point on projection sphere
		    if (d > 1.0e-5)
		    {
			// d is not 0
			// Calculate lat
			s = yOverRS*Math.sin(d)/(d*CSUBY);
			if (s > 1.0)
			{
			    continue;
			}
			phiRad = Math.asin(s)*INV_M;
			if (phiRad > Math.PI / 2)
			{
			    // return outside of map...
			    continue;
			}
			else if (phiRad < Math.PI / 2)
			{
			    lambdaRad = INV_N * Math.acos(Math.cos(d)/Math.cos(CONST_M*phiRad));
			    if (lambdaRad > Math.PI)
			    {
				break;
			    }
			}
			else
			{
			    lambdaRad = 0.;
			}
		    } 
		    else
		    {
			// d is 0!!!
			phiRad = 0.;
			lambdaRad = 0.;
		    }
			
		    // Convert from radians to degrees
		    lambdaRad = Math.toDegrees(lambdaRad);
		    phi = Math.toDegrees(phiRad);
		    set4SymmetricPoints(ix, iy, lambdaRad, phi);
		}
	    }
	}
    }

}
