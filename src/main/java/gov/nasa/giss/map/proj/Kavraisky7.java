/*
 * Projects longitude and latitude to pixels and back for a pseudocylindric map where y is the
 * latitude in radians and x is the longitude scaled by √0.75·√(1 − 3φ²/π²). Plane values are in
 * units of rS_ and are offset from outCenterX_ and outCenterY_, with screen y growing downward.
 * transformXY2LL reverses these formulas and returns null outside the map. calculateInverseArray
 * fills one quadrant and mirrors it with set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class Kavraisky7 extends GlobalPseudocylindric {
	
	public static final String PROJECTION_NAME = "Kavraisky VII";
		
	private static final double CSUBX = Math.sqrt(0.75);
    
    /**
     * 1/√0.75, so the inverse multiplies by this value instead of dividing by CSUBX.
     */
    private static final double INV_CSUBX = 1.1547005383792517;
    
    /**
     * 3/π²; at the pole φ²·3/π² = 0.75, so the square root is 0.5 and the polar line is half the
     * equator's length.
     */
    private static final double THREE_OVER_PI2 = 0.3039635509270133;
    
    /**
     * CSUBX·π, the x of the equator at λ = ±π.
     */
    private static final double MAX_X_OVER_RS = 2.72069904635132650806392723177353;
	
	private static final double MAX_Y_OVER_RS = Math.PI / 2;
	
	public Kavraisky7(int width, int height) {
		this(width, height, 0, 0);
	}
	
	public Kavraisky7(int width, int height, int xmargin, int ymargin) {
	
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
		double x = CSUBX * lonToLambdaRad(lon) * Math.sqrt(1.0 - phiRad * phiRad * THREE_OVER_PI2);
		double y = phiRad;
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {

		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) {
			return null;
		}
		double phiRad = y * invRS_;
		if (Math.abs(phiRad) > Math.PI / 2) {
			return null;
		}
		
		double lambdaRad = x * INV_CSUBX * invRS_ / Math.sqrt(1.0 - phiRad * phiRad * THREE_OVER_PI2);
		if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {

		synchronized (this) {
			for (int iy = 0; iy < dyMax_; ++iy) {

				double y = iy + 0.5;
				double phiRad = y * invRS_;
				if (phiRad > Math.PI / 2) {
					break;
				}
			    double phi = Math.toDegrees(phiRad);
			    // Longitude per pixel for this row, fixed by its latitude; columns stop once λ
			    // passes π, which happens sooner near the poles.
			    double xFactor = INV_CSUBX * invRS_ / Math.sqrt(1.0 - phiRad * phiRad * THREE_OVER_PI2);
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
