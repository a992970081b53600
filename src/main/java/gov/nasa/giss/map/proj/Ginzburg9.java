package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/** Ginzburg IX projection. Each parallel is a circular arc through the
 * point A on the central meridian and the point B on the 180-deg meridian.
 */

public class Ginzburg9 extends ConcavePoleProjection
{
	public final static String PROJECTION_NAME = "Ginzburg IX";
	
	public final static int PROPERTIES = 32;
	
	// mathematical constants related to Ginzburg9:
	private static final double B1 = 2.6516;
	private static final double B2 = -0.76534;
	private static final double B3 = 0.19123;
	private static final double B4 = -0.047094;
	
	private static final double C1 = 1.36289;
	private static final double C2 = -0.13965;
	private static final double C3 = 0.031762;
	
    /** Max value of x (along the equator) divided by rS. */
    private static final double MAX_X_OVER_RS = B1;
    
	/** Max. value of y divided by rS. */
	private static final double MAX_Y_OVER_RS = 1.9033129519047038; // (C1 + C2 (PI/2)^2 + C3 (PI/2)^4) * PI/2

	private Arc2D.Double arc_ = new Arc2D.Double();
	
	/** The y coordinate of the point A of the polar parallel. */
	private double yA90_;
	/** The y coordinate of the center of the circle of the polar parallel. */
	private double yC90_;
	/** The x coordinate of the point B of the polar parallel. */
	private double xB90_;
	/** Radius of the circle of the polar parallel. */
	private double m90_;
	
	public Ginzburg9(int w, int h)
	{
		this(w, h, 0, 0);
	}

	public Ginzburg9(int w, int h, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES, w, h, xmargin, ymargin,
				MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}
	
	/**
	 * Caches the polar parallel's circle in pixels for the inverse. For example, at phi = pi/2, xB
	 * is about 1.22 rS, yB about 1.9033 rS and yA about 1.5708 rS, so m is about 2.40 rS and yC
	 * about 3.98 rS.
	 */
	@Override
	protected final void finishScaling()
	{
		double phiRad = MapProjection.PI_OVER_2; // LatRad at the pole
		double phiRad2 = phiRad * phiRad;
		double phiRad4 = phiRad2 * phiRad2;
		double phiRad6 = phiRad4 * phiRad2;
		// Coordinates of the A, B, C points of the polar parallel:
		yA90_ = rS_ * phiRad; 
		xB90_ = rS_ * (B1 + B2 * phiRad2 + B3 * phiRad4 + B4 * phiRad6);
		double yB90 = rS_ * ((C1 + C2 * phiRad2 + C3 * phiRad4) * phiRad);
		// Derived coordinates:
		double yBMinusYA = yB90 - yA90_;
		double p = (xB90_ * xB90_ + yBMinusYA * yBMinusYA);
		double q = 2.0 * yBMinusYA;
		// The circle has its center on the central meridian at (0, yA + m) and passes through A
		// and B, so xB^2 + (yB - yA - m)^2 = m^2, which gives m = p / q. q is zero at the equator,
		// so callers treat that case separately.
		m90_ = p / q;
		yC90_ = yA90_ + m90_;
	}
	
