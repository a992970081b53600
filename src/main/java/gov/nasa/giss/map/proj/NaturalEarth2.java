package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

@SuppressWarnings("serial")
public class NaturalEarth2 extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Natural Earth II";
	/**
	 * Polynomial coefficients in phi (radians): A1 to A6 give the x factor, and B1 to B4 give y.
	 */
	private static final double A1 = 0.84719;
	private static final double A2 = -0.13063;
	private static final double A3 = -0.04515;
	private static final double A4 = 0.05494;
	private static final double A5 = -0.02326;
	private static final double A6 = 0.00331;
	private static final double B1 = 1.01183;
	private static final double B2 = -0.02625;
	private static final double B3 = 0.01926;
	private static final double B4 = -0.00396;
	
	/**
	 * Map extent in units of rS. pi * A1 = 2.6615 is x at lambda = pi on the equator, and 1.4242
	 * is y at phi = pi/2.
	 */
	private static final double MAX_X_OVER_RS = 2.661525880194737;
	private static final double MAX_Y_OVER_RS = 1.424230405958047;
	
	/**
	 * Uses full globe
	 */
	public NaturalEarth2(int width, int height) {
		this(width, height, 0, 0);
	}
	
	/**
	 * Uses full globe
	 */
	public NaturalEarth2(int width, int height, int xmargin, int ymargin) {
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
		// At the equator the x factor reduces to A1 and y is 0, so the powers are skipped.
		if (phiRad == 0.) {
			x = lambdaRad * A1;
			y = 0.;
		}
		else {
			// Polynomial forms in phi
			double phiRad2 = phiRad*phiRad, phiRad4 = phiRad2*phiRad2, phiRad6 = phiRad4*phiRad2, phiRad8 = phiRad6*phiRad2, phiRad10 = phiRad8*phiRad2, phiRad12 = phiRad10*phiRad2;
			// Only B1 and corrections in phi^8, phi^10 and phi^12 appear; there are no lower even
			// powers.
			y = phiRad * (B1 + (B2 * phiRad8) + (B3 * phiRad10) + (B4 * phiRad12));
			if (lambdaRad == 0.)
				x = 0.;
			else
				x = lambdaRad * (A1 + (A2 * phiRad2) + (phiRad12 * ((A3 + (A4 * phiRad2) + (A5 * phiRad4) + (A6 * phiRad6)))));
		}
		x = outCenterX_ + x*rS_;
		// Subtracted because screen y grows downwards while projected y grows northwards.
		y = outCenterY_ - y*rS_;
		return new Point2D.Double(x,y);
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
			 double phiRad_ = iterateYOverRSToPhiRad(yOverRS, phiR1);
			// NaN means Newton did not settle within 33 steps or ended past pi/2.
			if (Double.isNaN(phiRad_)) {
				return null;
			}
			phiRad = phiRad_;
		}
		
		// Solve x for lambdaRad
		double lambdaRad;
		if (x == 0.)
			lambdaRad = 0.;
		else if (phiRad == 0.)
			lambdaRad = x * invRS_ / A1;
		else {
			// Shares xFactorForPhiRad with calculateInverseArray, so both invert x the same way.
			double xFactor = xFactorForPhiRad(phiRad);
			lambdaRad = x * xFactor;
		}
		
		// Check lambdaRad for overflow
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		
		// Convert to lon, lat.
		double phi = Math.toDegrees(phiRad);
		double lambda =Math.toDegrees(lambdaRad);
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
				 double phiRad_ = iterateYOverRSToPhiRad(yOverRS, phiRad + 1e-05);
				// Ends the whole fill at the first row with no valid latitude. Later rows have
				// larger y.
				if (Double.isNaN(phiRad_)) {
					break;
				}
				phiRad = phiRad_;
				phi = Math.toDegrees(phiRad);
				
				double xFactor = xFactorForPhiRad(phiRad);
				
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
	
	// Private methods
	
	/**
	 * Returns the factor that converts x to lambda in radians at the given phi.
	 */
	private double xFactorForPhiRad(double phiRad) {
		double phiRad2 = phiRad*phiRad, phiRad4 = phiRad2*phiRad2, phiRad6 = phiRad4*phiRad2, phiRad8 = phiRad6*phiRad2, phiRad10 = phiRad8*phiRad2, phiRad12 = phiRad10*phiRad2;
		// Dividing by the forward x factor gives a value that, multiplied by x, yields lambda in
		// radians.
		return invRS_ / (A1 + (A2 * phiRad2) + (phiRad12 * ((A3 + (A4 * phiRad2) + (A5 * phiRad4) + (A6 * phiRad6)))));
	}
	
	/**
	 * Iterates Newton-Raphson to find phi in radians from y over rS.
	 * @return NaN if convergence fails or phi exceeds pi/2
	 */
	private double iterateYOverRSToPhiRad(double yOverRS, double firstGuess) {
		boolean found = false;
		double phiR = firstGuess, phiR2, phiR6, phiR8, phiR10, phiR12, b2phiR8, b3phiR10, b4phiR12, dphiRad, numerator, denominator;
		// Newton on f(phi) = phi * P(phi) - y/rS, for at most 33 steps, stopping once a step is
		// below 1e-05 rad.
		for (int iter = 0; iter < 33; iter++) {
			phiR2 = phiR*phiR;
			phiR6 = phiR2*phiR2*phiR2;
			phiR8 = phiR6*phiR2;
			phiR10 = phiR8*phiR2;
			phiR12 = phiR10*phiR2;
			b2phiR8 = B2*phiR8;
			b3phiR10 = B3*phiR10;
			b4phiR12 = B4*phiR12;
			numerator = (phiR * (B1 + b2phiR8 + b3phiR10 + b4phiR12)) - yOverRS;
			// f' for phi * (B1 + B2 phi^8 + B3 phi^10 + B4 phi^12); the factors 9, 11 and 13 come
			// from the powers.
			denominator = B1 + (9.*b2phiR8) + (11.*b3phiR10) + (13.*b4phiR12);
			dphiRad = -numerator / denominator;
			phiR += dphiRad;
			if (Math.abs(dphiRad) < 1e-05) {
				found = true;
				break;
			}
		}
		if (!found  ||  Math.abs(phiR) > Math.PI / 2) {
			return Double.NaN;
		}
		return phiR;
	}
	
}
