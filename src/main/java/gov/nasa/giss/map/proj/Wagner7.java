package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/** Wagner VII projection of the entire earth. Latitudes and longitudes are
 * in degrees.
 */
public class Wagner7 extends ConcavePoleProjection
{

    public static final String PROJECTION_NAME = "Wagner VII";
    public static final int PROPERTIES = 32;

    private static final double CONST_N = 1./3.;
    private static final double MSUB2 = 1.;
    /**
     * MSUB1 = sin 65° ≈ 0.9063 is the largest |t| any latitude gives, and the inverse rejects any
     * s beyond it.
     */
    private static final double MSUB1 = Math.sin(Math.toRadians(65.));
    private static final double CONST_K = 2. * Math.sqrt(Math.sin(Math.toRadians(32.5)));
    private static final double CSUBX = 2. * CONST_K/Math.sqrt(CONST_N*MSUB1*MSUB2);
    private static final double INV_CSUBX = 1./CSUBX;
    private static final double CSUBY = 2./(CONST_K*Math.sqrt(CONST_N*MSUB1*MSUB2));
    private static final double INV_CSUBY = 1./CSUBY;

    /**
     * At the equator with lambda = 180°, c0 = 1, c1 = sqrt(4/3) and sin 60° = sqrt(3)/2, so x =
     * HALF_CX exactly, which is MAX_X_OVER_RS.
     */
    private static final double HALF_CX = 0.5*CSUBX;
    private static final double HALF_CY = 0.5*CSUBY;
    
    /**
     * At a pole t = T_POLE and c0 = C0_POLE = cos 65° ≈ 0.4226. C1_POLE_CORNER uses cos(lambda/3) = 0.5,
     * which is lambda = 180°, where c1 is largest (≈ 1.285). So the pole corner is the highest
     * point of the map.
     */
    private static final double T_POLE = MSUB1*Math.sin(Math.PI / 2);
    private static final double C0_POLE = Math.sqrt(1. - T_POLE*T_POLE);
    private static final double C1_POLE_CORNER = Math.sqrt( 2./(1. + 0.5*C0_POLE));
    
    // Half extents of the map in units of rS_, ignoring margins
    private static final double MAX_X_OVER_RS = HALF_CX;
    private static final double MAX_Y_OVER_RS = HALF_CY*T_POLE*C1_POLE_CORNER;

    public Wagner7(int width, int height)
    {
	this(width, height, 0, 0);
    }

    public Wagner7(int width, int height, int xmargin, int ymargin)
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

	double lambda = lonToLambdaRad(lon);
	double phi = Math.toRadians(lat);
	double lambOver3 = lambda/3.;
	
	double t = MSUB1 * Math.sin(MSUB2 * phi);
	double c0 = Math.sqrt(1. - t*t);
	// For |lambda| <= pi, cos(lambda/3) >= 0.5 and c0 >= 0, so the denominator is at least 1.
	double c1 = Math.sqrt(2./(1 + c0*Math.cos(lambOver3)));
	double x = HALF_CX * c0*c1*Math.sin(lambOver3);
	double y = HALF_CY * t*c1;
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

	double xOverCx = x*INV_CSUBX;
	double yOverCy = y*INV_CSUBY;

	double yOverCyRS = yOverCy*invRS_;
	
	// d = Norm of x and y
	double d = Math.hypot(xOverCx, yOverCy)*invRS_;
	double s, delta, c0;
	
	// Below d = 1e-5 the point is taken as the centre, which also avoids dividing by d.
	double phiRad=0., lambdaRad=0.;

	// Calculate lat,lon of point on projection sphere
	if (d > 1.0e-5)
	{
	    // d is not 0
	    delta = 2.*Math.asin(d);
	    s = yOverCyRS * Math.sin(delta)/d;
	    // Beyond MSUB1, the asin below would get an argument greater than 1.
	    if (Math.abs(s) > MSUB1)
	    {
		// return outside of map...
		return null;
	    }
	    phiRad = Math.asin(s/MSUB1)/MSUB2;

	    if (Math.abs(phiRad) > Math.PI / 2)
	    {
		// return outside of map...
		return null;
	    }
	    else if (Math.abs(phiRad) == Math.PI / 2)
	    {
		lambdaRad = 0.;
	    }
	    else 
	    {
		c0 = Math.sqrt(1. - s*s);
		// acos returns 0..pi, so the sign of the longitude is taken from x.
		lambdaRad = 3. * Math.acos(Math.min(1., Math.cos(delta)/c0));
		if (x < 0.)
		{
		    lambdaRad = 0. - lambdaRad;
		}
	    }
	    if (Math.abs(lambdaRad) > Math.PI)
	    {
		return null;
	    }
	} 
	// d is 0, phi and lambda already set to 0.....
		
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
	    // Only the quadrant x, y >= 0 is sampled, at pixel centres. s cannot be negative here, so
	    // only the upper limits are tested.
	    for (int iy = 0; iy < dyMax_; ++iy)
	    {
		double y = iy + 0.5;
		double yOverCy = y*INV_CSUBY;
		double yOverCyRS = yOverCy*invRS_;
		for (int ix = 0; ix < dxMax_; ++ix)
		{
		    double x = ix + 0.5;
		    double xOverCx = x*INV_CSUBX;
		    double d = Math.hypot(xOverCx, yOverCy)*invRS_;
		    double s, delta, c0, phi, phiRad, lambdaRad;

		    // Calculate lat,lon of point on projection sphere
		    if (d > 1.0e-5)
		    {
			// d is not 0
			delta = 2.*Math.asin(d);
			s = yOverCyRS*Math.sin(delta)/d;
			if ( s > MSUB1)
			{
			    // return outside of map...
			    continue;
			}
			phiRad = Math.asin(s/MSUB1)/MSUB2;

			if (phiRad > Math.PI / 2)
			{
			    // return outside of map...
			    continue;
			}
			else if (phiRad == Math.PI / 2)
			{
			    lambdaRad = 0.;
			}
			else 
			{
			    c0 = Math.sqrt(1. - s*s);
			    lambdaRad = 3. * Math.acos(Math.cos(delta)/c0);
			}
			if (lambdaRad > Math.PI)
			{
			    // Ends the row at the first pixel whose longitude passes pi.
			    break;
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
