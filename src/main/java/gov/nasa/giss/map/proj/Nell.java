package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

@SuppressWarnings("serial")
public class Nell extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Nell";
	
	/**
	 * x reaches pi at lambda = pi on the equator, where theta = 0. y peaks at theta = 1.10606, the
	 * root of theta + sin theta = 2 at the pole.
	 */
	private static final double MAX_X_OVER_RS = Math.PI;
	private static final double MAX_Y_OVER_RS = 1.1060601577034328;
     
	/** Uses full globe */
	public Nell(int width, int height) {
		this(width, height, 0, 0);
	}
	
	/** Uses full globe */
	public Nell(int width, int height, int xmargin, int ymargin) {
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

		// Solve for theta numerically.
		double phiFactor = 2. * Math.sin(phiRad);
		// Newton on theta + sin theta = 2 sin phi, starting from theta = phi. If 33 steps never
		// give a step below 1e-05, the last estimate is used.
		double thetaRad = phiRad;
		for (int iter = 0; iter < 33; iter++) {
			double func = thetaRad + Math.sin(thetaRad) - phiFactor;
			double dfunc = 1. + Math.cos(thetaRad);
			double dthetaRad = -func / dfunc;
			thetaRad += dthetaRad;
			if (Math.abs(dthetaRad) < 1e-05)
				break;
		}

		// Example: phi = 0 gives theta = 0, so x = lambda. At a pole the factor is 0.5 * (1 + cos
		// 1.10606).
		double x = 0.5 * lonToLambdaRad(lon) * (1. + Math.cos(thetaRad));
		double y = thetaRad;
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
		
		// Solve for theta, then phi.
		double thetaRad = y * invRS_;
		double lambdaRad = 2. * x * invRS_  /  (1. + Math.cos(thetaRad));
		// A longitude beyond pi lies outside the outline at this height.
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		// Inverts theta + sin theta = 2 sin phi in closed form.
		double phiRad = Math.asin(0.5 * (thetaRad + Math.sin(thetaRad)));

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
			double thetaRad, phiRad = 0., lambdaRad,
				xFactor; // xFactor times x --> lambda
			
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				thetaRad = y * invRS_; // y over rS is theta
				
				phiRad = Math.asin(0.5 * (thetaRad + Math.sin(thetaRad)));
				if (Double.isNaN(phiRad) || phiRad > Math.PI / 2)
					break;
				xFactor = 2. * invRS_  /  (1. + Math.cos(thetaRad));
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