	@Override
	protected void drawParallel(Graphics2D g, double lat, String s)
	{	
		// The equator is a straight line (q would be zero there), running from -B1 rS to B1 rS.
		if (lat == 0.0)
		{
			g.translate(outCenterX_, outCenterY_);
			GraphicUtils.drawLine(g, -MAX_X_OVER_RS * rS_, 0.0, MAX_X_OVER_RS * rS_, 0.0);
			g.translate(-outCenterX_, -outCenterY_);
			return;
		}
		// Southern parallels reuse the northern circle and are mirrored below.
		double phiRad = Math.abs(Math.toRadians(lat));
		double phiRad2 = phiRad * phiRad;
		double phiRad4 = phiRad2 * phiRad2;
		double phiRad6 = phiRad4 * phiRad2;
		
		// Points A and B of the parallel's circle:
		double yA = phiRad; 
		double xB = B1 + B2 * phiRad2 + B3 * phiRad4 + B4 * phiRad6;
		double yB = (C1 + C2 * phiRad2 + C3 * phiRad4) * phiRad;
		// Derived coordinates:
		double yBMinusYA = yB - yA;
		double p = (xB * xB + yBMinusYA * yBMinusYA);
		double q = 2.0 * yBMinusYA;
		double m = p / q;
		double yC = yA + m;
		// Half-angle of the arc at its center, from A to B. asin gives at most pi/2; at the pole
		// it is about 0.532 rad.
		double alpha180 = Math.asin(xB / m);

		g.translate(outCenterX_, outCenterY_);
		// Screen y grows downward, so the northern center sits above the origin and the arc hangs
		// down to A. The southern arc is its mirror.
		if (lat > 0.0)
		{
			arc_.setArcByCenter(0, -yC * rS_, m * rS_,
				Math.toDegrees(-MapProjection.PI_OVER_2 - alpha180), Math.toDegrees(2.0 * alpha180), Arc2D.OPEN);
		}
		else
		{
			arc_.setArcByCenter(0, yC * rS_, m * rS_,
				Math.toDegrees(MapProjection.PI_OVER_2 + alpha180), Math.toDegrees(-2.0 * alpha180), Arc2D.OPEN);
		}
		g.draw(arc_);
		g.translate(-outCenterX_, -outCenterY_);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}
		double phiRad = Math.toRadians(lat);
		double phiRad2 = phiRad * phiRad;
		double phiRad4 = phiRad2 * phiRad2;
		double phiRad6 = phiRad4 * phiRad2;
		double lambdaRad = lonToLambdaRad(lon);
		
		double x = 0;
		double y = 0;
		
		// Both axes are shortcuts: at phi = 0 q is zero, and at lambda = 0 the point is A. The
		// equator is linear, so lambda = pi/2 gives x = 1.3258.
		if (phiRad == 0)
		{
			x = MAX_X_OVER_RS * lambdaRad * MapProjection.INV_PI;
			y = 0;
		}
		else if (lambdaRad == 0)
		{
			x = 0;
			y = phiRad;
		}
		else
		{
			// Points A and B of the parallel's circle:
			double yA = phiRad; 
			double xB = B1 + B2 * phiRad2 + B3 * phiRad4 + B4 * phiRad6;
			double yB = (C1 + C2 * phiRad2 + C3 * phiRad4) * phiRad;
			// Derived coordinates:
			double yBMinusYA = yB - yA;
			double p = (xB * xB + yBMinusYA * yBMinusYA);
			double q = 2.0 * yBMinusYA;
			double m = p / q;
			double alpha180 = Math.asin(xB / m);
			// The angle grows linearly with longitude and reaches B at lambda = pi. For phi < 0, m
			// and alpha180 are both negative, so the same formulas give the southern mirror image.
			double alpha = alpha180 * lambdaRad * MapProjection.INV_PI;
			
			x = m * Math.sin(alpha);
			y = yA + m - m * Math.cos(alpha);
		}
		
		// Convert to pixel coordinates:
		x = outCenterX_ + x * rS_; // yes, this is right:
		y = outCenterY_ - y * rS_; // a vertical flip is needed here.

