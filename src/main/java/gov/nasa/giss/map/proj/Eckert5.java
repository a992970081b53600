package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implementation of Eckert V projection, where the horizontal scale
 * is reduced by 1 + cos(phi) and the vertical scale is doubled.
 */
public class Eckert5 extends GlobalPseudocylindric
{
  public static final String PROJECTION_NAME = "Eckert V" ;
  
  /**
   * CONST_A = 1/sqrt(2 + pi) is about 1/2.2675 = 0.4410, and both axes are scaled by it.
   */
  private static final double CONST_A = 1./Math.sqrt(2. + Math.PI) ;
  private static final double INV_A = 1./CONST_A ;
  /**
   * The widest point is at the equator and lambda = pi, where x = A*pi*(1 + cos 0) = 2*A*pi, about
   * 2.771.
   */
  private static final double MAX_X_OVER_RS = 2.*CONST_A*Math.PI ;
  /**
   * The tallest point is at a pole, where y = 2*A*(pi/2) = A*pi, about 1.386.
   */
  private static final double MAX_Y_OVER_RS = CONST_A*Math.PI ;


  
  /**
   * Create a new Eckert V world map with the default center, scale,
   * and (infinite) clipping corresponding to the specified size.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   */
  public Eckert5(int width, int height) { this(width, height, 0, 0) ; }
  
  /**
   * Create a new Eckert V world map with the default center and scale
   * corresponding to the specified size and clipping for the specified
   * margins.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   * @param xmargin margin around the output visible area in the X direction
   * @param ymargin margin around the output visible area in the Y direction
   */
  public Eckert5(
    int width, 
    int height, 
    int xmargin, 
    int ymargin)
  {
    super(PROJECTION_NAME, 8, width, height, xmargin, ymargin, 
      MAX_X_OVER_RS, MAX_Y_OVER_RS) ;
  }



  /**
   * Transforms between (longitude,latitude) and (x,y).  Longitude is measured
   * in degrees East from the Greenwich prime meridian, and latitude is
   * measured in degrees North from the equator.
   */
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
  {
    // Only latitude is range-checked here; longitude goes straight to lonToLambdaRad.
    if (Math.abs(lat) > 90.)
      throw new IllegalArgumentException
        ("Latitude must be in range [-90\u0080,90\u0080].") ;
    
    double lambdaRad = lonToLambdaRad(lon) ;
    double phiRad = Math.toRadians(lat) ;
    // At the poles cos(phi) = 0, so rows there are half the width of the equator.
    double x = CONST_A*lambdaRad*(1. + Math.cos(phiRad)) ;
    double y = 2.*CONST_A*phiRad ;
    x = outCenterX_ + x*rS_ ;
    // Screen y grows downward, so northward offsets are subtracted.
    y = outCenterY_ - y*rS_ ;
    return new Point2D.Double(x, y) ;
  }

  
  /**
   * Transforms from the continuous (x,y) map coordinate frame 
   * to (longitude,latitude).  Longitude is measured in degrees East 
   * from the Greenwich prime meridian, and latitude is measured in 
   * degrees North from the equator.
   */
  @Override
  public PointLL transformXY2LL(double xx, double yy)
  {
    // Correct for the center of the map being at (outCenterX, outCenterY)
    double x = xx - outCenterX_ ;
    double y = outCenterY_ - yy ;
	  
    // If (x,y) are outside the bounding box (in which case there are no
    // corresponding points on the earth), immediately return with null.
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null ;

    // Calculate latitude, and return null if it is outside [-90\u0080,90\u0080].
    double phiRad = 0.5*y*invRS_*INV_A ;
    // With |y| within dyMax_, this bounds latitude at the poles.
    if (Math.abs(phiRad) > Math.PI/2.) return null ;
      
    // Calculate longitude, and again return null if it is out of range.
    double lambdaRad = x*invRS_*INV_A/(1. + Math.cos(phiRad)) ;
    // Since 1 + cos(phi) falls to 1 at the poles, x values near the edge of the box fall outside
    // +-pi at high latitudes and are rejected here.
    if (Math.abs(lambdaRad) > Math.PI) return null ;
      
    double phi = Math.toDegrees(phiRad) ;
    double lambda = Math.toDegrees(lambdaRad) ;
    return new PointLL(lambdaC_ + lambda, phi) ;
  }

  
  /**
   * Set up the inverse array for this projection.
   */
  @Override
  protected void calculateInverseArray()
  {
    // Holds this instance's lock while filling the inverse array, so fills on one map object do
    // not interleave.
    synchronized (this)
    {
      for (int iy=0; iy<dyMax_; iy++)
      {
        // Sample at pixel centres, so the first row is y = 0.5 rather than 0.
        double y = iy+0.5 ;
        double phiRad = 0.5*y*invRS_*INV_A ;
        // Latitude grows with iy, so every later row is also past the pole.
        if (phiRad > Math.PI/2.) break ;
        double phi = Math.toDegrees(phiRad) ;
        double xFactor = invRS_*INV_A/(1. + Math.cos(phiRad)) ;
        for (int ix=0; ix<dxMax_; ix++)
        {
          double x = ix+0.5 ;
          double lambdaRad = x*xFactor ;
          // Longitude grows with ix along a row, so the rest of the row is outside the map.
          if (lambdaRad > Math.PI) break ;
          set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi) ;
        }
      }
    }
  }



}
