package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/** Wagner V projection of the entire earth. Latitudes and longitudes are
 * in degrees.
 */
public class Wagner5 extends GlobalPseudocylindric
{

    public static final String PROJECTION_NAME = "Wagner V";

    /**
     * Each INV_ constant must stay the reciprocal of its partner, since the inverse transform
     * multiplies by it instead of dividing.
     */
    private static final double CONST_M2 = 0.8855017059; /* m^2 */
    private static final double CSUBX = 0.9097725088;
    private static final double CSUBY = 1.6501447981;

    private static final double CSUBP = 3.0089552244;

    private static final double INV_M2 = 1.12930330154884; /* Inverse of M2 */
    private static final double INV_CSUBX = 1.0991758822422664;
    private static final double INV_CSUBY = 0.6060074250159223;
    private static final double INV_CSUBP = 0.3323412697839014;

    // Half extents of the map in units of rS_, ignoring margins
    private static final double MAX_X_OVER_RS = 2.8581346300840353; /* PI * CSUBX */
    /**
     * MAX_Y_OVER_RS is about 1.6501 * 0.8660 ≈ 1.4291, against MAX_X_OVER_RS ≈ 2.858.
     */
    private static final double MAX_Y_OVER_RS
	    = CSUBY * Math.sin(Math.toRadians(60.0));

    public Wagner5(int width, int height)
    {
	this(width, height, 0, 0);
    }

    public Wagner5(int width, int height, int xmargin, int ymargin)
    {
	super(PROJECTION_NAME, 8, width, height, xmargin, ymargin,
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

	// Newton iteration for psi: 2*psi + sin(2*psi) = CSUBP * sin(m^2 * phi)
	double phiFactor = CSUBP * Math.sin(CONST_M2 * Math.toRadians(lat));
	double psiRoot = Math.toRadians(lat);
	// Starts from psi = phi and stops after 33 steps or once a step is below 1e-5 rad. At lat 0,
	// phiFactor and the first step are 0, so psi stays 0 and y = 0.
	for (int iter = 0; iter < 33; ++iter)
	{
	    double twoPsiRad = 2.0 * psiRoot;
	    double func = twoPsiRad + Math.sin(twoPsiRad) - phiFactor;
	    double dfunc = 2.0 + 2.0 * Math.cos(psiRoot);
	    double dpsiRad = -func / dfunc;
	    psiRoot += dpsiRad;
	    if (Math.abs(dpsiRad) < .00001)
	    {
		break;
	    }
	}

	double x = CSUBX * lonToLambdaRad(lon) * Math.cos(psiRoot);
	double y = CSUBY * Math.sin(psiRoot);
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
	// Flip y back so it increases upward from the centre, as in the forward transform before its
	// own flip.
	double y = outCenterY_ - yy;

	if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
	{
	    // Point is outside rectangle
	    return null;
	}

	// Calculate lat,lon of point on projection sphere
	double psi = Math.asin(y * invRS_ * INV_CSUBY);
	double twoPsiRad = 2.0 * psi;
	// asin limits psi to ±pi/2, but phi can still reach about (pi/2) * 1.1293 ≈ 1.774 rad, so the
	// pole test below is needed.
	double phi = Math.asin((twoPsiRad + Math.sin(twoPsiRad)) * INV_CSUBP)
		* INV_M2;

	if (Math.abs(phi) > Math.PI / 2)
	{
	    return null;
	}

	double lamb = x * invRS_ * INV_CSUBX / Math.cos(psi);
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

	    // Only the quadrant with x, y >= 0 is sampled, at pixel centres (index + 0.5), so the lon
	    // and lat passed on are never negative.
	    for (int iy = 0; iy < dyMax_; ++iy)
	    {
		double y = iy + 0.5;
		double psi = Math.asin(y * invRS_ * INV_CSUBY);
		double twoPsiRad = 2.0 * psi;
		double phi = Math.asin((twoPsiRad + Math.sin(twoPsiRad)) * INV_CSUBP)
			* INV_M2;
		// phi rises with iy, so the first row past the pole ends the scan.
		if (phi > Math.PI / 2)
		{
		    break;
		}
		// Convert from radians to degrees
		phi = Math.toDegrees(phi);
		double xFactor = invRS_ * INV_CSUBX / Math.cos(psi);
		for (int ix = 0; ix < dxMax_; ++ix)
		{
		    double x = ix + 0.5;
		    double lamb = x * xFactor;
		    // xFactor is positive and fixed for the row, so every later pixel in this row is also
		    // past the edge.
		    if (lamb > Math.PI)
		    {
			continue;
		    }

		    // Convert from radians to degrees
		    lamb = Math.toDegrees(lamb);
		    set4SymmetricPoints(ix, iy, lamb, phi);
		}
	    }

	}
    }

}
