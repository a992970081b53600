package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
   Project display coordinates to Bacon Globular 2-hem coordinates,
   over the entire range of latitudes and longitudes.
*/
public class BaconGlobular2H extends TwoHemisphereGlobularProjection
{
   /**
    * This display name is passed to the superclass together with PROPERTIES.
    */
   public static final String PROJECTION_NAME =
      "Bacon Globular (Two-Hemisphere)";

   public static final int PROPERTIES = 100663304;

   private static final double PI = Math.PI;
   private static final double PI_OVER_2 = PI / 2.;
   private static final double PI_OVER_4 = PI / 4.;
   private static final double PI2_OVER_4 = PI * PI / 4.;
   private static final double TWO_OVER_PI = 2. / PI;

   /**
    * The same factor scales y as RADIUS_FACTOR * sin(phi), so the poles sit at +/-pi/2 and each
    * disk's boundary meridian is a circle of radius pi/2 in rS_ units.
    */
   private static final double RADIUS_FACTOR = PI_OVER_2;


   /**
      Constructor.
      @param width Width of display area.
      @param height Height of display area.
   */
   public BaconGlobular2H (int width, int height)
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
   public BaconGlobular2H (int width, int height, int xmargin, int ymargin)
   {
      super (PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
         RADIUS_FACTOR);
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

      double lambdaRad = lonToLambdaRad (lon);
      // A point more than pi/2 from the central longitude belongs to the right-hand disk. Exactly
      // pi/2 still maps to the left disk.
      boolean rightside = Math.abs (lambdaRad) > PI_OVER_2;
      double altLon = MapUtils.normalizeMP180 (lon);
      if (rightside)
      {
         // Shifting by 180 degrees brings a far-side longitude into the +/-90 degree range, so the
         // single-hemisphere formula below can be reused for it.
         if (altLon < 0.) { altLon += 180.; }
         else { altLon -= 180.; }
      }
      Point2D.Double altXY = transformAltLL2XYIgnoreMargins (altLon, lat);

      // A null here means the shifted longitude still falls outside one hemisphere.
      if (altXY == null) { return null; }
      // The helper returns x relative to a disk center, so the chosen disk's center must be added
      // here.
      double x = rightside ? altXY.x + rightCenterX_
         : altXY.x + leftCenterX_;
      double y = altXY.y;
      return new Point2D.Double (x, y);
   }

