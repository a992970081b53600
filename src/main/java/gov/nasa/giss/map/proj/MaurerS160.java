package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Circles;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Maurer SNo. 160 Apparent Globular projection
 */
public class MaurerS160 extends QuadSymmetricProjection
{
  public static final String PROJECTION_NAME = "Maurer SNo. 160 Apparent Globular";
  public static final int PROPERTIES = 32;
  /**
   * Half extents in radius units: the equator runs to x = pi, and the outline's top is the top of
   * the boundary circle centered at (3pi/8, 0) with radius 5pi/8.
   */
  private static final double MAX_X_OVER_RS = Math.PI;
  private static final double MAX_Y_OVER_RS = 5.0*Math.PI/8.0;
  
  // Constants for use in inverse calculations
  private static final double PI_OVER_8 = Math.PI/8.0;
  private static final double THREE_PI_OVER_8 = 3.0*Math.PI/8.0;
  private static final double FIVE_PI_OVER_8 = 5.0*Math.PI/8.0;
  private static final double LOBE_X_UNSCALED = 3.0*Math.PI/8.0;
  private static final double OUTER_ARC_RAD = 1.6607230767;
  /**
   * Maps phi in radians to the boundary-circle angle theta, matching |lat|/90 * OUTER_ARC_RAD in
   * the forward transform; phi = pi/2 gives OUTER_ARC_RAD.
   */
  private static final double TWO_OUTER_ARC_OVER_PI = OUTER_ARC_RAD / (0.5*Math.PI);

  
  public MaurerS160(int width, int height) {
    this(width, height, 0, 0);
  }
  
  public MaurerS160(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME,PROPERTIES,width,height,xmargin,ymargin,
      MAX_X_OVER_RS, MAX_Y_OVER_RS
    );
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    // Works in the first quadrant on |lambda| and |phi|, then mirrors by sign. Returns null when
    // the meridian and lobe circles do not meet in two points.
    double absLat = Math.abs(lat);
    if (absLat > 90.0)
      throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

    
    double lambdaRad = lonToLambdaRad(lon);
    double phiRad = Math.toRadians(lat);
    
    double absLambdaRad = Math.abs(lambdaRad);
    double absPhiRad = Math.abs(phiRad);
    
    double x=0.0, y=0.0;  // The pre-multiplied (by radius) but post-central-meridian-rotation projection of the lon,lat
    // Longitudes this close to the center take the axis branch, because rho below divides by
    // absLambdaRad.
    if (absLambdaRad < 1.0e-5) {
      // On the main central meridian (at longitude C.M.).
      x = 0.0;
      y = absPhiRad;
    } else if (absPhiRad < 1.0e-5) {
        // On the equator.
        x = absLambdaRad;
        // The equator is kept apart because there theta is 0 and yOuterMax is 0, so yTarget would
        // be 0 and rLobe would divide by it.
        y = 0.0;
    } else {
      // This part is a little bit messy.
      double phiTrunc = absLat / 90.0;
      // theta runs linearly from 0 at the equator to OUTER_ARC_RAD at a pole. At theta = 0 the
      // outer point is (3pi/8 + 5pi/8, 0) = (pi, 0), the end of the equator.
      double thetaRad = phiTrunc * OUTER_ARC_RAD;
      
      double xOuterMax = LOBE_X_UNSCALED + FIVE_PI_OVER_8*Math.cos(thetaRad);
      double yOuterMax = FIVE_PI_OVER_8*Math.sin(thetaRad);
      
      // Near +-180 the point is the outer point itself, which lies on the boundary circle.
      if (absLambdaRad > Math.PI-1.0e-5) {
        x = xOuterMax;
        y = yOuterMax;
      } else {
        // Compute the unit circle center and radius for the line.
        double rho = (Math.PI*Math.PI + 4.0*absLambdaRad*absLambdaRad) / (8.0*absLambdaRad);
        
        // rho above is the radius of the meridian circle centered on the x axis through (lambda,
        // 0) and the poles (0, +-pi/2), from (lambda - rho)^2 + pi^2/4 = rho^2. For lambda = pi/2,
        // rho = pi/2 and the center is the origin.
        double x0 = absLambdaRad - rho;
        double y0 = 0.0;
        
        // Center and radius of the lobe circle through the outer point and (0, phi).
        double yTarget = yOuterMax - (absPhiRad);
        // Circle centered on the y axis at (0, phi + rLobe) through (0, phi) and the outer point.
        // Solving xOuterMax^2 + (yTarget - rLobe)^2 = rLobe^2 gives rLobe = (xOuterMax^2 +
        // yTarget^2) / (2*yTarget).
        double rLobe = 0.5*xOuterMax * (xOuterMax/yTarget + yTarget/xOuterMax);

        double xLobe = 0.0;
        double yLobe = absPhiRad + rLobe;
        
        // Get intersection points
        // TODO: If get 0 or 1, what??
        Point2D.Double[] ipts = Circles.getIntersectionPoints(x0, y0, rho, xLobe, yLobe, rLobe);
        // Tangent or disjoint circles give no usable point, and the caller gets null.
        if (ipts == null || ipts.length != 2) {
          return null;
        }
        // Pick the right-most one
        if (ipts[0].x > ipts[1].x) {
          x = ipts[0].x;
          y = ipts[0].y;
        } else {
          x = ipts[1].x;
          y = ipts[1].y;
        }
      }

      
    } // end else not on axis
    
