package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class WinkelSnyder extends GlobalPseudocylindric
{
	public static final String PROJECTION_NAME = "Winkel-Snyder";
	private final static double COS_PHI1 = 0.636619772367581343076; // 2/pi
	
	/**
	 * x = 0.5*lambda*(cos(theta) + cos(phi1)) peaks at lambda = pi, theta = 0: pi/2*(1 + 2/pi) =
	 * pi/2 + 1, about 2.571.
	 */
	private static final double MAX_X_OVER_RS = Math.PI/2*(1 + COS_PHI1);
	/**
	 * At the pole phi = theta = pi/2, so y = 0.25*(pi + pi) = pi/2.
	 */
	private static final double MAX_Y_OVER_RS = Math.PI/2;

	/**
	 * Constructor.
	 * @param width width in pixels
	 * @param height height in pixels
	 */
	public WinkelSnyder(int width, int height)
	{
		this(width, height, 0, 0);
	}


	/**
	 * Constructor with margins.
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param xmargin margin in pixels along X axis
	 * @param ymargin margin in pixels along Y axis
	 */
	public WinkelSnyder(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 8, width, height, xmargin, ymargin,
			MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}
	
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
	
		// treat poles: all longitudes give same point
		if (lat > 89.99999)
			return new Point2D.Double(outCenterX_, outCenterY_ - rS_*Math.PI/2);
		
		if (lat < -89.99999)
			return new Point2D.Double(outCenterX_, outCenterY_ + rS_*Math.PI/2);
		
		double phiRad = Math.toRadians(lat);

		// get theta from phi (need to iterate)
		// 2theta + sin(2theta) = pi*sin(phi)
		double thetaRad = iterateThetaFromPhi(phiRad);
		
		// y is simply described by phi and theta
		double y = 0.25*(Math.PI*Math.sin(thetaRad) + 2*phiRad);

		// note: cosTheta + cosPhiOne is always positive
		double x = 0.5*lonToLambdaRad(lon)*(Math.cos(thetaRad) + COS_PHI1);
		
		// Screen y grows downward, so north (positive y) is subtracted from the center.
		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;
		
		return new Point2D.Double(x, y);
	}
	
	
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;

		double yOverRS = y*invRS_;
		double xOverRS = x*invRS_;
		
		// get phi and theta
		double phiRad = iteratePhiFromYRS(yOverRS, Math.PI/2*y/dyMax_);
	
		double thetaRad = iterateThetaFromPhi(phiRad);
		
		// have xOverRS = 0.5*lambdaRad*(cosThetaRad+cosPhiOne)
		// use this to get lambdaRad
		// note: must have cos(theta) + cosPhiOne > 0 (else longitude is infinite)
		double cosTheta = Math.cos(thetaRad);
		double lambdaRad = 2*xOverRS/(cosTheta + COS_PHI1);

		// if |lambda| > pi, then we are off the side of the projection
		if (Math.abs(lambdaRad) > Math.PI || Math.abs(phiRad) > Math.PI/2)
			return null;

		// convert to LL
		double lambda = Math.toDegrees(lambdaRad);
		double phi = Math.toDegrees(phiRad);
		
		return new PointLL(lambdaC_ + lambda, phi);
	}

	
	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// Each row starts Newton from the previous row's phi, so only the first row uses this
			// guess.
			double phiRad = 0.05; // first phi guess
			
			for (int iy = 0; iy < dyMax_; ++iy)
			{
				// Sample at pixel centers; the other three quadrants come from symmetry.
				double y = iy + 0.5;
				double yOverRS = y*invRS_;
				phiRad = iteratePhiFromYRS(yOverRS, phiRad);
				if (phiRad > Math.PI/2)
					break;
				
				double thetaRad = iterateThetaFromPhi(phiRad);
				double cosTheta = Math.cos(thetaRad);
				
				// x is lambda (relative to lambdaC) * (cosTheta + cosPhi1)/2
				for (int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					double xOverRS = x*invRS_;
					
					// have xOverRS = 0.5*lambdaRad*(cosThetaRad+cosPhiOne)
					// use this to get lambdaRad
					// note: must have cos(theta) + cosPhiOne > 0 (else longitude is infinite)
					double lambdaRad = 2*xOverRS/(cosTheta + COS_PHI1);
		
					// if lambda > pi, then we are off the side of the projection
					if (lambdaRad > Math.PI)
						break;
		
					// convert to LL
					double lambda = Math.toDegrees(lambdaRad);
					double phi = Math.toDegrees(phiRad);
					
					// after finding one point, set other symmetric points
					set4SymmetricPoints(ix, iy, lambda, phi);
					
				}				
			}		
		}

	}

	
	// given phi, calculate thetaRad from 2theta + sin(2theta) = pi*sin(phi)
	// theta will be in range [-pi/2, pi/2]
	private double iterateThetaFromPhi(double phiRad)
	{
		// Near the poles theta equals phi, and dfunc = 2 + 2cos(2theta) goes to zero there, so
		// Newton is skipped.
		if (phiRad > Math.PI/2 - 1.0e-5 || phiRad < -(Math.PI/2 - 1.0e-5))
			return phiRad;
		
		if (Math.abs(phiRad) < 1.0e-10)
			return 0;
		
		double sinPhi = Math.sin(phiRad);
		double piSinPhi = Math.PI*sinPhi;
		double thetaRad = phiRad*0.9; // first guess
		
		// At most 33 Newton steps; if the step never drops below 1e-5, the last estimate is
		// returned anyway.
		for (int i = 0; i < 33; ++i)
		{
			double twoThetaRad = thetaRad*2;
			
			// 2theta + sin(2theta) - pi*sin(phi) = 0
			double func = twoThetaRad + Math.sin(twoThetaRad) - piSinPhi;
			double dfunc = 2 + 2*Math.cos(twoThetaRad);

			double deltaThetaRad = -func/dfunc;
			thetaRad += deltaThetaRad;
			if (Math.abs(deltaThetaRad) < 1.0e-5)
				break;
		}
		
		return thetaRad;
	}
	
	
	// the following finds phi for given y
	// note: y/rS must be <= pi/2
	// returns NaN if the iteration does not converge
