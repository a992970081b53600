/*
 * Maps longitude and latitude to screen points and back for a cylindric projection whose x is the
 * longitude offset times the cosine of 55 degrees and whose y is one plus that cosine times the
 * tangent of half the latitude. Both transforms work in units of rS_ about the output center, and
 * calculateInverseArray reuses the inverse formulas over one quadrant.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implements the Kamenetskiy cylindric projection with a standard parallel
 * of 55°.
 */
public class Kamenetskiy extends GlobalCylindric {

    public static final String PROJECTION_NAME = "Kamenetskiy";
    // Cosine of the standard parallel.
    private static final double COS_PHI_SP
	    = Math.cos(Math.toRadians(55));
    private static final double ONE_PLUS_COS_PHI_SP = 1 + COS_PHI_SP;
    // Maximum x extent relative to rS_.
    private static final double MAX_X_OVER_RS = COS_PHI_SP * Math.PI;
    // Maximum y extent relative to rS_.
    private static final double MAX_Y_OVER_RS = ONE_PLUS_COS_PHI_SP;

    public Kamenetskiy(int width, int height) {
	this(width, height, 0, 0);
    }
    public Kamenetskiy(int width, int height, int xmargin, int ymargin) {
	super(PROJECTION_NAME, 4,
		width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
    }
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
	if (Math.abs(lat) > 90)
	    throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
	double x = COS_PHI_SP * lonToLambdaRad(lon);
	double y = ONE_PLUS_COS_PHI_SP
		* Math.tan(0.5 * Math.toRadians(lat));
	x = outCenterX_ + x * rS_;
	y = outCenterY_ - y * rS_;
	return new Point2D.Double(x, y);
    }
    @Override public PointLL transformXY2LL(double xx, double yy) {
	double x = xx - outCenterX_;
	double y = outCenterY_ - yy;
	if (Math.abs(x) > dxMax_
		|| Math.abs(y) > dyMax_)
	    return null;
	double phiRad = 2 * Math.atan(y * invRS_ / ONE_PLUS_COS_PHI_SP);
	// Because atan stays within plus or minus pi/2, this is exceeded only when |y| is more than (1
	// + cos 55°) rS_, which lies beyond a pole.
	if (Math.abs(phiRad) > Math.PI / 2)
	    return null;
	double lambdaRad = x * invRS_ / COS_PHI_SP;
	if (Math.abs(lambdaRad) > Math.PI)
	    return null;
	double phi = Math.toDegrees(phiRad);
	double lambda = Math.toDegrees(lambdaRad);
	return new PointLL(lambdaC_ + lambda, phi);
    }
    /**
     * Fill the inverse array one quadrant at a time, mirroring each point into
     * the other three quadrants.
     */
    @Override
    protected void calculateInverseArray() {
	synchronized (this) {
	    for (int iy = 0; iy < dyMax_; iy++) {
		// Half-pixel offsets sample each pixel at its center; rows stop once past the pole and
		// columns once the longitude passes 180 degrees from center.
		double y = iy + 0.5;
		double phiRad = 2 * Math.atan(y * invRS_ / ONE_PLUS_COS_PHI_SP);
		if (phiRad > Math.PI / 2)
		    break;
		double phi = Math.toDegrees(phiRad);
		// Iterate through columns.
		for (int ix = 0; ix < dxMax_; ix++) {
		    double x = ix + 0.5;
		    double lambdaRad = x * invRS_ / COS_PHI_SP;
		    if (lambdaRad > Math.PI)
			break;
		    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);

		}
	    }

	}
    }

}
