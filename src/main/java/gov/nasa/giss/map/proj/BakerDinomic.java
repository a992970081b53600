package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
   Project display coordinates to Baker Dinomic coordinates,
   over the entire range of latitudes and longitudes, with possible
   interruptions.
*/
public class BakerDinomic extends InterruptedPseudocylindric
{
   public static final String PROJECTION_NAME = "Baker Dinomic";

   public static final int PROPERTIES = 16777226;

   /**
    * Below this latitude y follows Mercator and x is unscaled. Above it both switch to the polar
    * formulas.
    */
   private static final double JOIN_LAT = 45.;
   private static final double MAX_X_OVER_RS = PI;
   /**
    * This equals the polar y at the pole: ln(cot(pi/4)) + 2.8284271 * (pi/4), which is about
    * 2.221441.
    */
   private static final double MAX_Y_OVER_RS = 2.221441469079183;

   private double joinYRS_;


   /**
      Constructor.
      @param width Width of display area.
      @param height Height of display area.
   */
   public BakerDinomic (int width, int height)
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
   public BakerDinomic (int width, int height, int xmargin, int ymargin)
   {
      super (PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
         MAX_X_OVER_RS, MAX_Y_OVER_RS);

      // This must be set before parameterChanged, so the interruption setup sees the join
      // latitude.
      cylindricLatLimit_ = JOIN_LAT;

      ProjListParameter interrupt =
         (ProjListParameter) getParameter (0);
      interrupt.setDefault (Interruption.BAKER.toString());
      interrupt.setValue (Interruption.BAKER.toString());

      // finishScaling depends on rS_, so it runs last, after the superclass and parameter setup.
      parameterChanged (null);

      finishScaling ();
   }