    if (lambdaRad < 0)
      x = -x;
    if (phiRad < 0)
      y = -y;
    
    // Premultiply by radius and recenter
    x = outCenterX_ + x * rS_;
    // Screen y grows downward, so the unit y is subtracted.
    y = outCenterY_ - y *rS_;
    return new Point2D.Double(x,y);
  }
   

  @Override
  public PointLL transformXY2LL(double xx, double yy) {
    // Inverse of the forward transform. Returns null outside the pixel bounds, outside the
    // outline, or when the iteration gives NaN or a latitude past the pole.
    PointLL retLL = null;

    // First, do some range checking
    
    // Center on the origin of the unit space.
    // Y flips sign to match our (invertex) convention.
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
      double phiRad = lambdaPhi[1]; // for our purposes phi <= pi/2
      // NaN comes from a negative rp*rp - x*x inside the iteration. Values above pi/2 mean the
      // iteration left the globe.
      if (Double.isNaN(phiRad) || phiRad > 0.5*Math.PI)
        return (null);
      double lambdaRad = lambdaPhi[0];  // lambda > pi means outside the outer (biggest circle);
  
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
  
  // Inverse by numerical iteration...we use (what else?)
  // Newton's method.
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
          
          // Outside the drawn region the rest of the row is skipped, except for
          // pixels above the central lobe, which are passed over one by one.
          double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);
          if (lambdaPhi == null) {
            // A null right of x = 3pi/8 means the rest of the row is outside too. On rows above
            // pi/2 the y axis is outside, but the lobes rise to 5pi/8 near x = 3pi/8, so those
            // pixels are passed over one by one.
            if (yOverRS < 0.5*Math.PI || xOverRS > LOBE_X_UNSCALED)
              break;
            else
              continue;
          }
          double lambdaRad = lambdaPhi[0];  // lambda > pi means outside the outer (biggest circle);
          double phiRad = lambdaPhi[1];
          if (Double.isNaN(phiRad) || phiRad > 0.5*Math.PI)
             continue;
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
		  return lambdaPhi;  // outside drawn region
	  
	  double dx = x - LOBE_X_UNSCALED;
	  double ySq = y*y;
	  // Boundary circle centered at (3pi/8, 0) with radius 5pi/8. It passes through (pi, 0) and
	  // meets the y axis at sqrt(25 - 9)/8 * pi = pi/2.
	  if (dx*dx+ySq > FIVE_PI_OVER_8*FIVE_PI_OVER_8)
		  return lambdaPhi;  // outside anti-aliasing band
	  
	  // on y axis
	  if (x < 1e-10) {
		  if (y > Math.PI/2)
			  return lambdaPhi; // out of radius;
		  return new double[]{x, y};
	  }
	  
	  // on x axis
	  if (y < 1e-10)
		  return new double[]{x, y};  // ? Technically if x=pi/2, this would be NaN at pi/2, but we just drop the anti-aliasing.
	  
	  // Simple intersection of two circles (one unit circle)
	  double xSq = x*x;
	  double xSqPlusYSq = xSq + ySq;
	  
	  // Center of the meridian circle through (0, pi/2) and (x, y), from x^2 - 2*x*x0 + y^2 =
	  // pi^2/4. lambda is where that circle crosses the positive x axis. For x = pi/2 and a small
	  // y, x0 is about 0 and lambda is about pi/2.
	  double x0 = 0.5 / x * (xSqPlusYSq - 0.25*Math.PI*Math.PI);
	  
	  // bingo, lambda!
	  double rho0Sq = x0*x0 + 0.25*Math.PI*Math.PI;
	  double rho0 = Math.sqrt(rho0Sq);
	
	  double lambdaRad = x0 + rho0; // remember x0 will be negative, so it's less than rho.
	  if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI) {
		  return lambdaPhi;  // Again technically this should be undefined at pi, but SMMFP
	  }
	  
	  // A bit of a hack here, but we can use an iterative method to solve for Phi.
	  // First, let's do Newton-Rhapson to see what it converges to. 
	  double phiRad = 0.75 * y;  // a decent starting guess 
	  // Newton iteration on f(phi) = phi + rp - sqrt(rp^2 - x^2) - y, which is the lower height of
	  // the lobe circle for phi at abscissa x, minus y. It stops on a step below 1e-5 rad;
	  // otherwise it returns the last estimate after 33 passes.
	  for (int i=0; i < 33; i++) {
	  
	    // Compute the center of the lobe circle and radius.
	    double thetaRad = phiRad * TWO_OUTER_ARC_OVER_PI;
	    double dthetaDphi = TWO_OUTER_ARC_OVER_PI;
	    double cosTheta = Math.cos(thetaRad);
	    double sinTheta = Math.sin(thetaRad);
	    
	    // Note that he big-circle relationship place the center of the lobe circles on the radial.
	    double xEdge = LOBE_X_UNSCALED + FIVE_PI_OVER_8*cosTheta;
	    double yEdge = FIVE_PI_OVER_8*sinTheta;
	    // This latitude's outer point lies left of x, so its lobe cannot reach x. The guess is
	    // lowered by one degree, and the step counts against the 33 passes.
	    if (xEdge < x) {
	      phiRad = phiRad - Math.toRadians(1.0);  // TODO: Maybe progressive narrowing
	      continue;
	    }
	    double aCoord = xEdge;
	    double bCoord = yEdge - phiRad;
	    double aSqPlusBSq = aCoord*aCoord + bCoord*bCoord;
	    double invB = 1.0 / bCoord;
	    double inv2B = 0.5 * invB;
	    
	    // These are the Newton Rhapson solution terms...rp = "radius of projection"
	    double rp = inv2B * aSqPlusBSq;
	    double rpSqMinusXSq = rp*rp - x*x;
	    double sqrtRp2MinusX2 = Math.sqrt(rpSqMinusXSq);
	    
	    // Derivatives
	    double daDphi = -FIVE_PI_OVER_8*sinTheta*TWO_OUTER_ARC_OVER_PI;
	    // The -1 comes from b = yEdge - phi.
	    double dbDphi = FIVE_PI_OVER_8*cosTheta*TWO_OUTER_ARC_OVER_PI - 1;
	    double drpDphi = inv2B * (2*(aCoord*daDphi+bCoord*dbDphi) - invB * aSqPlusBSq * dbDphi);
	    double func = phiRad + rp - sqrtRp2MinusX2 - y;
	    // The derivative of rp - sqrt(rp^2 - x^2) is drp * (1 - rp / sqrt(rp^2 - x^2)).
	    double dfunc = 1 + (1 - (0.5 / sqrtRp2MinusX2 * (2.0*rp))) * drpDphi;
	    double dphiRad = -func/dfunc;
	    phiRad += dphiRad;
	    if (Math.abs(dphiRad) < 1e-5)
	      break;
	  }
	  return new double[]{lambdaRad, phiRad};
	}
  
  
  @Override
