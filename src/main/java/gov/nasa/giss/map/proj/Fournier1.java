/*
 * Converts longitude/latitude to screen pixels and back for a globular map that shows either the
 * whole globe or one hemisphere around the central meridian lambdaC_. The forward transform
 * handles the central meridian, the equator and the ±pi/2 meridians in closed form. Otherwise it
 * intersects a meridian ellipse with a parallel's circle. The inverse reads longitude straight
 * from the ellipse and finds latitude by Newton iteration, as does the bulk inverse table. The
 * global_ flag, set through the parameter or setGlobal, limits the visible longitudes in both
 * transforms, picks the extent in prepareScaling and guides grid drawing.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class Fournier1
extends EllipseProjection
{
	
	/**
	 * First Fournier globular projection.
	 */
	 public static final String PROJECTION_NAME = "Fournier Globular I";
	 public static final int PROPERTIES = 67108896;
        
	 /**
	  * Half-width and half-height of the global map in units of rS_, so the full globe is twice as
	  * wide as tall. MAX_Y_OVER_RS is also the meridian ellipses' vertical semi-axis and the
	  * hemisphere longitude limit.
	  */
	 private static final double MAX_X_OVER_RS = Math.PI;
	 private static final double MAX_Y_OVER_RS = 0.5 * Math.PI;
	 
	 private ProjBooleanParameter globalParam_;
	 /**
	  * True shows longitudes within ±180 degrees of lambdaC_; false shows within ±90.
	  */
	 private boolean global_;

	 public Fournier1 (int width, int height)
	 {
		 this(width, height, 0, 0);
	 }
	 
	 public Fournier1 (int width, int height, int xmargin, int ymargin)
	 {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
					MAX_X_OVER_RS,
					MAX_Y_OVER_RS);
		 
		 // Starts equal to the parameter's default so the flag and the parameter agree before any
		 // event.
		 global_ = true;
		 globalParam_ = new ProjBooleanParameter(
			"Show full globe rather than hemisphere", "Global", true);
		 addParameter(globalParam_);
	 }
	 
   // -------------------------------------------------------------------
  // ---| Parameter handling |-------------------------------------------
 // -------------------------------------------------------------------

	 @Override
	 public void parameterChanged(ProjParameterEvent e)
	 {
		 super.parameterChanged(e);
		 
		 // Runs on every parameter event, so scaling is recomputed even when the flag is
		 // unchanged.
		 setGlobal(globalParam_.isSelected());
	 }
        
        // -------------------------------------------------------------------
       // ---| Fournier-specific public methods |-----------------------------
      // -------------------------------------------------------------------
        
	 /**
	  * Show a global projection (true) or a hemisphere (false).
	  * 
	  * @param [in] global Whether to show the full globe.
	  * 
	  */
	 public void setGlobal (boolean global)
	 {
		global_ = global;
            // Scaling is redone here; the transforms and grid drawing read global_ directly on
            // their next call.
            autoscale();
	 }
	 
       // -------------------------------------------------------------------
      // ---| Overrides from EllipseProjection |-----------------------------
     // -------------------------------------------------------------------
        
	 @Override
	 protected final void prepareScaling ()
	 {
		 if (global_)
		 {
			 setMaxXYOverRS(MAX_X_OVER_RS, MAX_Y_OVER_RS);
		 }
		 else
		 {
			 // Hemisphere mode passes half the x extent, pi/2, which equals MAX_Y_OVER_RS.
			 setMaxXYOverRS(0.5 * MAX_X_OVER_RS);
		 }
	 }

       // -------------------------------------------------------------------
      // ---| Overrides from MapProjection |---------------------------------
     // -------------------------------------------------------------------

	 @Override
	protected void drawParallel (Graphics2D g2d, double lat, String label)
        {
		// The equator is straight and spans the full half-width dxMax_ either side of centre.
		if (lat == 0)
		{
			GraphicUtils.drawLine(g2d, outCenterX_ + dxMax_, outCenterY_,
								  outCenterX_ - dxMax_, outCenterY_);
		}
		else
		{
			// Fit a circular arc centred on the central meridian through the
			// parallel's points on the central meridian and at the edge.
			
			double right = (global_) ? (lambdaC_ + 179.99999) : (lambdaC_ + 89.99999);
			// The edge point uses a longitude just inside the visible limit so the transform does
			// not reject it.
			Point2D.Double dot0 = transformLL2XYIgnoreMargins(lambdaC_, lat);
			Point2D.Double dot1 = transformLL2XYIgnoreMargins(right, lat);
			
			double px = 0.5 * (dot0.x + dot1.x);
			double py = 0.5 * (dot0.y + dot1.y);
			double s1 = (dot1.y - dot0.y) / (dot1.x - dot0.x);
			double s2 = 1.0 / s1;
			double cx = outCenterX_;
			// Circle centre on the central meridian: the perpendicular bisector of the chord
			// dot0–dot1 has slope -1/s1, so its height at x = cx is py - s2 * (cx - px).
			double cy = py - s2 * (cx - px);
			
			double dx = dot1.x - cx;
			double dy = dot1.y - cy;
			double d = Math.hypot(dx, dy);
			// aa is the angle of the radius to the edge point; ee sweeps symmetrically about the
			// vertical. For aa = 60, ee = 60 and the first arc runs 240 to 300 degrees, centred
			// straight below the centre, since Arc2D puts 90 degrees at the top of the screen.
			double aa = Math.toDegrees(Math.acos(dx / d));
			double ee = 2.0 * (90.0 - aa);

			// Draw the upper half
			
			Arc2D.Double arc = new Arc2D.Double();
			arc.setArcByCenter(cx, cy, d, aa + 180.0, ee, Arc2D.OPEN);
			g2d.draw(arc);
			
			// Draw the lower half
			
			arc.setArcByCenter(cx, 2.0 * outCenterY_ - cy, d, aa, ee, Arc2D.OPEN);
			// The second arc mirrors the centre across the equator, so each call draws both this
			// latitude and its negative.
			g2d.draw(arc);
		}
        }

	 @Override
	protected void drawMeridian (Graphics2D g2d, double lon, String label)
        {
		// Half the visible longitude span. Meridians at exactly that offset either side are
		// skipped; for example, with lambdaC_ = 0 in hemisphere mode, lon = -90 gives dlon = 270 =
		// 360 - 90.
		double dist = (global_) ? 180.0 : 90.0;
		double dlon = MapUtils.normalize360(lon - lambdaC_);
		
		if (Math.abs(dlon - dist) < 0.00001 ||
			Math.abs(dlon - (360 - dist)) < 0.00001)
		{
			return;
		}
				
		// The meridian's equator crossing gives its ellipse half-width; null means it lies outside
		// the visible range.
		Point2D.Double dot0 = transformLL2XY(lon, 0.0);
		if (dot0 == null)
		{
			return;
		}
		
		double hw = dot0.x - outCenterX_;
		// Every meridian runs pole to pole, pi/2 * rS_ above and below the centre.
		double yn = outCenterY_ - MAX_Y_OVER_RS * rS_;
		double ys = outCenterY_ + MAX_Y_OVER_RS * rS_;
		double h = ys - yn;

		if (hw == 0.0)
		{
			GraphicUtils.drawLine(g2d, outCenterX_, yn, outCenterX_, ys);
		}
		else if (hw > 0.0)
		{
			// East of centre: the right half of the ellipse, sweeping 180 degrees from the bottom
			// through the right to the top.
			Arc2D.Double arc = new Arc2D.Double(outCenterX_ - hw, yn,
												2.0 * hw, h,
												-90.0, 180.0,
												Arc2D.OPEN);
			g2d.draw(arc);
		}
		else
		{
			// West of centre: hw is negative, so the box starts at the meridian's own x and the
			// arc covers the left half.
			Arc2D.Double arc = new Arc2D.Double(dot0.x, yn,
												-2.0 * hw, h,
												90.0, 180.0,
												Arc2D.OPEN);
			g2d.draw(arc);
		}
        }

	/**
	   Forward transform of the first Fournier globular projection. Returns
	   null for longitudes outside the visible range.
	*/
	@Override
        public Point2D.Double transformLL2XYIgnoreMargins (double lon, double lat)
	{
		if (Math.abs(lat) > 90.0)
		{
			throw new IllegalArgumentException(
				"Latitude must be in range [-90\u0080,90\u0080].");
		}

		double lambdaRad = lonToLambdaRad(lon);
		if (Math.abs(lambdaRad) > MAX_X_OVER_RS)
		{
			return null;
		}
		if (!global_ && Math.abs(lambdaRad) > MAX_Y_OVER_RS)
		{
			return null;
		}

		double phiRad = Math.toRadians(lat);
		double x = 0.0;
		double y = 0.0;
		// The equality tests are exact, so only exact values take the closed-form branches; nearby
		// values use the general case.
		if (lambdaRad == 0.0)
		{
			x = 0.0;
			y = phiRad;
		}
		else if (phiRad == 0.0)
		{
			x = lambdaRad;
			y = 0.0;
		}
		else if (Math.abs(lambdaRad) == 0.5 * Math.PI)
		{
			// On the ±pi/2 meridians a point lies on a circle of radius pi/2 at angle phi.
			x = lambdaRad * Math.cos(phiRad);
			y = 0.5 * Math.PI * Math.sin(phiRad);
		}
		else
		{
			// General case: intersect the meridian with the parallel.

			double absPhiRad = Math.abs(phiRad);
			double lambdaRad2 = lambdaRad * lambdaRad;
			double fourLambdaRad2 = 4.0 * lambdaRad2;
			double phiRad2 = phiRad * phiRad;
			double sinPhi = Math.sin(absPhiRad);
			double valC = MAX_Y_OVER_RS * MAX_Y_OVER_RS;
			double valP = Math.PI * sinPhi;
			// The parallel is a circle centred at height valS on the central meridian, with radius
			// valR = valS - |phi|. The circle passes through (0, |phi|) and through a point on the
			// pi/2 bounding circle at height (pi/2)·sin(phi).
			double valS = (valC - phiRad2) / (valP - 2.0 * absPhiRad);
			double valR = valS - absPhiRad;
			double sqTerm = fourLambdaRad2 * lambdaRad2 +
				2 * Math.PI * lambdaRad2 * (2.0 * valS * sinPhi - Math.PI) +
				Math.PI * Math.PI * valR * valR;

			double cosT = (Math.PI * Math.sqrt(sqTerm) - fourLambdaRad2 * valS) /
				(valR * (Math.PI * Math.PI - fourLambdaRad2));
			// cosT places the intersection on that circle; x then follows from the meridian
			// ellipse with semi-axes lambda and pi/2.
			y = valS - valR * cosT;
			x = lambdaRad * Math.sqrt(1.0 - y * y / valC);
			if (phiRad < 0)
			{
				y = -y;
			}
		}

		x = outCenterX_ + rS_ * x;
		// Scales to pixels and flips y, since screen y grows downward.
		y = outCenterY_ - rS_ * y;

		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
		{
			return null;
		}
			
		if (x == 0 && y == 0)
		{
			return new PointLL(lambdaC_, 0);
		}

		double xOverRs = x * invRS_;
		double yOverRs = y * invRS_;
			
		// Inverts the meridian ellipse x = lambda·sqrt(1 - y²/(pi/2)²) to recover longitude
		// without iteration.
		double lambdaRad =
			xOverRs / Math.sqrt(1 - (yOverRs * yOverRs) / (MAX_Y_OVER_RS * MAX_Y_OVER_RS));
		if (Math.abs(lambdaRad) >  MAX_X_OVER_RS)
		{
			return null;
		}
		if (!global_ && Math.abs(lambdaRad) > MAX_Y_OVER_RS)
		{
			return null;
		}

		if (y == 0)
		{
			return new PointLL(lambdaC_ + Math.toDegrees(lambdaRad), 0);
		}

		double lambda = Math.toDegrees(lambdaRad);
		
		double x2PlusY2 = xOverRs * xOverRs + yOverRs * yOverRs;

		// Use Newton's method to solve for phi
		
		double fguess = (Math.abs(lambda) < 30.0)
			// Use approximate relationship between x & y for large y if we
			// are close to the central meridian.
			? yOverRs
			// Calculate the initial guess for the value of phi.
			: Math.asin(yOverRs / Math.sqrt(x2PlusY2));
		
		// Near the central meridian phi is close to y. Farther out the guess is asin(y/r), which
		// is exact on the ±pi/2 meridians.
		double phiRad = fguess;
		boolean found = false;
		// func is zero when (x, y) lies on the parallel circle of phiRad. Iteration stops once a
		// step drops below 1e-5 radians, with at most 33 steps.
		for (int iter = 0; iter < 33; iter++)
		{
			double cosPhi = Math.cos(phiRad);
			double sinPhi = Math.sin(phiRad);
			double piSinPhi = Math.PI * sinPhi;
			double s = (MAX_Y_OVER_RS * MAX_Y_OVER_RS - phiRad * phiRad) /
				(piSinPhi - 2.0 * phiRad);
			double r = s - phiRad;
			double dsdphi =
				(2.0 * r - Math.PI * s * cosPhi) / (piSinPhi - 2.0 * phiRad);
			double func = x2PlusY2 - MAX_Y_OVER_RS * MAX_Y_OVER_RS -
				2.0 * yOverRs * s + s * piSinPhi;
			double dfunc = (piSinPhi - 2.0 * yOverRs) * dsdphi +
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
			// Non-convergence is reported as off the map.
			return null;
		}

		double phi = Math.toDegrees(phiRad);
		
		PointLL result = null;
		// Any exception while building the result is turned into null, as for a point off the map.
		try
		{
			result = new PointLL(lambdaC_ + lambda, phi);
		}
		catch(Exception exc)
		{
			return null;
		}

		return result;
	}
	
	@Override
	protected void calculateInverseArray ()
	{
		synchronized (this)
		{
			// Iterate over one quadrant only; the other three follow by
			// symmetry.
			for (int iy = 0; iy < dyMax_; ++iy)
			{
				// Samples pixel centres.
				double y = iy + 0.5;
				double yOverRs = y * invRS_;

				double yOverYMax = y / dyMax_;
				// Starting guess for the row; phiRad is not reset per column, so each pixel's
				// Newton solve starts from its left neighbour's answer.
				double phiRad = MAX_Y_OVER_RS * yOverYMax;
				for (int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					double xOverRs = x * invRS_;

					double lambdaRad = xOverRs / Math.sqrt(1 -
						(yOverRs * yOverRs) / (MAX_Y_OVER_RS * MAX_Y_OVER_RS));
					// Longitude grows with x along a row, so once one pixel is beyond the limit
					// the rest of the row is too.
					if (lambdaRad >  MAX_X_OVER_RS ||
						!global_ && lambdaRad > MAX_Y_OVER_RS)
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
						double s = (MAX_Y_OVER_RS * MAX_Y_OVER_RS - phiRad * phiRad) /
							(piSinPhi - 2.0 * phiRad);
						double r = s - phiRad;
						double dsdphi = (2.0 * r - Math.PI * s * cosPhi) /
							(piSinPhi - 2.0 * phiRad);
						double func = x2PlusY2 - MAX_Y_OVER_RS * MAX_Y_OVER_RS -
							2.0 * yOverRs * s + s * piSinPhi;
						double dfunc = (piSinPhi - 2.0 * yOverRs) * dsdphi +
							Math.PI * s * cosPhi;
						double dphiRad = -func / dfunc;
						phiRad += dphiRad;
						// Unlike transformXY2LL, an unconverged result is still stored.
						if (Math.abs(dphiRad) < 0.00001)
						{
							break;
						}
					}

					// Longitude is passed relative to the central meridian, without lambdaC_.
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad),
									 Math.toDegrees(phiRad));
				}
			}
		}
	}

}
