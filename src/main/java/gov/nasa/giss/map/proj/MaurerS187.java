package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maurer SNo. 187 All-Globular projection
 */

public class MaurerS187 extends QuadSymmetricProjection
{
  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  public static final String PROJECTION_NAME = "Maurer SNo. 187 All-Globular";
  public static final int PROPERTIES = 0;
  private static final double MAX_X_OVER_RS = Math.PI;
  private static final double MAX_Y_OVER_RS = 5.0*Math.PI/8.0;
  /**
   * Used only to decide, in calculateInverseArray, whether a null ends the row.
   */
  private static final double LOBE_X_UNSCALED = 3.0*Math.PI/8.0;
  
  public MaurerS187(int width, int height) {
    this(width, height, 0, 0);
  }
  
  public MaurerS187(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME,PROPERTIES,width,height,xmargin,ymargin,
      MAX_X_OVER_RS, MAX_Y_OVER_RS
    );
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    // Every meridian is a circular arc through the poles (0, +-pi/2) and (lambda, 0). The angle of
    // a point at the arc's center is proportional to |phi|.
    if (Math.abs(lat) > 90.0)
      throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

    
    double lambdaRad = lonToLambdaRad(lon);
    double phiRad = Math.toRadians(lat);
    
    double absLambdaRad = Math.abs(lambdaRad);
    double absPhiRad = Math.abs(phiRad);
    
    double twoPhiRadOverPi = absPhiRad * (2.0 / Math.PI);
    
    double x=0.0, y=0.0;  // The pre-multiplied (by radius) but post-central-meridian-rotation projection of the lon,lat
    if (absLambdaRad < 1.0e-5) {
      // On the main central meridian (at longitude C.M.).
      x = 0.0;
      y = absPhiRad;
    } else if (absPhiRad < 1.0e-5) {
        // On the equator.
        x = absLambdaRad;
        y = 0.0;
    } else if (absPhiRad > 0.5*Math.PI-1.0e-10) {
      // Top or bottom (lat = +- pi/2)
      x = 0.0;
      // Pins the pole exactly at (0, pi/2); the arc formula reaches it only up to rounding.
      y = 0.5*Math.PI;
    } else {
      // This part is a little bit messy.  
      // First we compute the unit circle center and radius.
      double rho = (Math.PI*Math.PI + 4*absLambdaRad*absLambdaRad) / (8*absLambdaRad);
      
      // Same meridian circle as rho above. x0 < 0 exactly when lambda < pi/2.
      double x0 = absLambdaRad - rho;

      // The use of z is a little bit confusing, but if we are on the "left" side of the unit
      // line, z is acute, otherwise obtuse.  The unit line is passes through the origin
      // and the two ends of the known unit circle.
      double zRad;
      // z is the angle at the center between the x axis and the pole point (0, pi/2). It is acute
      // when the center is left of the origin and obtuse when it is right.
      if (x0 < 0) {
        double sinZ = 0.5*Math.PI / rho;
        zRad = Math.asin(sinZ);
      } else {
        double sinCoZ = 0.5*Math.PI / rho;
        double coZRad = Math.asin(sinCoZ);
        zRad = Math.PI-coZRad;
      }
      
      double cRad = twoPhiRadOverPi * zRad;
      // For lambda = pi/2 and phi = 45 degrees: rho = pi/2, x0 = 0, z = pi/2, c = pi/4, and the
      // point is about (1.111, 1.111).
      x = x0 + rho*Math.cos(cRad);
      y = rho*Math.sin(cRad);

    } // end else not on axis
    
    if (lambdaRad < 0)
      x = -x;
    if (phiRad < 0)
      y = -y;
    
    // Premultiply by radius and recenter
    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y *rS_;
    return new Point2D.Double(x,y);
  }
   

  @Override
public PointLL transformXY2LL(double xx, double yy) {
    // Only the pixel bounds and the lambda test in the helper limit the domain; there is no
    // separate outline test.
    PointLL retLL = null;

    // First, do some range checking
    
    // Center on the origin of the unit space.
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;
    
    double absX = Math.abs(x);
    double absY = Math.abs(y);
    if ((absX > dxMax_) || (absY > dyMax_)) {
      retLL = null;  // Out of range!
    } else {
      double xOverRS = absX * invRS_;
      double yOverRS = absY * invRS_;
      double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);
      if (lambdaPhi == null) return (null);
      double lambdaRad = lambdaPhi[0];
      double phiRad = lambdaPhi[1];
      
      // Convert to degrees
      double lambda = Math.toDegrees(lambdaRad);
      double phi = Math.toDegrees(phiRad);
      
      if (x < 0)
        lambda = -lambda;
      if (y < 0)
        phi = -phi;
      
      retLL = new PointLL(lambdaC_ + lambda, phi);   
 
    }
    return(retLL);
  }
  
  @Override
