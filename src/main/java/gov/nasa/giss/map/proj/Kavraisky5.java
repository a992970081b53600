/*
 * Projects longitude and latitude to pixel positions and back for a pseudocylindric map that
 * divides latitude by CONST_C before taking its sine and cosine. The forward method works in units
 * of rS_ and then offsets from outCenterX_ and outCenterY_, with screen y growing downward.
 * transformXY2LL undoes the same formulas and returns null for pixels off the map.
 * calculateInverseArray computes one quadrant and lets set4SymmetricPoints mirror it, since the
 * map is symmetric about both axes.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class Kavraisky5 extends GlobalPseudocylindric {

	public static final String PROJECTION_NAME = "Kavraisky V";

    private static final double CONST_C = Math.toRadians(35.0) /
	    Math.acos(0.9);
    private static final double Q_OVER_P = 0.9;
    private static final double P_OVER_Q = 1.1111111111111112;
    private static final double CONST_P = CONST_C * P_OVER_Q;

    /**
     * Equals 0.9·π, the x of the equator at λ = ±π, where both cosines are 1.
     */
    private static final double MAX_X_OVER_RS = 2.827433388230814;
    /**
     * Pole height P·sin(π/2 / C): C ≈ 1.354 and P ≈ 1.505, which gives about 1.38.
     */
    private static final double MAX_Y_OVER_RS = CONST_P *
	    Math.sin(Math.PI / 2 / CONST_C);

    public Kavraisky5(int width, int height) {
    	this(width, height, 0, 0);
    }
    
    public Kavraisky5(int width, int height, int xmargin, int ymargin) {

	super(PROJECTION_NAME,
		8,
		width,
		height,
		xmargin,
		ymargin,
		MAX_X_OVER_RS,
		MAX_Y_OVER_RS);
    }

    @Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {

        if (Math.abs(lat) > 90.0) {
		throw new IllegalArgumentException(
			"Latitude must be in range [-90\u0080,90\u0080].");
	}
        double phiRad = Math.toRadians(lat);
        double phiOverQ = phiRad / CONST_C;
        double x = Q_OVER_P * lonToLambdaRad(lon) *
    	    Math.cos(phiRad) / Math.cos(phiOverQ);
        double y = CONST_P * Math.sin(phiOverQ);
	x = outCenterX_ + x * rS_;
	y = outCenterY_ - y * rS_;
	return new Point2D.Double(x, y);
    }

    @Override
	public PointLL transformXY2LL(double xx, double yy) {

        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_))
    	    return null;

        double invPRS = invRS_ / CONST_P;
        // Inverts y = P·sin(φ/C); invPRS folds the division by rS_ and by P into one factor.
        double phiRad = CONST_C * Math.asin(y * invPRS);
        if (Math.abs(phiRad) > Math.PI / 2)
    	    return null;

        double pOverQRS = P_OVER_Q * invRS_;
        double lambdaRad = x * pOverQRS * Math.cos(phiRad /
    		CONST_C) / Math.cos(phiRad);
        if (Math.abs(lambdaRad) > Math.PI)
    	    return null;
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_ + lambda, phi);
    }

    @Override
    protected void calculateInverseArray() {

	synchronized (this) {
	    double invPRS = invRS_ / CONST_P;
	    double pOverQRS = P_OVER_Q * invRS_;
	    // Latitude rises with iy, so the first row past the pole ends the scan; within a row λ
	    // rises with ix, so columns stop once λ passes π.
	    for (int iy = 0; iy < dyMax_; ++iy) {
		double y = iy + 0.5;
		double phiRad = CONST_C * Math.asin(y * invPRS);
		if (phiRad > Math.PI / 2) {
		    break;
		}
		double phi = Math.toDegrees(phiRad);
		double xFactor = pOverQRS * Math.cos(phiRad /
    				CONST_C) / Math.cos(phiRad);
		for (int ix = 0; ix < dxMax_; ++ix) {
		    double x = ix + 0.5;
		    double lambdaRad = x * xFactor;
		    if (lambdaRad > Math.PI) {
			break;
		    }
		    set4SymmetricPoints(ix,
			    iy,
			    Math.toDegrees(lambdaRad),
			    phi);
		}
	    }
	}
    }
}
