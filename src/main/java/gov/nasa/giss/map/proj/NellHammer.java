package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

@SuppressWarnings("serial")
public class NellHammer extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Nell-Hammer";
	
	private static final double MAX_X_OVER_RS = Math.PI;
	/**
	 * Equals pi - 2, which is y/rS at phi = pi/2, since 2 * (pi/2 - tan(pi/4)) = pi - 2. x peaks
	 * at pi for lambda = pi on the equator, where 1 + cos phi = 2.
	 */
	private static final double MAX_Y_OVER_RS = 1.1415926535897931;

	/** Uses full globe */
	public NellHammer(int width, int height) {
		this(width, height, 0, 0);
	}
	
	/** Uses full globe */
	public NellHammer(int width, int height, int xmargin, int ymargin) {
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
		double phiRad = Math.toRadians(lat);

		// Example: phi = 0 gives x = lambda, and at a pole the factor is 0.5.
		double x = 0.5 * lonToLambdaRad(lon) * (1. + Math.cos(phiRad));
		double y = 2. * (phiRad - Math.tan(0.5 * phiRad));
		x = outCenterX_ + x*rS_;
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
		if (Math.abs(x) > dxMax_  ||  Math.abs(y) > dyMax_)
			return null;
		if (Math.abs(y) > ymRS_)
			return null;
		
		// Solve numerically for phi.
		double yOver2RS = 0.5 * y * invRS_;

		// Prepare first guess based linearly on given y
		double phiRad = Math.PI / 2 * y / ymRS_;
		// Newton on phi - tan(phi/2) = y/(2 rS). The derivative 1 - 0.5/cos^2(phi/2) is 0.5 at the
		// equator and falls to 0 at phi = pi/2. The last estimate is kept if 33 steps never give a
		// step below 1e-05.
		for (int j = 0; j < 33; j++) {
			double func = phiRad - Math.tan(0.5*phiRad);
			double cosHalfPhi = Math.cos(0.5*phiRad);
			double dfunc = 1. - 0.5 / (cosHalfPhi*cosHalfPhi);
			double dphiRad = -(func - yOver2RS) / dfunc;
			phiRad += dphiRad;
			if (Math.abs(dphiRad) < 1e-05)
				break;
		}
		if (phiRad > Math.PI / 2)
			return null;

		// Forward x relation solved for lambda. A result beyond pi lies outside the outline.
		double lambdaRad = 2. * x * invRS_  /  (1. + Math.cos(phiRad));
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
			double twoOverRS = 2. * invRS_,
				phiRad = 0.,
				lambdaRad,
				xFactor; // xFactor times x --> lambda
			
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				
				// Solve numerically for phi, starting from the previous row's phi.
				double yOver2RS = 0.5 * y * invRS_;
				// phiRad carries over from the previous row as the starting guess, beginning at 0
				// for the first row.
				for (int j = 0; j < 33; j++) {
					double func = phiRad - Math.tan(0.5*phiRad);
					double cosHalfPhi = Math.cos(0.5*phiRad);
					double dfunc = 1. - 0.5 / (cosHalfPhi*cosHalfPhi);
					double dphiRad = -(func - yOver2RS) / dfunc;
					phiRad += dphiRad;
					if (Math.abs(dphiRad) < 1e-05)
						break;
				}
				// Ends the whole fill at the first row whose latitude passes pi/2. Later rows have
				// larger y.
				if (phiRad > Math.PI / 2)
					break;
				xFactor = twoOverRS  /  (1. + Math.cos(phiRad));
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
						
					// Solve for this x and y
					lambdaRad = x * xFactor;
					// lambda grows with ix, so later columns are skipped without being written.
					if (lambdaRad > Math.PI)
						continue;
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
				}
			}
		}
	}

}