   private Point2D.Double transformAltLL2XYIgnoreMargins (double lon,
      double lat)
   {
      if (Math.abs (lat) > 90.)
      {
         throw new IllegalArgumentException ("Latitude must be in range [-90\u0080,90\u0080].");
      }

      double lambdaRad = lonToLambdaRad (lon);
      double absLambdaRad = Math.abs (lambdaRad);
      // Only +/-90 degrees from the disk center can be drawn. A null tells the caller the point
      // lies on the other disk.
      if (absLambdaRad > PI_OVER_2) { return null; }
      double phiRad = Math.toRadians (lat);
      double y = RADIUS_FACTOR * Math.sin (phiRad);
      double x = 0.;

      // This skips the division by zero in f. The central meridian stays straight at x = 0.
      if (absLambdaRad != 0.)
      {
         // At the equator y = 0, so x = lambda. At lambda = pi/2, f = pi/2 and x = sqrt(pi^2/4 -
         // y^2), which is the bounding circle.
         double f = .5 * (absLambdaRad + PI2_OVER_4 / absLambdaRad);
         x = absLambdaRad - f + Math.sqrt (f * f - y * y);
      }

      if (lambdaRad < 0.) { x = -x; }

      // Only y is offset by the center here. x stays relative to the disk center for the caller.
      x *= rS_;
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
      // Each pixel is assigned to a disk by which half of the output it lies in, then measured
      // from that disk's center.
      boolean leftside = xx < outCenterX_;
      double x = leftside ? xx - leftCenterX_ : xx - rightCenterX_;
      double y = outCenterY_ - yy;
      if (Math.abs (x) > dxMax_ || Math.abs (y) > dyMax_) { return null; }

      double yOverRS = y * invRS_;
         // non-inclusive lat limits avoids math errors
      double phiRad = Math.asin (yOverRS * TWO_OVER_PI);
         // no solution outside latitude range
      if (!(Math.abs (phiRad) <= PI_OVER_2)) { return null; }

      double y2OverR2S2 = yOverRS * yOverRS;
      double lambdaRad = 0.;

      // On the central meridian x = 0, lambda stays 0 and no iteration is needed.
      if (x != 0.)
      {
         double xOverRS = Math.abs (x) * invRS_;
         // The starting guess must be nonzero because f divides by lambdaRad.
         lambdaRad = (Math.abs (phiRad) < PI_OVER_2)
            ? PI_OVER_4 : .75 * PI;
         // This is Newton iteration on lambda - f + sqrt(f^2 - y^2) = |x|/rS. It stops once a step
         // falls below 1e-5 radians, or after 33 passes.
         for (int iter = 0; iter < 33; iter++)
         {
            double lambdaRad2 = lambdaRad * lambdaRad;
            double f = .5 * (lambdaRad + PI2_OVER_4 / lambdaRad);
            double sqrtTerm = Math.sqrt (f * f - y2OverR2S2);
            double dfDLambda = .5 * (1. - PI2_OVER_4 / lambdaRad2);
            double func = lambdaRad - f + sqrtTerm - xOverRS;
            double dfunc = 1. - dfDLambda + f * dfDLambda / sqrtTerm;
            double dlambdaRad = -func / dfunc;
            lambdaRad += dlambdaRad;
            if (Math.abs (dlambdaRad) < 1.e-5) { break; }
         }
         // A solution beyond pi/2 lies outside the disk.
         if (lambdaRad > PI_OVER_2) { return null; }
         if (x < 0.) { lambdaRad = -lambdaRad; }
      }

      // The right disk is centered 180 degrees from lambdaC_.
      if (!leftside) { lambdaRad += PI; }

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
            double phiRad = Math.asin (yOverRS * TWO_OVER_PI);
            if (phiRad > PI_OVER_2) { break; }
            double phiP = Math.toDegrees (phiRad);
            double y2OverR2S2 = yOverRS * yOverRS;
            // Lambda starts just above zero, because it is a divisor, and is then carried across
            // the row as a warm start for each next pixel.
            double lambdaRad = phiP < 90. ? 1.e-5 : PI_OVER_2 + 1.e-5;

            for (int ix = 0; ix < dxMax_; ix++)
            {
               double x = ix + .5;
               double xOverRS = x * invRS_;
               for (int iter = 0; iter < 33; iter++)
               {
                  double lambdaRad2 = lambdaRad * lambdaRad;
                  double f = .5 * (lambdaRad + PI2_OVER_4 / lambdaRad);
                  double sqrtTerm = Math.sqrt (f * f - y2OverR2S2);
                  double dfDLambda = .5 * (1. - PI2_OVER_4 / lambdaRad2);
                  double func = lambdaRad - f + sqrtTerm - xOverRS;
                  double dfunc = 1. - dfDLambda + f * dfDLambda / sqrtTerm;
                  double dlambdaRad = -func / dfunc;
                  lambdaRad += dlambdaRad;
                  if (Math.abs (dlambdaRad) < 1.e-5) { break; }
               }
               // Lambda grows with x, so once it passes pi/2 the rest of the row lies outside the
               // disk.
               if (lambdaRad > PI_OVER_2) { break; }
               double lambdaP = Math.toDegrees (lambdaRad);
               setEightPoints (ix, iy, lambdaP, phiP);
            }
         }
      }
   }

   /**
      Draws a parallel on to the graphic plot, once in each hemisphere,
      from 90° west to 90° east of that hemisphere's center.
      @param g2d The Graphics2D plot where the lines are drawn.
      @param lat Latitude, in degrees [-90°,90°].
      @param label If not null, the label for this parallel.
   */
   @Override
   protected void drawParallel (Graphics2D g2d, double lat, String label)
   {
      for (int i = 0; i < 2; i++)
      {
         double lambdaCH = (i == 0) ? lambdaC_ : lambdaC_ + 180.;
         // Stopping just short of 90 degrees keeps both endpoints inside the same disk. At exactly
         // 90 the forward transform always picks the left disk.
         Point2D.Double east = transformLL2XY (lambdaCH + 89.99999, lat);
         Point2D.Double west = transformLL2XY (lambdaCH - 89.99999, lat);
         if (east == null && west == null) { return; }
         GraphicUtils.drawLine (g2d, west, east);
      }
   }

   /**
      Draw a meridian.
      @param g2d Graphics area.
      @param lon Longitude to be drawn.
      @param label Label describing this meridian.
   */
   @Override
   protected void drawMeridian (Graphics2D g2d, double lon, String label)
   {
      double lambda = lonToLambda (lon);
      // Meridians at exactly +/-90 degrees lie on the boundary between the two disks and are
      // skipped.
      if (Math.abs (lambda) == 90.) { return; }
      super.drawMeridian (g2d, lon, label);
   }

}