		return new Point2D.Double(x, y);
	}
	
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		// Convert to pseudo-Cartesian coordinates.
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		// Points outside the bounding rectangle have no inverse.
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
		{
			return null;
		}
		
		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;
		
		// On the axes the inverse is direct; elsewhere it is iterated.
		double lambda = 0;
		double phi = 0;
		
		// Axis points are inverted directly, which keeps Newton away from phi = 0, where q is
		// zero.
		if (y == 0)
		{
			double lambdaRad = MapProjection.PI * xOverRS / MAX_X_OVER_RS;
			if (Math.abs(lambdaRad) > Math.PI)
			{
				return null;
			}
			lambda = Math.toDegrees(lambdaRad);
			phi = 0;
		}
		else if (x == 0)
		{
			// This is beyond the pole point A on the central meridian.
			if (Math.abs(y) > yA90_)
			{
				return null;
			}
			double phiRad = yOverRS;
			if (Math.abs(phiRad) > MapProjection.PI_OVER_2)
			{
				return null;
			}
			lambda = 0;
			phi = Math.toDegrees(phiRad);
		}
		else
		{
			double xabs = Math.abs(x);
			double yabs = Math.abs(y);
			
			double lambdaRad0, phiRad0; // initial values of lambdaRad, phiRad (see below).
			
			if (yabs > yA90_)
			{
				// Above A of the polar parallel, start from the point
				// of the polar parallel's circle at this height.
				double yyy = yC90_ - yabs;
				double xxx = Math.sqrt(m90_ * m90_ - yyy * yyy);
				// The longitude guess is the arc's x at this height as a fraction of xB90_, scaled
				// to pi.
				lambdaRad0 = MapProjection.PI * xxx / xB90_;
				phiRad0 = MapProjection.PI_OVER_2 - 1.e-5;
			}
			else
			{
				// Otherwise longitude is guessed from the equator's linear scale, and latitude
				// from y = phi on the central meridian.
				lambdaRad0 = MapProjection.PI * xabs * invRS_ / MAX_X_OVER_RS;
				phiRad0 = yabs * invRS_;
			}
			double[] llRad = iterateXY2LLRad(xabs, yabs, 
				lambdaRad0, phiRad0);
			if (llRad == null || llRad[1] > MapProjection.PI_OVER_2)
			{
				return null;
			}
			lambda = Math.toDegrees(llRad[0]);
			phi = Math.toDegrees(llRad[1]);

			// The iteration works in the first quadrant; restore the signs.
			if (x < 0) lambda = -lambda;
			if (y < 0) phi = -phi;
		}
		// Longitude is offset by lambdaC_ and is not reduced to any range here.
		return new PointLL(lambdaC_ + lambda, phi);
	}

	
	@Override
	protected void calculateInverseArray()
	{	
		// Works in pseudo-Cartesian pixel offsets from the center of projection,
		// filling the other quadrants by symmetry.
		synchronized(this)
		{
			// Rows use pixel centers (iy + 0.5) from -dyMax_ to dyMax_ - 1.
			for (int iy = -dyMax_; iy < dyMax_; iy++)
			{
				double y = (iy + 0.5);
				double xx;
				double lambdaRad;
				double phiRad;

				// Pixels left of the polar arc lie beyond the pole, so the row starts at the arc.
				if (y > yA90_)
				{
					// Start each row at the polar parallel's circle.
					double yy = yC90_ - y;
					xx = Math.sqrt(m90_ * m90_ - yy * yy);
					lambdaRad = MapProjection.PI * xx / xB90_;
					phiRad = MapProjection.PI_OVER_2;
				}
				else
				{
					xx = 0;
					lambdaRad = 0;
					phiRad = (y) * invRS_;
				}
				
				// Each pixel seeds Newton with the previous pixel's answer, nudged by 1e-5 and
				// clamped so the seed stays strictly below pi and pi/2.
				for (int ix = (int) xx; ix < dxMax_; ix++)
				{
					double x = ix + 0.5;
					lambdaRad += 1.e-5;
					phiRad += 1.e-5;
					if (lambdaRad >= Math.PI)
					{
						lambdaRad = Math.PI - 1.e-5;						
					}
					if (phiRad >= MapProjection.PI_OVER_2)
					{
						phiRad = MapProjection.PI_OVER_2 - 1.e-5;						
					}

					double[] llRad = iterateXY2LLRad(x, y, 
						lambdaRad, phiRad);
					// Later pixels of this row are left unset.
					if (llRad == null)
					{
						// Stop the row at the first bad pixel:
						break;
					}
	
					lambdaRad = llRad[0];
					phiRad = llRad[1];
					if (Math.abs(phiRad) > MapProjection.PI_OVER_2) continue;
					set4SymmetricPoints(ix, iy, Math.toDegrees(llRad[0]), Math.toDegrees(llRad[1]));
				}
			}
		}
	}


	/**
	 * Newton's method for the first-quadrant point (x, y), given in pixels from the center.
	 * Returns {lambdaRad, phiRad}, or null if 33 steps do not bring both corrections under 1e-5
	 * rad, or if lambdaRad leaves [0, pi].
	 */
	private double[] iterateXY2LLRad(double x, double y, double lambdaRad0, double phiRad0)
	{		
		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;
		
		double lambdaRad = lambdaRad0;
		double phiRad = phiRad0;

		boolean found = false;
		
		for (int iter = 0; iter < 33; iter++)
		{
			double phiRad2 = phiRad * phiRad;
			double phiRad4 = phiRad2 * phiRad2;
			double phiRad6 = phiRad4 * phiRad2;
			
			// Points A and B of the parallel's circle:
			double yA = phiRad; 
			double xB = B1 + B2 * phiRad2 + B3 * phiRad4 + B4 * phiRad6;
			double yB = (C1 + C2 * phiRad2 + C3 * phiRad4) * phiRad;
			// Derived coordinates:
			double xB2 = xB * xB;
			double dyAdPhi = 1.0;
			// Derivative of B1 + B2 phi^2 + B3 phi^4 + B4 phi^6.
			double dxBdPhi = (B2 * 2 + B3 * 4 * phiRad2 + B4 * 6 * phiRad4) * phiRad;
			// Derivative of yB = C1 phi + C2 phi^3 + C3 phi^5.
			double dyBdPhi = (C1 + C2 * 3 * phiRad2 + C3 * 5 * phiRad4);
			
			double yBMinusYA = yB - yA;
			double p = (xB * xB + yBMinusYA * yBMinusYA);
			double q = 2.0 * yBMinusYA;
			double m = p / q;
			double m2 = m * m;
			double dPdPhi = 2.0 * (xB * dxBdPhi + yBMinusYA * (dyBdPhi - 1.0));
			double dQdPhi = 2.0 * (dyBdPhi - 1.0);
			// Quotient rule for m = p / q.
			double dMdPhi = (dPdPhi * q - p * dQdPhi) / (q * q);
			double alpha180 = Math.asin(xB / m);
			double alpha = alpha180 * lambdaRad * MapProjection.INV_PI;
			double cosAlpha = Math.cos(alpha);
			double sinAlpha = Math.sin(alpha);
			double mCosAlpha = m * cosAlpha;
			double mSinAlpha = m * sinAlpha;
			double dAlphaDLambda = alpha180 * MapProjection.INV_PI;
			// Chain rule for asin(xB / m), scaled by lambda / pi.
			double dAlphaDPhi = MapProjection.INV_PI * lambdaRad
				* (1 / Math.sqrt(1.0 - xB2 / m2)) * (dxBdPhi * m - xB * dMdPhi) / m2;
			// Newton's method:
			// The iteration for phiRad and lambdaRad is
			//    (lambdaRad, phiRad) -> (lambdaRad, phiRad) - solve(Df(lambdaRad, phiRad), f(lambdaRad, phiRad))
			// where Df is the Jacobian of the system of equations
			// and f is the 2-vector
			//   f(lambdaRad, phiRad) = [x(lambdaRad, phiRad) - x0; y(lambdaRad, phiRad) - y0]
			// and the 2x2 system is solved by Cramer's rule.
			double f1 = mSinAlpha - xOverRS;
			double f2 = (yA + m - mCosAlpha - yOverRS);
			double df1dPhi = (dMdPhi * sinAlpha + mCosAlpha * dAlphaDPhi);
			double df1dLambda = mCosAlpha * dAlphaDLambda;
			double df2dPhi = 1.0 + dMdPhi - (dMdPhi * cosAlpha - mSinAlpha * dAlphaDPhi);
			double df2dLambda = mSinAlpha * dAlphaDLambda;
			// A zero denominator gives infinite or NaN steps, which never pass the 1e-5 test, so
			// the point ends up rejected.
			double denom = (df1dPhi * df2dLambda - df2dPhi * df1dLambda);
			
			double dphi = (f1 * df2dLambda - f2 * df1dLambda) / denom;
			
			double dlambda = (f2 * df1dPhi - f1 * df2dPhi) / denom;
			phiRad -= dphi;
			lambdaRad -= dlambda;
			
			if (Math.abs(dphi)  < 1.e-5 && Math.abs(dlambda)  < 1.e-5)
			{
				found = true;
				break;
			}
		}
		if (found == false)
		{
			return null;
		}
		
		if (lambdaRad > Math.PI || lambdaRad < 0)
		{
			// Note: |phiRad| is not checked here.
			return null;
		}
		return new double[] {lambdaRad, phiRad};
	}
}