   /**
    * Declared final because the constructor calls it, so no subclass override can run before
    * subclass fields exist.
    */
   @Override
   protected final void finishScaling ()
   {
         // Mercator y at the join latitude: tan(pi/4 + JOIN_LAT/2)
      double yy = Math.log (Math.tan (1.1780972450961724));
      // 3pi/8 gives ln(tan) of about 0.8814. The inverse compares |y| against this in pixels.
      joinYRS_ = yy * rS_;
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
      double absLat = Math.abs (lat);
      if (absLat > 90.)
      {
         throw new IllegalArgumentException ("Latitude must be in range [-90\u0080,90\u0080].");
      }

      double phiRad = Math.toRadians (lat);
      double absPhiRad = Math.abs (phiRad);
      double y = 0.;
      // Latitudes within 1e-5 radians of the equator are treated as lying on it.
      if (absPhiRad < 1.e-5) { y = 0.; }
      else if (absPhiRad <= .25 * PI)
      {
         y = Math.log (Math.tan (.25 * PI + .5 * absPhiRad));
      }
      else
      {
         // At 45 degrees this equals ln(cot(pi/8)) = ln(tan(3pi/8)), so it meets the Mercator
         // branch with no jump.
         y = Math.log (1. / Math.tan (.5 * absPhiRad))
            + 2.8284271247461903 * (absPhiRad - .25 * PI);
      }
      if (phiRad < 0.) { y = -y; }

      double x;
      if (isShowingInterrupted ())
      {
         double[] gore = getGore (lon, lat);
         double clon = gore[1];

         // gore[1] is used as the central longitude. Longitudes east of gore[2] are wrapped by 360
         // degrees so dlon is measured inside the same gore.
         double dlon = MapUtils.normalizeMP180 (lon) - clon;
         if (MapUtils.normalizeMP180 (lon) > gore[2]) { dlon -= 360.; }

         double dx = Math.toRadians (dlon);
         // At 45 degrees the factor is 0.7071 * (2.8284 - 1.4142) = 1.0, which keeps x continuous.
         // At the pole cos = 0, so the meridians converge.
         if (absLat > JOIN_LAT)
         {
            dx *= Math.cos (absPhiRad) * (2.8284271247461903 - 1. / Math.sin (absPhiRad));
         }
         // Only the offset from the gore center is scaled. Gore centers keep their equatorial
         // spacing.
         double cx = lonToLambdaRad (clon);
         x = cx + dx;
      }
      else
      {
         x = lonToLambdaRad (lon);
         if (absLat > JOIN_LAT)
         {
            x *= Math.cos (absPhiRad) * (2.8284271247461903 - 1. / Math.sin (absPhiRad));
         }
      }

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
      if (Math.abs (x) > dxMax_ || Math.abs (y) > dyMax_) { return null; }

      double absY = Math.abs (y);
      double xOverRS = x * invRS_;
      double yOverRS = absY * invRS_;
      double lambdaRad = 0.;
      double phiRad = 0.;

      // Below the join, y inverts Mercator and x maps to longitude directly.
      if (absY <= joinYRS_)
      {
         phiRad = 2. * Math.atan (Math.exp (yOverRS)) - .5 * PI;
         lambdaRad = xOverRS;
         // Beyond +/-pi the point lies off the map.
         if (Math.abs (lambdaRad) > PI) { return null; }
         if (y < 0.) { phiRad = -phiRad; }

         double lambda = Math.toDegrees (lambdaRad);
         double phi = Math.toDegrees (phiRad);

         return new PointLL (lambdaC_ + lambda, phi);
      }

      // Newton iteration starts at the join latitude for the polar branch. It stops once a step
      // falls below 1e-5 radians, or after 33 passes.
      phiRad = .25 * PI;
      for (int iter = 0; iter < 33; iter++)
      {
         double cosHalfPhi = Math.cos (.5 * phiRad);
         double tanHalfPhi = Math.tan (.5 * phiRad);
         double dphiRad = -(2.8284271247461903 * (phiRad - .25 * PI)
            - Math.log (tanHalfPhi) - yOverRS) /
            (2.8284271247461903 - .5 * cosHalfPhi * cosHalfPhi / tanHalfPhi);
         phiRad += dphiRad;
         if (Math.abs (dphiRad) < 1.e-5) { break; }
      }
      // No latitude above the pole solves the equation.
      if (phiRad > PI_OVER_2) { return null; }

      // This inverts the polar x scale at this latitude. Gore lookup is left to getLongitudeForX.
      double xFactor = invRS_ / (Math.cos (phiRad) *
         (2.8284271247461903 - 1. / Math.sin (phiRad)));
      double lon = getLongitudeForX (x, xFactor, invRS_, y > 0.);
      if (Double.isNaN (lon)) { return null; }

      if (y < 0.) { phiRad = -phiRad; }
      double phi = Math.toDegrees (phiRad);

      return new PointLL (lon, phi);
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
         // phiRad is kept between rows, so each polar row starts Newton from the previous row's
         // latitude.
         double phiRad = 0.;
         for (int iy = 0; iy < dyMax_; iy++)
         {
            // the 0.5 value avoids math error, as feed is (x, y)
            // of the center of a pixel
            double y = iy + .5;
            double yOverRS = y * invRS_;
            if (y <= joinYRS_)
            {
               phiRad = 2. * Math.atan (Math.exp (yOverRS)) - .5 * PI;
               if (y < 0.) { phiRad = -phiRad; }
               double phi = Math.toDegrees (phiRad);
               for (int ix = -dxMax_; ix < dxMax_; ix++)
               {
                  double x = ix + .5;
                  double lambdaRad = x * invRS_;
                  if (lambdaRad > PI) { break; }
                  double lambda = Math.toDegrees (lambdaRad);
                  setPoint (ix, iy, lambdaC_ + lambda, phi);
                  // Each Mercator row also fills its mirrored southern row with the negated
                  // latitude.
                  setPoint (ix, -iy, lambdaC_ + lambda, -phi);
               }
            }

            else
            {
               // This nudges the carried latitude before iterating.
               phiRad += 1.e-5;
               for (int iter = 0; iter < 33; iter++)
               {
                  double cosHalfPhi = Math.cos (.5 * phiRad);
                  double tanHalfPhi = Math.tan (.5 * phiRad);
                  double dphiRad = -(2.8284271247461903 * (phiRad - .25 * PI)
                     - Math.log (tanHalfPhi) - yOverRS) /
                     (2.8284271247461903 - .5 * cosHalfPhi * cosHalfPhi / tanHalfPhi);
                  phiRad += dphiRad;
                  if (Math.abs (dphiRad) < 1.e-5) { break; }
               }
               if (phiRad > PI_OVER_2) { break; }
               double phi = Math.toDegrees (phiRad);

               double xFactor = invRS_ / (Math.cos (phiRad) *
                  (2.8284271247461903 - 1. / Math.sin (phiRad)));
               for (int ix = -dxMax_; ix < dxMax_; ix++)
               {
                  double x = ix + .5;
                  double lambda = getLongitudeForX (x, xFactor, invRS_, phiRad > 0.);
                  if (!Double.isNaN (lambda)) { setPoint (ix, iy, lambda, phi); }
                  // The mirrored southern row is queried with the opposite hemisphere flag.
                  lambda = getLongitudeForX (x, xFactor, invRS_, phiRad < 0.);
                  if (!Double.isNaN (lambda)) { setPoint (ix, -iy, lambda, -phi); }
               }
            }
         }
      }
   }

}
