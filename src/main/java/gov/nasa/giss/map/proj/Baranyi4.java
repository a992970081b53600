package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
   Project display coordinates to Baranyi IV coordinates,
   over the entire range of latitudes and longitudes.
*/
public class Baranyi4 extends GlobalPseudocylindric
{
   public static final String PROJECTION_NAME = "Baranyi IV";

   private static final double F1 = .11679;
   private static final double F2 = .31255;
   private static final double A1A = 1.22172;
   private static final double A1B = 2.115292;
   private static final double A2A = 38.4304449;
   private static final double A2B = 4.5848;
   private static final double B1 = 1.;
   private static final double B3 = .112579;
   private static final double B4 = -.107505;
   private static final double B5 = .0273759;
   /**
    * Static fields initialize in textual order, so CONST_Y0 must stay above MAX_X_OVER_RS, which
    * reads it.
    */
   private static final double CONST_Y0 = A1A + Math.sqrt (A1B);
   /**
    * getFForLambda(pi) is about 1.0 and CONST_Y0 about 2.676, so the map is widest at the equator.
    */
   private static final double MAX_X_OVER_RS = getFForLambda (PI) * CONST_Y0;
   /**
    * Evaluating the polynomial at 90 degrees gives about 1.614.
    */
   private static final double MAX_Y_OVER_RS = getYForLat (90.);
   /**
    * getYTerm switches formulas at this |y|. Both give about 1.596 there.
    */
   private static final double JOIN_Y = 1.40538824071;


   /**
      Constructor.
      @param width Width of display area.
      @param height Height of display area.
   */
   public Baranyi4 (int width, int height)
   {
      this (width, height, 0, 0);
   }

