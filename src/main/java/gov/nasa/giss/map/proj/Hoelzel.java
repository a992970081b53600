/*
 * Pseudocylindrical mapping where y is latitude in radians and x is longitude times a width factor
 * that depends only on latitude: E*(1 + cos phi) up to 80 degrees, a square-root cap formula built
 * from constants A to D beyond. The forward and reverse methods share that factor, the reverse
 * dividing by it, and the lookup builder computes one quadrant of half-pixel centres.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class Hoelzel extends GlobalPseudocylindric {

	public static final String PROJECTION_NAME = "H\u00f6lzel";
	
	private static final double CONST_A = 0.322673;
	private static final double CONST_B = 0.369722;
	private static final double CONST_C = 0.40928;
	private static final double CONST_D = 1.161517;
	/**
	 * About 0.441, so the equator spans ±2*E*pi ≈ ±2.771 units, which is MAX_X_OVER_RS.
	 */
	private static final double CONST_E = 1/Math.sqrt(Math.PI + 2.0);
	
	private static final double MAX_X_OVER_RS = 2 * CONST_E * Math.PI;
	private static final double MAX_Y_OVER_RS = Math.PI / 2.0;

	public Hoelzel(int mapWidth, int mapHeight) {
		this(mapWidth, mapHeight, 0, 0);
	}
	
	public Hoelzel(int mapWidth, int mapHeight, int xMargin, int yMargin) {
		super(PROJECTION_NAME, 8, mapWidth, mapHeight, xMargin, yMargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lambdaDeg, double phiDeg) {
		double absPhiDeg = Math.abs(phiDeg);
		if (absPhiDeg > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		double phiRad = Math.toRadians(phiDeg);
		double lambdaRad = lonToLambdaRad(lambdaDeg);
		
		double x, y;
		// The factors agree at 80 degrees: 0.441*(1 + cos 80°) ≈ 0.5176, and with a ≈ 0.850 the
		// cap gives 0.3227 + 0.3697*0.527 ≈ 0.5175. At the pole a is about 1, leaving width A.
		if (absPhiDeg > 80) {
			// Polar caps.
			final double a = Math.max(0.0, (Math.abs(phiRad) - CONST_C) / CONST_D);
			x = lambdaRad * (CONST_A + CONST_B * Math.sqrt(1 - a * a));
		} else {
			x = lambdaRad * (CONST_E * (1 + Math.cos(phiRad)));
		}
		y = phiRad;
		
		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;
		double phiRad = y * invRS_;
		if (Math.abs(phiRad) > Math.PI / 2.0) {
			return null;
		}
		double phiDeg = Math.toDegrees(phiRad);
		double lambdaRad;
		// Divides by the same width factor the forward mapping applied at this latitude.
		if (Math.abs(phiDeg) > 80) {
			// Polar caps.
			double a = (Math.abs(phiRad) - CONST_C) / CONST_D;
			lambdaRad = x * invRS_ / (CONST_A + CONST_B * Math.sqrt(1 - a * a));
		} else {
			lambdaRad = x * invRS_ / (CONST_E * (1 + Math.cos(phiRad)));
		}
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		double lambdaDeg = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambdaDeg, phiDeg);
	}

    @Override
    protected void calculateInverseArray() {
	    synchronized (this) {
	    	// Loops stop once latitude passes 90 degrees or longitude passes 180, since both grow
	    	// with the index.
	    	for (int y = 0; y < dyMax_; y++) {  // adding .5 to y moves halfway on the y axis
	    		final double phiRad = ((double)y + 0.5) * invRS_;
	    		if (phiRad > Math.PI / 2.0) break;
	    		final double phiDeg = Math.toDegrees(phiRad);

	    		final double xfactor;
				if (phiDeg > 80) {
					// Polar caps.
					final double a = (phiRad - CONST_C) / CONST_D;
					xfactor = invRS_ / (CONST_A + CONST_B * Math.sqrt(1 - a * a));
				} else {
					xfactor = invRS_ / (CONST_E * (1 + Math.cos(phiRad)));
				}
	    		
    		    for (int x = 0; x < dxMax_; x++) {
    		    	final double lambdaRad = ((double )x + 0.5) * xfactor;
    		    	if (lambdaRad > Math.PI)
    		    		break;
    		    	final double lambdaDeg = Math.toDegrees(lambdaRad);
    		    	set4SymmetricPoints(x,y, lambdaDeg, phiDeg);
    		    }
	    	}
	    }
    }	
}
