/*
 * Maps longitude and latitude to pixel positions and back for a cylindrical world map. x is
 * longitude times 0.7071 and y is 1.7071·tan(φ/2). The forward and inverse methods share the
 * centre, the scale and the half-extents kept by the base class. calculateInverseArray builds the
 * inverse lookup for one quadrant of pixel centres and mirrors it to the other three.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Gall stereographic cylindrical map projection.
 */
public class GallStereographic extends GlobalCylindric
   {
   public static final String PROJECTION_NAME = "Gall Stereographic";

   // private constants
   //
   private final static double COS_PHI_SP = 0.7071067811865476;
   private final static double ONE_PLUS_COS_PHI_SP = 1.7071067811865475;

   /**
    * π·0.7071 ≈ 2.2214 is x/rS at half a turn from the centre meridian.
    */
   private static final double MAX_X_OVER_RS = 2.221441469079183;
   /**
    * At the pole tan(45°) = 1, so y/rS peaks at exactly this factor.
    */
   private static final double MAX_Y_OVER_RS = ONE_PLUS_COS_PHI_SP;

   public GallStereographic(int width, int height)
      { this(width, height, 0, 0); }

   public GallStereographic(int width, int height, int xmargin, int ymargin)
      { super(PROJECTION_NAME, 4, width, height, xmargin, ymargin,
              MAX_X_OVER_RS, MAX_Y_OVER_RS); }

   @Override
   public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
      {
      if (Math.abs(lat) > 90.0)
         throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

      double x = COS_PHI_SP * lonToLambdaRad(lon);
      double y = ONE_PLUS_COS_PHI_SP * Math.tan(0.5*Math.toRadians(lat));

      x = outCenterX_ + (x * rS_);
      y = outCenterY_ - (y * rS_);

      return new Point2D.Double(x, y);
      }

   @Override
   public PointLL transformXY2LL(double xx, double yy)
      {
      double x = xx - outCenterX_;
      double y = outCenterY_ - yy;

      // Outside the half-extents there is no map, so null is returned.
      if (Math.abs(x) > dxMax_ ||
          Math.abs(y) > dyMax_)
         return null;

      // Undoes y = 1.7071·tan(φ/2); for example, y/rS = 1.7071 gives 2·atan(1) = π/2.
      double phiRad = 2.0 * Math.atan(y * invRS_ / ONE_PLUS_COS_PHI_SP);
      if (Math.abs(phiRad) > Math.PI/2.0) return null;

      // inverse of x = COS_PHI_SP * lambda
      double lambdaRad = x * Math.sqrt(2.0) * invRS_;
      if (Math.abs(lambdaRad) > Math.PI) return null;

      double phi = Math.toDegrees(phiRad);
      double lambda = Math.toDegrees(lambdaRad);
      // lambdaC_ is added back to the offset from the centre meridian.
      return new PointLL(lambdaC_ + lambda, phi);
      }

   @Override
   protected void calculateInverseArray()
      {
      synchronized(this)
         {
         // One quadrant of pixel centres (+0.5) suffices because x is odd in λ and y is odd in φ;
         // set4SymmetricPoints covers the mirrored pixels.
         for (int iy=0; iy<dyMax_; iy++)
            {
            double y = (double)iy + 0.5;

            double phiRad = 2.0 * Math.atan(y * invRS_ / ONE_PLUS_COS_PHI_SP);
            // φ rises with iy, so every later row is beyond the pole as well.
            if (phiRad > Math.PI/2.0) break;

            double phi = Math.toDegrees(phiRad);

            for (int ix=0; ix<dxMax_; ix++)
               {
               double x = (double)ix + 0.5;

               // This is the same inverse as x·√2·invRS_ in transformXY2LL, written as a division
               // by 0.7071.
               double lambdaRad = (x * invRS_) / COS_PHI_SP;

               // λ rises with ix, so the row ends here.
               if (lambdaRad > Math.PI) break;

               double lambda = Math.toDegrees(lambdaRad);
               set4SymmetricPoints(ix, iy, lambda, phi);
               }
            }
         }
      }
   }