   /**
      Constructor.
      @param width Width of display area.
      @param height Height of display area.
      @param xmargin Left framework of display area.
      @param ymargin Top framework of display area.
   */
   public Baranyi4 (int width, int height, int xmargin, int ymargin)
   {
      super (PROJECTION_NAME, 8, width, height,
         xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
   }


   /**
      Transform from lat/lon coordinates to x/y coordinates, but
      disregards any margins that may have been set, even if isForcePixelGrid
      is true.
      @param lon Longitude.
      @param lat Latitude.
      @return Display coordinates.
   */
   @Override
   public Point2D.Double transformLL2XYIgnoreMargins (double lon, double lat)
   {
      if (Math.abs (lat) > 90.)
      {
         throw new IllegalArgumentException ("Latitude must be in range [-90\u0080,90\u0080].");
      }

      double y = getYForLat (lat);
	 double yterm = getYTerm (y);

      double lambdaRad = lonToLambdaRad (lon);
      double f = getFForLambda (lambdaRad);
	 double x = f * yterm;

	 x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;

      return new Point2D.Double (x, y);
   }


   /**
      Transform from display coordinates to lat/lon coordinates.
      @param xx Display x coordinate.
      @param yy Display y coordinate.
      @return Geographic coordinates.
   */
   @Override
   public PointLL transformXY2LL (double xx, double yy)
   {
      double x = xx - outCenterX_;
      double y = outCenterY_ - yy;
      double absx = Math.abs (x) * invRS_;
      double absy = Math.abs (y) * invRS_;
      if (absx > dxMax_ * invRS_ || absy > dyMax_ * invRS_) { return null; }

      double yOverRS = y * invRS_;
      // The solver takes |y|. The sign is restored afterwards.
      double phiRad = iterateYOverRSToPhiRad (Math.abs (yOverRS));
      if (phiRad > PI_OVER_2) { return null; }
      if (y < 0.) { phiRad = -phiRad; }
      // getYTerm depends only on |y|, so passing a signed value is harmless.
      double yterm = getYTerm (yOverRS);
      double xOverRS = x * invRS_;
      double f = Math.abs (xOverRS / yterm);
      // This inverts getFForLambda: lambda = (exp(F2 * f) - 1) / F1.
      double lambdaRad = (Math.exp (F2 * f) - 1.) / F1;
      // Values past pi lie beyond the outer meridian.
      if (lambdaRad > PI) { return null; }
	 if (x < 0.) { lambdaRad = -lambdaRad; }

      double phi = Math.toDegrees (phiRad);
      double lambda = Math.toDegrees (lambdaRad);

      return new PointLL (lambdaC_ + lambda, phi);
   }


   /**
      Calculate the inverse lookup table.
      When using a projection directly, this allows faster transforms from
      XY to lat/lon.
   */
   @Override
   protected void calculateInverseArray ()
   {
      synchronized (this)
      {
         for (int iy = 0; iy < dyMax_; iy++)
         {
               // the 0.5 values avoid math errors, as feed is (x, y) of the
               // center of a pixel
            double y = iy + .5;
            double yOverRS = y * invRS_;
            double phiRad = iterateYOverRSToPhiRad (Math.abs (yOverRS));
	       if (phiRad > PI_OVER_2) { break; }

            if (y < 0.) { phiRad = -phiRad; }
	       double yterm = getYTerm (yOverRS);

            for (int ix = 0; ix < dxMax_; ix++)
            {

                  // cursor position, offset from origin
                  // (usually center pixel)
               double x = ix + .5;
               double xOverRS = x * invRS_;
               double f = xOverRS / yterm;
      	    double lambdaRad = (Math.exp (F2 * f) - 1.) / F1;
      	    // f and therefore lambda grow with x, so the rest of the row is off the map.
      	    if (lambdaRad > PI) { break; }
              	double phi = Math.toDegrees (phiRad);
  	        double lambda = Math.toDegrees (lambdaRad);

                set4SymmetricPoints (ix, iy, lambda, phi);
            }
         }
      }
   }


   /**
    * The function is odd in latitude. The polynomial is applied to |phi| and the sign is then
    * restored.
    */
   private static double getYForLat (double lat)
   {
      double absPhiRad = Math.abs (Math.toRadians (lat));
      double absPhiRad2 = absPhiRad * absPhiRad;
      double y = absPhiRad * (B1 + absPhiRad2 * (B3 + absPhiRad * (B4 + B5 * absPhiRad)));
      if (lat < 0.) { y = -y; }
      return y;
   }


   private static double getYTerm (double y)
   {
      double y2 = y * y;
      // Near the equator this returns the y = 0 value of the inner formula directly.
      if (y2 < 1.e-5) { return CONST_Y0; }
      if (Math.abs (y) < JOIN_Y) { return A1A + Math.sqrt (A1B - y2); }
      double sqt = A2B + Math.abs (y);
      // The abs keeps the square root defined if |y| exceeds the outer branch's range.
      return Math.sqrt (Math.abs (A2A - sqt * sqt));
   }


   /**
      Calculate the f term given longitude.
   */
   private static double getFForLambda (double lambdaRad)
   {
      // The result is odd in lambda. ln(1 + F1 * pi) / F2 is about 1.0.
      double f = Math.log (1. + F1 * Math.abs (lambdaRad)) / F2;
      if (lambdaRad < 0.) { return -f; }
      return f;
   }


   /**
    * The input must be nonnegative. Newton iteration starts from a linear guess that maps
    * MAX_Y_OVER_RS to pi/2, and stops once a step falls below 1e-5 radians, or after 33 passes.
    */
   private double iterateYOverRSToPhiRad (double yOverRS)
   {
      double phiRad = PI_OVER_2 * (yOverRS / MAX_Y_OVER_RS);
      for (int iter = 0; iter < 33; iter++)
      {
         double phiRad2 = phiRad * phiRad;
         double func = phiRad * (B1 + phiRad2 * (B3 + phiRad * (B4 + B5 * phiRad)))
            - yOverRS;
         double dfunc = B1 + phiRad * (3. * B3 + phiRad * (4. * B4 + 5. * B5 * phiRad));
         double dphiRad = -func / dfunc;
         phiRad += dphiRad;
         if (Math.abs (dphiRad) < 1.e-5) { break; }
      }
      return phiRad;
   }

}