protected void calculateInverseArray() {
    synchronized(this) {  // TODO: same comment as in base class.  Sync on this is not a great idea.
      // Only one quadrant is scanned; set4SymmetricPoints fills the mirrored pixels.
      for (int iy=0; iy < dyMax_; iy++) {
        double y = iy + 0.5; // Halfway to next pixel
        double yOverRS = Math.abs(y * invRS_);
        
        for (int ix=0; ix < dxMax_; ix++) {
          double x = ix + 0.5;  // Halfway to next pixel
          double xOverRS = Math.abs(x * invRS_);
          
          double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);
          if (lambdaPhi == null) {
            // Outside the drawn region: skip the rest of the row, except above the central lobe.
            if (yOverRS < 0.5*Math.PI || xOverRS > LOBE_X_UNSCALED)
              break;
            else
              continue;
          }
          double lambdaRad = lambdaPhi[0];
          double phiRad = lambdaPhi[1];
          double lambda = Math.toDegrees(lambdaRad);
          double phi = Math.toDegrees(phiRad);
          
          // Normal -- set mapping for the 4 symmetric points "q" in each ordinate quadrant.
          set4SymmetricPoints(ix, iy, lambda, phi);
        } // end for x
      } // end for y
    } // end  synchronized
  }
   
  /**
   * Subroutine to transform unit (unscaled, uncentered) x,y to lon, lat.
   * @param x
   * @param y the sign of which is the opposite as in Java "y down" coords.
   * @return array of double*2 as [lambdaRad,phiRad] (which may be different 
   * from [lonRad,latRAd]).
   */
 private double[] transformUnscaledXYtoLambdaPhi(double x, double y) {
   double[] lambdaPhi = null;
   
   if (x > Math.PI || y > MAX_Y_OVER_RS)
     return (lambdaPhi);  // outside drawn region
   
   // on y axis
   if (x < 1e-10) {
     if (y > Math.PI/2)
       return (lambdaPhi); // out of radius;
     return (new double[]{x, y});
   }
   
   // on x axis
   if (y < 1e-10)
     return (new double[]{x, y});  // ? Technically if x=pi/2, this would be NaN at pi/2, but we just drop the anti-aliasing.
   
   // Simple intersection of two circles (one unit circle)
   double x0 = 0.5 / x * (x*x + y*y - Math.PI*Math.PI*0.25);
   
   // bingo, lambda!
   double rho0Sq = x0*x0 + 0.25*Math.PI*Math.PI;
   double rho0 = Math.sqrt(rho0Sq);
   double lambdaRad = x0 + rho0; // remember x0 will be negative, so it's less than rho.
   if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI) {
     return (lambdaPhi);  // Again technically this should be undefined at pi, but SMMFP
   }
   
   double zRad;
   // z is recomputed from the recovered circle, as in the forward transform.
   if (x0 < 0) {
     double sinZ = 0.5*Math.PI / rho0;
     zRad = Math.asin(sinZ);
   } else {
     double sinCoZ = 0.5*Math.PI / rho0;
     double coZRad = Math.asin(sinCoZ);
     zRad = Math.PI-coZRad;
   }
   
   // Compute c.  This may need some additional scrutiny.
   double sinC = y / rho0;
   // asin gives c only in [0, pi/2]. On an obtuse arc, the part left of the center (x < x0) has c
   // beyond pi/2.
   double cRad = Math.asin(sinC);
   if (zRad > 0.5*Math.PI && x < x0)
     cRad = Math.PI - cRad;
   double twoPhiRadOverPi = cRad / zRad;
   // Inverts c = (2*phi/pi) * z.
   double phiRad = twoPhiRadOverPi * (0.5*Math.PI);
   
   lambdaPhi = new double[]{lambdaRad, phiRad};
   return (lambdaPhi);
  }
  
  
  
  @Override
protected void drawBorderLines(Graphics2D g2d) {
    // To draw the boarder, we compute the curves passing through the extrema of 
    // the main axes.
    double lona = lambdaC_+179.99999;
    double lonb = lambdaC_-179.99999;
    // The pole branch puts both poles at x = 0, so lona serves both sides. The border is two arcs
    // through the poles and the equator ends at +-180.
    Point2D.Double dot1 = transformLL2XY(lona, 90.0);
    Point2D.Double dot2e = transformLL2XY(lona, 0.0);
    Point2D.Double dot2w = transformLL2XY(lonb, 0.0);
    Point2D.Double dot3 = transformLL2XY(lona, -90.0);
	GraphicUtils.drawCircularArc(g2d, dot1, dot2e, dot3);
	GraphicUtils.drawCircularArc(g2d, dot1, dot2w, dot3);
  }



  @Override
protected void drawMeridian(Graphics2D g2d, double lon, String label) {
	  // A failing transform skips only this meridian and is logged at debug level.
	  try {
          // Basic points.
          Point2D.Double dot1 = transformLL2XY(lon, 90.0);
          Point2D.Double dot2 = transformLL2XY(lon, 0.0);
          Point2D.Double dot3 = transformLL2XY(lon, -90.0);
          
          double absLambda = Math.abs(MapUtils.normalizeMP180(lon-lambdaC_));
          if (absLambda < 1.0e-5) { // center
              GraphicUtils.drawLine(g2d, dot1, dot3);
          } else if (absLambda > 179.99999) {
            // Boundary line -- skip, as we are drawing it in drawBorderLines().
            return;
          } else {
            GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
          }
	  } catch (Exception exc) {
		  LOGGER.debug("Unable to draw meridian {}, {}", lon, exc.toString());
	  }
  }



} // end class