protected void drawBorderLines(Graphics2D g2d) {
    // To draw the boarder, we compute the curves passing through the extrema of 
    // the main axes.  Also note that the meridian and parallel drawing methods navigate
    // the branch/circle confusion.
    Point2D.Double dotNW = transformLL2XY(lambdaC_-179.99999, 90.0);
    Point2D.Double dotN = transformLL2XY(lambdaC_, 90.0);
    Point2D.Double dotNE = transformLL2XY(lambdaC_+179.99999, 90.0);
    Point2D.Double dotE = transformLL2XY(lambdaC_+179.99999, 0.0);
    Point2D.Double dotSE = transformLL2XY(lambdaC_+179.99999, -90.0);
    Point2D.Double dotS = transformLL2XY(lambdaC_, -90.0);
    Point2D.Double dotSW = transformLL2XY(lambdaC_-179.99999, -90.0);
    Point2D.Double dotW = transformLL2XY(lambdaC_-179.99999, 0.0);
	GraphicUtils.drawCircularArc(g2d, dotNW, dotN, dotNE);
	GraphicUtils.drawCircularArc(g2d, dotNE, dotE, dotSE);
	GraphicUtils.drawCircularArc(g2d, dotSE, dotS, dotSW);
	GraphicUtils.drawCircularArc(g2d, dotSW, dotW, dotNW);
  }

  @Override
  protected void drawParallel(Graphics2D g2d, double lat, String label) {
    if (Math.abs(lat) < 1.0e-5) {  // equator.
      // The equator is straight, from x = -pi to x = pi radii.
      GraphicUtils.drawLine(g2d, outCenterX_ - Math.PI*rS_, outCenterY_, 
          outCenterX_ + Math.PI*rS_, outCenterY_);
    } else {
      double lon1 = lambdaC_-179.99999;
      double lon2 = lambdaC_;
      double lon3 = lambdaC_+179.99999;
      // Other parallels are drawn as the circular arc through their two ends and their
      // central-meridian point.
      Point2D.Double dot1 = transformLL2XY(lon1, lat);
      Point2D.Double dot2 = transformLL2XY(lon2, lat);
      Point2D.Double dot3 = transformLL2XY(lon3, lat);
      GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    }
  }

  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label) {
    double absLambda = Math.abs(MapUtils.normalizeMP180(lon-lambdaC_));
    // The central meridian is straight from pole to pole at y = +-pi/2. Meridians at +-180 form
    // the border and are left to drawBorderLines.
    if (absLambda < 1.0e-5) { // Center meridian
      GraphicUtils.drawLine(g2d, outCenterX_,  outCenterY_-0.5*Math.PI*rS_,
      outCenterX_,  outCenterY_+0.5*Math.PI*rS_);
    } else if (absLambda > 179.99999) {
      // Outer boundary itself
      return;
    } else {
      Point2D.Double dot1 = transformLL2XY(lon, 90.0);
      Point2D.Double dot2 = transformLL2XY(lon, 0.0);
      Point2D.Double dot3 = transformLL2XY(lon, -90.0);
      GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    }
  }


} // end class
