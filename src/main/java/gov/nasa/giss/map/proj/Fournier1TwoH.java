package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * Two-hemisphere Fournier I: two discs of radius pi/2*rS_. The left disc is centred on lambdaC_
 * and the right disc on lambdaC_ + 180.
 */
public class Fournier1TwoH
extends TwoHemisphereGlobularProjection
{
	/**
	 * First Fournier globular projection, two-hemisphere version.
	 */
	 public static final String PROJECTION_NAME = "Fournier Globular I (Two-Hemisphere)";
	 public static final int PROPERTIES = 100663328;
        
	 /**
	  * This value is both the disc radius and the meridians' vertical semi-axis, in units of rS_.
	  */
	 private static final double RADIUS_FACTOR = 0.5*Math.PI;

	 /**
	  * Creates a new Fournier1TwoH object
	  * 
	  * @param width
	  * @param height
	  */
	 public Fournier1TwoH (int width, int height)
	 {
		 this(width, height, 0, 0);
	 }
	 
	 /**
	  * Creates a new Fournier1TwoH object
	  * @param width
	  * @param height
	  * @param xmargin
	  * @param ymargin
	  */
	 public Fournier1TwoH (int width, int height, int xmargin, int ymargin)
	 {
		 super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
               RADIUS_FACTOR);
	 }
	 
	/**
	   Forward transform of the first Fournier globular projection onto two
	   hemisphere discs.
	*/
	@Override
        public Point2D.Double transformLL2XYIgnoreMargins (double lon,
                                                              double lat)
	{
		if (Math.abs(lat) > 90.0)
		{
			throw new IllegalArgumentException(
				"Latitude must be in range [-90\u0080,90\u0080].");
		}
		double lambdaRad = lonToLambdaRad(lon);

		// Points on the far hemisphere are computed as if they were on the
		// near one and then shifted onto the right-hand disc.

		boolean rightside = (Math.abs(lambdaRad) > RADIUS_FACTOR);

		double altLon = MapUtils.normalizeMP180(lon);
		// Shifting by 180 degrees moves a far-side longitude into ±90 around the right disc's
		// centre. For example, lon 150 becomes -30.
		if (rightside)
		{
			if (altLon < 0)
			{
				altLon += 180.0;
			}
			else
			{
				altLon -= 180;
			}
		}

		Point2D.Double altXY = transformAltLL2XYIgnoreMargins(altLon, lat);
		if (altXY == null)
		{
			return null;
		}

		// altXY.x is relative to the disc centre, while altXY.y is already a screen coordinate.
		double x = (rightside)
			? altXY.x + rightCenterX_
			: altXY.x + leftCenterX_;
		double y = altXY.y;
		
		return new Point2D.Double(x, y);
	}

	private Point2D.Double transformAltLL2XYIgnoreMargins (double lon,
														  double lat)
	{
		double lambdaRad = lonToLambdaRad(lon);
		double absLambdaRad = Math.abs(lambdaRad);
		if (absLambdaRad > RADIUS_FACTOR)
		{
			return null;
		}

		double phiRad = Math.toRadians(lat);
		double absPhiRad = Math.abs(phiRad);
		double x = 0.0;
		double y = 0.0;
		// Tolerances near lambda 0 and pi/2 keep the general formula away from its near-zero
		// denominators.
		if (lat == 0.0)
		{
			x = lambdaRad;
		}
		else if (absLambdaRad < 0.00001)
		{
			y = phiRad;
		}
		else if (absLambdaRad > RADIUS_FACTOR - 0.00001) // pi/2
		{
			x = lambdaRad * Math.cos(phiRad);
			y = 0.5 * Math.PI * Math.sin(phiRad);
		}
		else
		{
			// General case: intersect the meridian with the parallel.

			double lambdaRad2 = lambdaRad * lambdaRad;
			double fourLambdaRad2 = 4.0 * lambdaRad2;
			double phiRad2 = phiRad * phiRad;
			double sinPhi = Math.sin(absPhiRad);
			double valC = RADIUS_FACTOR * RADIUS_FACTOR;
			double valP = Math.PI * sinPhi;
			double valS = (valC - phiRad2) / (valP - 2.0 * absPhiRad);
			double valR = valS - absPhiRad;
			double sqTerm = fourLambdaRad2 * lambdaRad2 +
				2 * Math.PI * lambdaRad2 * (2.0 * valS * sinPhi - Math.PI) +
				Math.PI * Math.PI * valR * valR;

			double cosT = (Math.PI * Math.sqrt(sqTerm) - fourLambdaRad2 * valS) /
				(valR * (Math.PI * Math.PI - fourLambdaRad2));
			y = valS - valR * cosT;
			x = lambdaRad * Math.sqrt(1.0 - y * y / valC);
			if (phiRad < 0)
			{
				y = -y;
			}
		}

		// x stays relative to the disc centre; the caller adds the left or right centre.
		x *= rS_;
		y = outCenterY_ - rS_ * y;

		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		// The side is chosen by which half of the canvas the point falls in.
		boolean leftside = (xx < outCenterX_);
		double x = (leftside) ? xx - leftCenterX_ : xx - rightCenterX_;
		double y = outCenterY_ - yy;

		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;

		double absXOverRS = Math.abs(xOverRS);
		double absYOverRS = Math.abs(yOverRS);
		// Points outside the disc's bounding square are rejected.
		if (absXOverRS > RADIUS_FACTOR || absYOverRS > RADIUS_FACTOR)
		{
			return null;
		}

		if (x == 0 && y == 0)
		{
			// Each disc centre is returned directly, which avoids 0/0 in the initial guess.
			return (leftside) ? new PointLL(lambdaC_, 0)
							  : new PointLL(lambdaC_ + 180.0, 0);
		}

		double lambdaRad =
			xOverRS / Math.sqrt(1 - (yOverRS * yOverRS) / (RADIUS_FACTOR * RADIUS_FACTOR));
		if (Math.abs(lambdaRad) > RADIUS_FACTOR)
		{
			return null;
		}

		if (y == 0)
		{
			return new PointLL(lambdaC_ + Math.toDegrees(
				(leftside) ? lambdaRad : lambdaRad + Math.PI), 0);
		}

		double x2PlusY2 = xOverRS * xOverRS + yOverRS * yOverRS;

		// Use Newton's method to solve for phi

		double fguess = (Math.abs(lambdaRad) < 0.5183627878423159)
			// Use approximate relationship between x & y for large y if we
			// are close to the central meridian.
			? yOverRS
			// Calculate the initial guess for the value of phi.
			: Math.asin(yOverRS / Math.sqrt(x2PlusY2));
		
		double phiRad = fguess;
		boolean found = false;
		for (int iter = 0; iter < 33; iter++)
		{
			double cosPhi = Math.cos(phiRad);
			double sinPhi = Math.sin(phiRad);
			double piSinPhi = Math.PI * sinPhi;
			double s = (RADIUS_FACTOR * RADIUS_FACTOR - phiRad * phiRad) /
				(piSinPhi - 2.0 * phiRad);
			double r = s - phiRad;
			double dsdphi =
				(2.0 * r - Math.PI * s * cosPhi) / (piSinPhi - 2.0 * phiRad);
			double func = x2PlusY2 - RADIUS_FACTOR * RADIUS_FACTOR -
				2.0 * yOverRS * s + s * piSinPhi;
			double dfunc = (piSinPhi - 2.0 * yOverRS) * dsdphi +
				Math.PI * s * cosPhi;
			double dphiRad = -func / dfunc;
			phiRad += dphiRad;
			if (Math.abs(dphiRad) < 0.00001)
			{
				found = true;
				break;
			}
		}

		if (!found)
		{
			return null;
		}

		// Newton's method runs in disc-local coordinates, so the right disc adds 180 degrees only
		// afterwards.
		if (!leftside)
		{
			lambdaRad += Math.PI;
		}

		double lambda = Math.toDegrees(lambdaRad);
		double phi = Math.toDegrees(phiRad);
		
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray ()
	{
		synchronized (this)
		{
			// Iterate over one quadrant of one hemisphere only; the other
			// points follow by symmetry.
			for (int iy = 0; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				double yOverRs = y * invRS_;

				double yOverYMax = y / dyMax_;
				// phiRad is not reset per pixel, so each solve starts from its left neighbour's
				// result.
				double phiRad = RADIUS_FACTOR * yOverYMax;
				for (int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					double xOverRs = x * invRS_;

					double lambdaRad = xOverRs / Math.sqrt(1 -
						(yOverRs * yOverRs) / (RADIUS_FACTOR * RADIUS_FACTOR));
					// Lambda grows with x along a row, so the first pixel past the disc edge ends
					// that row.
					if (lambdaRad >  RADIUS_FACTOR)
					{
						break;
					}
					double x2PlusY2 = xOverRs * xOverRs + yOverRs * yOverRs;

					// Use Newton's method to solve for phi
					
					for (int iter = 0; iter < 33; iter++)
					{
						double cosPhi = Math.cos(phiRad);
						double sinPhi = Math.sin(phiRad);
						double piSinPhi = Math.PI * sinPhi;
						double s = (RADIUS_FACTOR * RADIUS_FACTOR - phiRad * phiRad) /
							(piSinPhi - 2.0 * phiRad);
						double r = s - phiRad;
						double dsdphi = (2.0 * r - Math.PI * s * cosPhi) /
							(piSinPhi - 2.0 * phiRad);
						double func = x2PlusY2 - RADIUS_FACTOR * RADIUS_FACTOR -
							2.0 * yOverRs * s + s * piSinPhi;
						double dfunc = (piSinPhi - 2.0 * yOverRs) * dsdphi +
							Math.PI * s * cosPhi;
						double dphiRad = -func / dfunc;
						phiRad += dphiRad;
						if (Math.abs(dphiRad) < 0.00001)
						{
							break;
						}
					}

					double lambdaP = Math.toDegrees(lambdaRad);
					double phiP = Math.toDegrees(phiRad);
					setEightPoints(ix, iy, lambdaP, phiP);
				}
			}
		}
	}

	/**
	 * Draw the parallel at the given latitude on both hemispheres.
	 * 
	 * @param g2d drawing tool
	 * @param lat latitude (degrees)
	 * @param label ignored
	 */
	 @Override
	protected void drawParallel (Graphics2D g2d, double lat, String label)
	 {
		for (int i = 0; i < 2; ++i)
		{
			double lambdaCH = (i == 0) ? lambdaC_ : (lambdaC_ + 180.0);
			double outCenterHX = (i == 0) ? leftCenterX_ : rightCenterX_;
			
			Point2D.Double cent = transformLL2XY(lambdaCH, lat);
			// Edge points are taken just inside 90 degrees so that they stay on this hemisphere's
			// disc. The west point is used only for the equator.
			Point2D.Double east = transformLL2XY(lambdaCH + 89.99999, lat);
			Point2D.Double west = transformLL2XY(lambdaCH - 89.99999, lat);

			if (lat == 0)
			{
				GraphicUtils.drawLine(g2d, west.x, outCenterY_, east.x, outCenterY_);
			}
			else
			{
				// Fit a circular arc centred on the hemisphere's central
				// meridian through its central and eastern-edge points.
				
				double px = 0.5 * (cent.x + east.x);
				double py = 0.5 * (cent.y + east.y);
				// The central and eastern points differ in x, so this slope is finite.
				double s1 = (east.y - cent.y) / (east.x - cent.x);
				double s2 = 1.0 / s1;
				double cx = outCenterHX;
				// This places the centre on the chord's perpendicular bisector, where it meets the
				// disc's central meridian.
				double cy = py - s2 * (cx - px);
				
				double dx = east.x - cx;
				double dy = east.y - cy;
				double d = Math.hypot(dx, dy);
				double aa = Math.toDegrees(Math.acos(dx / d));
				double ee = 2.0 * (90.0 - aa);
	
				// Draw the upper half
				
				Arc2D.Double arc = new Arc2D.Double();
				arc.setArcByCenter(cx, cy, d, aa + 180.0, ee, Arc2D.OPEN);
				g2d.draw(arc);
				
				// Draw the lower half
				
				arc.setArcByCenter(cx, 2.0 * outCenterY_ - cy, d, aa, ee, Arc2D.OPEN);
				g2d.draw(arc);
			}
		}
	 }
 
	 // ----------------------------------------------------------------------
	// ---| Implementation |-------------------------------------------------
	// ----------------------------------------------------------------------

	 /**
	  * Draw the meridian at the given longitude as an elliptical arc (or a
	  * straight line for a hemisphere's central meridian).
	  * 
	  * @param g2d drawing tool
	  * @param lon longitude (degrees)
	  * @param label ignored
	  */
	 @Override
	protected void drawMeridian (Graphics2D g2d, double lon, String label)
        {
		   double lambda = lonToLambda(lon);
		   // The ±90 degree meridians are skipped because they form the rim of both discs.
		   if (Math.abs(lambda) == 90.0)
		   {
			return;
		   }
			
		   Point2D.Double cent = transformLL2XY(lon, 0.0);
		   if (cent == null)
		   {
			   return;
		   }

		   double lambdaRad = Math.toRadians(lambda);
		   // Meridians more than 90 degrees from lambdaC_ are drawn on the right disc.
		   boolean rightside = (Math.abs(lambdaRad) > RADIUS_FACTOR);
	
		   double yn = outCenterY_ - RADIUS_FACTOR * rS_;
		   double ys = outCenterY_ + RADIUS_FACTOR * rS_;
		   double centerX = (rightside) ? rightCenterX_ : leftCenterX_;
		   // w is the meridian's horizontal semi-axis within its disc. Its sign picks the right or
		   // left half of the ellipse.
		   double w = cent.x - centerX;
		   double h = ys - yn;

		   if (w == 0.0)
		   {
			   GraphicUtils.drawLine(g2d, centerX, yn, centerX, ys);
		   }
		   else if (w > 0.0)
		   {
			   Arc2D.Double arc = new Arc2D.Double(centerX - w, yn,
												   2.0 * w, h,
												   -90.0, 180.0,
												   Arc2D.OPEN);
			   g2d.draw(arc);
		   }
		   else
		   {
			   Arc2D.Double arc = new Arc2D.Double(cent.x, yn,
												   -2.0 * w, h,
												   90.0, 180.0,
												   Arc2D.OPEN);
			   g2d.draw(arc);
		   }
        }
}
