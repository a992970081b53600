package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

@SuppressWarnings("serial")
public class NaturalEarth1 extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Natural Earth I";
	/**
	 * Polynomial coefficients in phi (radians): A0, A2, A4, A10 and A12 give the x factor, and A1,
	 * A3, A7, A9 and A11 give y.
	 */
	private static final double A0 = 0.8707;
	private static final double A1 = 1.007226;
	private static final double A2 = -0.131979;
	private static final double A3 = 0.015085;
	private static final double A4 = -0.013791;
	private static final double A7 = -0.044475;
	private static final double A9 = 0.028874;
	private static final double A10 = 0.003971;
	private static final double A11 = -0.005916;
	private static final double A12 = -0.001529;
	
	/**
	 * Map extent in units of rS. pi * A0 = 2.7354 is x at lambda = pi on the equator, and 1.4224
	 * is y at phi = pi/2.
	 */
	private static final double MAX_X_OVER_RS = 2.735384723480633;
	private static final double MAX_Y_OVER_RS = 1.4224000562099293;
	
	/** Uses full globe */
	public NaturalEarth1(int width, int height) {
		this(width, height, 0, 0);
	}
	
	/** Uses full globe */
	public NaturalEarth1(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, 8,
				width, height,
				xmargin, ymargin,
				MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}
	
	/**
	 * Returns the XY map coordinates for the point at lon, lat (East-West, North-South degrees), ignoring margins.
	 * Y increases downwards.
	 * @throws IllegalArgumentException if the latitude is outside [-90,90]
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90.)
			throw new IllegalArgumentException(
					"Latitude must be in range [-90"+((char)128)+",90"+((char)128)+"].");
		double lambdaRad = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);
		double x, y;
		// At the equator the x factor reduces to A0 and y is 0, so the powers are not computed.
		if (phiRad == 0.) {
			x = lambdaRad * A0;
			y = 0.;
		}
		else {
			// Polynomial forms in phi
			double phiRad2 = phiRad*phiRad, phiRad4 = phiRad2*phiRad2, phiRad6 = phiRad4*phiRad2, phiRad8 = phiRad6*phiRad2, phiRad10 = phiRad8*phiRad2;
			y = phiRad * (A1 + A3*phiRad2 + A7*phiRad6 + A9*phiRad8 + A11*phiRad10);
			if (lambdaRad == 0.)
				x = 0.;
			else
				x = lambdaRad * (A0 + A2*phiRad2 + A4*phiRad4 + A10*phiRad10 + A12*phiRad10*phiRad2);
		}
		x = outCenterX_ + x*rS_;
		// Subtracted because screen y grows downwards while projected y grows northwards.
		y = outCenterY_ - y*rS_;
		return new Point2D.Double(x, y);
	}
	
	/**
	 * Returns the geographic location for the XY map coordinates, null if outside the projection range.
	 * Y increases downwards.
	 * @return null if the map projection equations do not apply to the given map grid location
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		// Rejects points beyond the map extent before any solving.
		if (Math.abs(x) > dxMax_  ||  Math.abs(y) > dyMax_)
			return null;
		if (Math.abs(y) > ymRS_)
			return null;
		
		// Solve for phiRad.
		double phiRad;
		if (y == 0.)
			phiRad = 0.;
		else {
			double yOverRS = y * invRS_;
			// Prepare first guess based linearly on given y
			double phiR1 = Math.PI / 2 * y / ymRS_;
			// NaN means Newton did not settle within 33 steps or ended past pi/2.
			phiRad = iterateYOverRSToPhiRad(yOverRS, phiR1);
			if (Double.isNaN(phiRad))
				return null;
		}
		
		// Solve x for lambdaRad
		double lambdaRad;
		if (x == 0.)
			lambdaRad = 0.;
		else if (phiRad == 0.)
			lambdaRad = x * invRS_ / A0;
		else {
			double phiRad2 = phiRad*phiRad, phiRad4 = phiRad2*phiRad2, phiRad6 = phiRad4*phiRad2, phiRad8 = phiRad6*phiRad2, phiRad10 = phiRad8*phiRad2;
			lambdaRad = x*invRS_ / (A0 + A2*phiRad2 + A4*phiRad4 + A10*phiRad10 + A12*phiRad10*phiRad2);
		}
		// A longitude beyond pi lies outside the map outline at this latitude.
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		
		// Convert to lon, lat.
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_+lambda, phi);
	}
	
	/**
	 * Fills the inverse lookup for the first quadrant; set4SymmetricPoints mirrors each point into the others.
	 */
	@Override
	protected void calculateInverseArray() {
		// Holds the instance lock for the whole fill.
		synchronized(this) {
			// Start at phi = 0 for zero offset.
			double phiRad = 0., phi, lambdaRad, lambda;
			// Samples pixel centres (offset 0.5) in the first quadrant only.
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				double yOverRS = y * invRS_;
				
				// Initial guess from previous iteration
				phiRad = iterateYOverRSToPhiRad(yOverRS, phiRad + 1e-05);
				// Ends the whole fill at the first row with no valid latitude. Later rows have
				// larger y.
				if (Double.isNaN(phiRad))
					break;
				phi = Math.toDegrees(phiRad);
				
				double phiRad2 = phiRad*phiRad, phiRad4 = phiRad2*phiRad2, phiRad6 = phiRad4*phiRad2, phiRad8 = phiRad6*phiRad2, phiRad10 = phiRad8*phiRad2;
				double xFactor = invRS_ / (A0 + A2*phiRad2 + A4*phiRad4 + A10*phiRad10 + A12*phiRad10*phiRad2);
				
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					
					// Solve for this x and y
					lambdaRad = x*xFactor;
					// lambda grows with ix, so no later column in this row falls inside the
					// outline.
					if (lambdaRad > Math.PI)
						break;
					lambda = Math.toDegrees(lambdaRad);
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}
	
	/**
	 * Iterates Newton-Raphson to find phi in radians from y over rS.
	 * @return NaN if convergence fails or phi exceeds pi/2
	 */
	private double iterateYOverRSToPhiRad(double yOverRS, double firstGuess) {
		boolean found = false;
		double phiR = firstGuess, phiR2, phiR6, phiR8, phiR10,
			a3phiR2, a7phiR6, a9phiR8, a11phiR10, dphiRad, numerator, denominator;
		// Newton on f(phi) = phi * P(phi) - y/rS. The denominator is f', where each term is scaled
		// by its power of phi plus one (1, 3, 7, 9, 11). The loop takes at most 33 steps and stops
		// once a step is below 1e-05 rad.
		for (int iter = 0; iter < 33; iter++) {
			phiR2 = phiR*phiR;
			phiR6 = phiR2*phiR2*phiR2;
			phiR8 = phiR6*phiR2;
			phiR10 = phiR8*phiR2;
			a3phiR2 = A3*phiR2;
			a7phiR6 = A7*phiR6;
			a9phiR8 = A9*phiR8;
			a11phiR10 = A11*phiR10;
			numerator = (phiR * (A1 + a3phiR2 + a7phiR6 + a9phiR8 + a11phiR10)) - yOverRS;
			denominator = A1 + (3.*a3phiR2) + (7.*a7phiR6) + (9.*a9phiR8) + (11.*a11phiR10);
			dphiRad = -numerator / denominator;
			phiR += dphiRad;
			if (Math.abs(dphiRad) < 1e-05) {
				found = true;
				break;
			}
		}
		if (!found  ||  Math.abs(phiR) > Math.PI / 2)
			return Double.NaN;
		return phiR;
	}
	
}