private double iteratePhiFromYRS(double yOverRS, double firstPhiRadGuess)
	{
		// newton method: find root of f(phi) = 0
		// where f(phi) = 0.25(pi*sin(theta)+2*phi) - yOverRs
		// and f'(phi) = 0.25(pi*cos(theta)*dThetadPhi + 2) [need to calc dThetadPhi]

		double phiRad = firstPhiRadGuess;
		boolean found = false;
		for (int i = 0; i < 33; ++i)
		{
			double cosPhi = Math.cos(phiRad);
			double piCosPhi = Math.PI*cosPhi;
			
			double thetaRad = iterateThetaFromPhi(phiRad);	
			double twoThetaRad = 2*thetaRad;
			double cosTheta = Math.cos(thetaRad);
			double sinTheta = Math.sin(thetaRad);
			
			// dtheta/dphi = const*cos(phi) where const = pi/(2 + 2cos(2theta))
			double dthetaRad = piCosPhi/(2 + 2*Math.cos(twoThetaRad));
			
			double func = 0.25*(Math.PI*sinTheta + 2*phiRad) - yOverRS;
			double dfunc = 0.25*(Math.PI*cosTheta*dthetaRad + 2);
		
			double deltaPhiRad = -func/dfunc;
			phiRad += deltaPhiRad;
			if (Math.abs(deltaPhiRad) < 1.0e-5)
			{
				found = true;
				break;
			}

		}
		
		// Not converging within 33 steps gives NaN, not the last estimate.
		if (!found)
		{
			return Double.NaN;
		}		
		
		return phiRad;
	}
	
}
