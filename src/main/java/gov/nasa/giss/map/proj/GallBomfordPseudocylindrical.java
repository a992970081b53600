/*
 * Maps longitude and latitude to pixel positions and back for a pseudocylindrical world map. Its y
 * depends only on latitude, through 1.7071·tan(φ/2), and its x is longitude scaled by 0.7071 and
 * narrowed by a φ⁴ term. The inherited base supplies the centre, the pixel scale rS_ with its
 * reciprocal invRS_, and the half-extents dxMax_ and dyMax_. transformXY2LL undoes the forward
 * formulas step by step. calculateInverseArray fills the inverse table by walking one quadrant of
 * pixel centres and mirroring it.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Gall-Bomford pseudocylindrical map projection.
 */
public class GallBomfordPseudocylindrical extends GlobalPseudocylindric
   {
   public static final String PROJECTION_NAME = "Gall-Bomford Pseudocylindrical";

   // private constants
   //
   private static final double TWO_PLUS_SQRT2 = 3.414213562373095;
   private static final double TERM2 = 1.7071067811865475;
   private static final double TERM3 = 0.585786437626905;

   /**
    * At lat 0 and half a turn from the centre meridian, forward x/rS = π·0.7071 ≈ 2.2214, so this
    * is the widest point of the map.
    */
   private static final double MAX_X_OVER_RS = 2.221441469079183;
   /**
    * tan(45°) is the tan of half of 90°, so this is y/rS at the pole, which equals TERM2.
    */
   private static final double MAX_Y_OVER_RS = TERM2 * Math.tan(Math.toRadians(45.0));

   public GallBomfordPseudocylindrical(int width, int height)
      { this(width, height, 0, 0); }

   public GallBomfordPseudocylindrical(int width, int height, int xmargin, int ymargin)
      { super(PROJECTION_NAME, 8, width, height, xmargin, ymargin,
              MAX_X_OVER_RS, MAX_Y_OVER_RS); }

   @Override
   public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
      {
      if (Math.abs(lat) > 90.0)
         throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

      double phiRad = Math.toRadians(lat);
      double tanHalfPhi = Math.tan(0.5 * phiRad);
      double phiRad2 = phiRad * phiRad;
      double phiRad4 = phiRad2 * phiRad2;
      // The φ⁴ term narrows parallels toward the poles. At φ = π/2, 0.04·(π/2)⁴ ≈ 0.2435, so the
      // polar width is about 0.7565 of the equator's and the factor never reaches zero.
      double x = (lonToLambdaRad(lon) * 0.7071067811865476 * (1.0 - 0.04 * phiRad4));
      double y = (TERM2 * tanHalfPhi);

      x = outCenterX_ + (x * rS_);
      // Screen y grows downward, so northward offsets are subtracted from the centre.
      y = outCenterY_ - (y * rS_);

      return new Point2D.Double(x, y);
      }

   @Override
   public PointLL transformXY2LL(double xx, double yy)
      {
      double x = xx - outCenterX_;
      double y = outCenterY_ - yy;

      // Anything past the half-extents is off the map and yields null.
      if (Math.abs(x) > dxMax_ ||
          Math.abs(y) > dyMax_)
         return null;

      // inverts y = TERM2 * tan(phi/2), with TERM3 = 1/TERM2
      double phiRad = 2.0 * Math.atan(y * invRS_ * TERM3);
      // 2·atan stays inside (−π, π), so this only catches rows above the pole: y/rS = TERM2 gives
      // exactly π/2, and any larger y exceeds it.
      if (Math.abs(phiRad) > Math.PI/2.0) return null;

      double phiRad2 = phiRad * phiRad;
      double phiRad4 = phiRad2 * phiRad2;
      // Divides by the same (1 − 0.04φ⁴) factor that the forward map multiplies in, and √2 undoes
      // the 0.7071.
      double lambdaRad = (x * invRS_ * Math.sqrt(2.0)) / (1.0 - 0.04 * phiRad4);

      // Pixels beyond the curved edge at this latitude come out past half a turn and are rejected.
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
         // Only the non-negative quadrant is computed, because x is odd in λ and y is odd in φ.
         // set4SymmetricPoints fills the three mirrored pixels, and the +0.5 samples pixel
         // centres.
         for (int iy=0; iy<dyMax_; iy++)
            {
            double y = (double)iy + 0.5;

            // inverts y = rS * TERM2 * tan(phi/2), with TERM3 = 1/TERM2
            double phiRad = 2.0 * Math.atan(y * invRS_ * TERM3);
            // φ rises with iy, so once one row passes the pole all later rows do too.
            if (phiRad > Math.PI/2.0) break;

            double phi = Math.toDegrees(phiRad);
            double phiRad2 = phiRad*phiRad;
            double phiRad4 = phiRad2*phiRad2;
            double xFactor = (Math.sqrt(2.0) * invRS_) / (1.0 - 0.04 * phiRad4);

            for (int ix=0; ix<dxMax_; ix++)
               {
               double x = (double)ix + 0.5;

               // inverts x = rS * lambda * (1 - 0.04*phi^4) / sqrt(2)
               double lambdaRad = x * xFactor;

               // λ rises with ix, so the rest of this row lies beyond the edge.
               if (lambdaRad > Math.PI) break;

               double lambda = Math.toDegrees(lambdaRad);
               set4SymmetricPoints(ix, iy, lambda, phi);
               }
            }
         }
      }
   }
