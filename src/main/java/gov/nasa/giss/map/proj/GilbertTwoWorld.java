/*
 * Draws the whole sphere inside one disk. It first squeezes the sphere conformally onto a
 * hemisphere, halving longitude and replacing latitude with asin(tan(φ/2)), then views that
 * hemisphere orthographically from a transformed centre latitude. A private companion instance,
 * built with isDummy true, shifts every longitude by a full turn before halving, which lands
 * points on the opposite half of the hemisphere. Each public instance forwards sizing, centring
 * and drawing calls to the companion so the second view stays aligned. cosPhiCP_ and sinPhiCP_ are
 * set only in setCenter, and both maps read them.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Gilbert's Two-World Perspective projection. A dummy projection, shifted by a full turn
 * in longitude, draws the second view.
 */
public class GilbertTwoWorld  extends BiSymmetricProjection
   {
   public static final String PROJECTION_NAME = "Gilbert Two-World";

   public static final int PROPERTIES = 2097408;

   /**
    * Border disk radius in pixels, copied from rS_ when scaling finishes.
    */
   private double rhoBorder_;

   /**
    * Cosine and sine of the centre latitude after the same asin(tan(φ/2)) squeeze that is applied
    * to every point.
    */
   private double cosPhiCP_, sinPhiCP_;

   /**
    * Companion that draws the second view. It is null inside the companion itself.
    */
   private GilbertTwoWorld dummyProj_;

   private boolean isDummy_;

   // This projection has no special parameters.
   //
   public GilbertTwoWorld(int width, int height)
      { this(width, height, 0, 0); }

   public GilbertTwoWorld(int width, int height, int xmargin, int ymargin)
      {
      super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 1.0, 1.0);

      // The private constructor never creates a companion, so construction stops after one level,
      // and every forwarding method checks for null.
      dummyProj_ = new GilbertTwoWorld(width, height, xmargin, ymargin, true);
      }

   private GilbertTwoWorld(int width, int height, int xmargin, int ymargin, boolean isDummy)
      {
      super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 1.0, 1.0);
      isDummy_ = isDummy;
      }

   @Override
   protected final void finishScaling()
      {
      rhoBorder_ = rS_;
      }

   @Override
   public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
      {
      if (Math.abs(lat) > 90.0)
         throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

      double lambdaRad = lonToLambdaRad(lon);
      // Adding 2π becomes π after halving, so the companion places each point half a turn away in
      // the hemisphere's longitude.
      if (isDummy_) lambdaRad += 2.0*Math.PI;

      double phiRad = Math.toRadians(lat);

      // the sphere is first mapped conformally onto a hemisphere, which is then drawn orthographically
      double lambdaPRad = 0.5 * lambdaRad;
      // tan(φ/2) stays within [−1, 1] for |φ| ≤ 90°, so asin is defined, and the poles map to
      // ±90°.
      double phiPRad = Math.asin(Math.tan(0.5*phiRad));

      double cosLambdaP = Math.cos(lambdaPRad);
      double cosPhiP = Math.cos(phiPRad);
      double sinPhiP = Math.sin(phiPRad);

      double cosZ = sinPhiCP_ * sinPhiP + cosPhiCP_ * cosPhiP * cosLambdaP;

      if (cosZ < 0.0) return null; // z > 90 degrees
      // The exact centre returns the centre pixel directly.
      if (cosZ == 1.0) return new Point2D.Double(outCenterX_, outCenterY_);

      double x = cosPhiP * Math.sin(lambdaPRad);
      double y = cosPhiCP_ * sinPhiP - sinPhiCP_ * cosPhiP * cosLambdaP;

      x = outCenterX_ + (x * rS_);
      y = outCenterY_ - (y * rS_);

      return new Point2D.Double(x, y);
      }

   @Override
   public PointLL transformXY2LL(double xx, double yy)
      {
      double x = xx - outCenterX_;
      double y = outCenterY_ - yy;

      if (Math.abs(x) > dxMax_ ||
          Math.abs(y) > dyMax_)
         return null;

      // The centre is handled first because the formulas below divide by rho.
      if (x == 0.0 && y == 0.0) return getCenter();

      double rho2 = (x*x + y*y);
      // Points outside the disk of radius rS_ are not on the map.
      if (rho2 > rS_*rS_) return null;

      double rho = Math.sqrt(rho2);
      double sinZ = rho * invRS_;
      double cosZ = Math.sqrt(1.0 - sinZ*sinZ);
      // Inverse orthographic formulas with sinZ = rho/rS give the hemisphere coordinates relative
      // to the transformed centre.
      double phiPRad = Math.asin((cosZ * sinPhiCP_) + ((y * sinZ * cosPhiCP_) / rho));
      double lambdaPRad = Math.atan2(x * sinZ, (rho * cosPhiCP_ * cosZ) - (y * sinPhiCP_ * sinZ));

      // back from the hemisphere to the sphere
      double phiRad = 2.0 * Math.atan(Math.sin(phiPRad));
      // Longitude was halved on the way in, so it is doubled on the way out.
      double lambdaRad = 2.0 * lambdaPRad;

      double phi = Math.toDegrees(phiRad);
      double lambda = Math.toDegrees(lambdaRad);

      return new PointLL(lambdaC_ + lambda, phi);
      }

   @Override
   protected void calculateInverseArray()
      {
      synchronized(this)
         {
         double r2s2 = rS_*rS_;

         // Every row is scanned because the image is symmetric north–south only for an equatorial
         // centre. Only x ≥ 0 is computed, since negating x negates lambdaPRad in atan2, and
         // set2SymmetricPoints fills the mirrored column.
         for (int iy=-dyMax_; iy<dyMax_; iy++)
            {
            double y = (double)iy + 0.5;
            double y2 = y*y;

            for (int ix=0; ix<dxMax_; ix++)
               {
               double x = (double)ix + 0.5;
               double rho2 = x*x + y2;
               // Skips pixels outside the disk. The +0.5 offsets also keep rho above zero, so no
               // centre case is needed here.
               if (rho2 > r2s2) continue;

               double rho = Math.sqrt(rho2);
               double sinZ = rho * invRS_;
               double cosZ = Math.sqrt(1.0 - sinZ*sinZ);
               double phiPRad = Math.asin((cosZ * sinPhiCP_) + ((y * sinZ * cosPhiCP_) / rho));
               double lambdaPRad = Math.atan2(x * sinZ, (rho * cosPhiCP_ * cosZ) - (y * sinPhiCP_ * sinZ));

               // back from the hemisphere to the sphere
               double phiRad = 2.0 * Math.atan(Math.sin(phiPRad));
               double lambdaRad = 2.0 * lambdaPRad;

               set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
               }
            }
         }
      }

   @Override
   protected void drawBorderLines(Graphics2D g2d)
      {
      ProjectionUtils.drawEllipse(g2d, outCenterX_, outCenterY_, rhoBorder_, rhoBorder_);
      }

   @Override
   protected void drawParallel(Graphics2D g2d, double lat, String label)
      {
      // For a polar centre, parallels are circles about the centre. The equator and the far
      // hemisphere's parallels are skipped, and each radius is measured from one point on the
      // centre meridian.
      if (phiC_ > 89.99999 || phiC_ < -89.99999)
         {
         if (lat == 0.0 || phiC_ > 0.0 && lat < 0.0 || phiC_ < 0.0 && lat > 0.0) return;
         Point2D.Double p2d = transformLL2XYIgnoreMargins(lambdaC_, lat);
         if (p2d == null) return;

         double dx = p2d.x - outCenterX_;
         double dy = p2d.y - outCenterY_;
         double radius = Math.hypot(dx, dy);
         ProjectionUtils.drawEllipse(g2d, outCenterX_, outCenterY_, radius, radius);
         return;
         }
      else if (Math.abs(phiC_) < 1.0e-05)
         {
         // with an equatorial center, parallels are straight lines
         //
         Point2D.Double dot1 = transformLL2XYIgnoreMargins(lambdaC_ - 179.99999, lat);
         Point2D.Double dot2 = transformLL2XYIgnoreMargins(lambdaC_ + 179.99999, lat);
         GraphicUtils.drawLine(g2d, dot1, dot2);
         }
      else
         {
         super.drawParallel(g2d, lat, label);
         // The companion draws its half with a null label, so each label appears once.
         if (dummyProj_ != null) dummyProj_.drawParallel(g2d, lat, null);
         }
      }

   @Override
   protected void drawMeridian(Graphics2D g2d, double lon, String label)
      {
      if (phiC_ > 89.99999 || phiC_ < -89.99999)
         {
         // In the companion this branch draws nothing; the main instance draws the whole line.
         if (dummyProj_ == null) return;

         // With a polar centre, sinPhiCP_ is ±1 and cosPhiCP_ is near zero, so cosZ ≈
         // sinPhiCP_·sinPhiP. A tiny latitude with the centre's sign keeps cosZ positive, so
         // neither endpoint comes back null.
         double small = phiC_ > 0.0 ? 1.0e-05 : -1.0e-05;
         Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon, small);
         Point2D.Double dot2 = dummyProj_.transformLL2XYIgnoreMargins(lon, small);
         // Joins the main view's point to the companion's point on the same meridian.
         GraphicUtils.drawLine(g2d, dot1, dot2);
         }
      else
         {
         super.drawMeridian(g2d, lon, label);
         if (dummyProj_ != null) dummyProj_.drawMeridian(g2d, lon, label);
         }
      }

   @Override
   public void setSizeAndMargins(int w, int h, int xm, int ym)
      {
      super.setSizeAndMargins(w, h, xm, ym);
      // Keeps the companion's size and margins identical, so its drawing overlays this one.
      if (dummyProj_ != null) dummyProj_.setSizeAndMargins(w, h, xm, ym);
      }

   @Override
   public void setCenter(double lon, double lat)
      {
      super.setCenter(lon, lat);

      // phiCRad_ is read only after super.setCenter has run; it goes through the same squeeze as
      // the forward map.
      double phiCPRad = Math.asin(Math.tan(0.5 * phiCRad_));
      cosPhiCP_ = Math.cos(phiCPRad);
      sinPhiCP_ = Math.sin(phiCPRad);

      if (dummyProj_ != null) dummyProj_.setCenter(lon, lat);
      }

   @Override
   protected void drawPathSection(Graphics2D g2d, PointLL[] llPoints, BasicStroke stroke, Color color,
                                  String ltext, Font lfont)
      {
      super.drawPathSection(g2d, llPoints, stroke, color, ltext, lfont);
      if (dummyProj_ != null) dummyProj_.drawPathSection(g2d, llPoints, stroke, color, ltext, lfont);
      }

   @Override
   public void markPoint(Graphics2D g2d, PointLL llPoint, BasicStroke stroke, Color edgeColor, Color fillColor)
      {
      super.markPoint(g2d, llPoint, stroke, edgeColor, fillColor);
      }

   @Override
   public void markPoints(Graphics2D g2d, PointLL[] llPoints, BasicStroke stroke, Color edgeColor, Color fillColor)
      {
      super.markPoints(g2d, llPoints, stroke, edgeColor, fillColor);
      if (dummyProj_ != null) dummyProj_.markPoints(g2d, llPoints, stroke, edgeColor, fillColor);
      }
   }
