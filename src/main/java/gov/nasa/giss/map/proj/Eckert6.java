package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implementation of Eckert VI pseudo-cylindrical projection, in which the
 * correct area is maintained, but the Y direction is distorted.
 */
public class Eckert6 extends GlobalPseudocylindric
{
  public static final String PROJECTION_NAME = "Eckert VI" ;
  
  private static final double CONST_A = 1./Math.sqrt(2. + Math.PI) ;
  private static final double INV_A = 1./CONST_A ;
  /**
   * This equals theta + sin(theta) at theta = pi/2, so sin(phi) = 1 maps exactly to theta = pi/2.
   */
  private static final double ONE_PLUS_PI_OVER_2 = 1. + Math.PI/2. ;
  private static final double MAX_X_OVER_RS = 2.*Math.PI*CONST_A ;
  private static final double MAX_Y_OVER_RS = Math.PI*CONST_A ;



  /**
   * Create a new Eckert VI world map with the default center, scale,
   * and (infinite) clipping corresponding to the specified size.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   */
  public Eckert6(int width, int height) { this(width, height, 0, 0) ; }
  
  /**
   * Create a new Eckert VI world map with the default center and scale
   * corresponding to the specified size and clipping for the specified
   * margins.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   * @param xmargin margin around the output visible area in the X direction
   * @param ymargin margin around the output visible area in the Y direction
   */
  public Eckert6(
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
    if (Math.abs(lat) > 90.)
      throw new IllegalArgumentException
        ("Latitude must be in range [-90\u0080,90\u0080].") ;

    //-------------------------------------------------------------------------
    // First of all, we must calculate the angle theta from latitude.  There
    // is no simple formula for this, but we can calculate it by iteration.
    //-------------------------------------------------------------------------
    double phiRad = Math.toRadians(lat) ;
    // Theta solves theta + sin(theta) = (1 + pi/2)*sin(phi); at phi = 30 degrees the right side is
    // 1.2854.
    double phiFactor = ONE_PLUS_PI_OVER_2*Math.sin(phiRad) ;
    // Theta and phi agree at 0 and at +-pi/2, so phi is a close starting guess.
    double thetaRad = phiRad ; // Initial estimate for theta
    // At most 33 Newton steps; the loop usually exits earlier on the 1e-5 radian step test.
    for (int iter=0; iter<33; iter++)
    {
      double sinTheta = Math.sin(thetaRad) ;
      double cosTheta = Math.cos(thetaRad) ;
      double func = thetaRad + sinTheta - phiFactor ;
      // Theta stays within [-pi/2, pi/2], so cos(theta) >= 0 and this derivative is at least 1,
      // never zero.
      double dfunc = 1. + cosTheta ;
      
      // Use Newtons method to find the next value of theta
      double dthetaRad = -func/dfunc ;
      thetaRad += dthetaRad ;
      
      // If the change in theta is small, we can stop iterating.
      if (Math.abs(dthetaRad) < 1.e-5) break ;
    }

    // Calculate Cartesian coordinates from longitude and theta.
    double lambdaRad = lonToLambdaRad(lon) ;
    // The same shape as Eckert V, with theta in place of latitude.
    double x = CONST_A*lambdaRad*(1. + Math.cos(thetaRad)) ;
    double y = 2.*CONST_A*thetaRad ;
    
    //-------------------------------------------------------------------------
    // Finally, we need to correct for the fact that the center of the map
    // is arbitrarily located at (outCenterX, outCenterY), and zoom in to
    // scale at the 'scale' specified.
    //-------------------------------------------------------------------------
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
    // y is flipped so that north is positive, matching the forward transform.
    double y = outCenterY_ - yy ;
	  
    // If (x,y) are outside the bounding box (in which case there are no
    // corresponding points on the earth), immediately return null.
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null ;

    // Compute theta from y
    double thetaRad = 0.5*y*invRS_*INV_A ;
    
    // Compute latitude from thetaRad
    double phiRad = Math.asin((thetaRad + Math.sin(thetaRad))/ONE_PLUS_PI_OVER_2) ;
    
    // Return null if the latitude is out of range.
    if (Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI/2.) return null ;
      
    // Calculate longitude, and again return null if it is out of range.
    double lambdaRad = x*invRS_/(CONST_A*(1. + Math.cos(thetaRad))) ;
    // At the poles 1 + cos(theta) = 1, so x near the box edge gives |lambda| above pi and no
    // point.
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
    // Holds this instance's lock while filling the inverse array.
    synchronized (this)
    {
      for (int iy=0; iy<dyMax_; iy++)
      {
        // Calculate latitude, and stop looping if it is out of
        // range [-90\u0080,90\u0080].
        double y = iy+0.5 ;
        // This inverts y = 2*A*theta from the forward transform.
        double thetaRad = 0.5*y*invRS_*INV_A ;
        double sinTheta = Math.sin(thetaRad) ;
        // Theta comes straight from y, so the inverse needs no iteration, unlike the forward
        // transform.
        double phiRad = Math.asin((thetaRad+sinTheta)/ONE_PLUS_PI_OVER_2) ;
        if (Double.isNaN(phiRad) || phiRad > Math.PI/2.) break ;
        double phi = Math.toDegrees(phiRad) ;
        
        // To calculate the longitudes corresponding to y, we first
        // calculate an 'xFactor' which is calculated once per line.
        double xFactor = invRS_/(CONST_A*(1. + Math.cos(thetaRad))) ;
        
        // Then loop over all x values, calculating the longitude
        // corresponding to each one.
        for (int ix=0; ix<dxMax_; ix++)
        {
          // Sample at pixel centres.
          double x = ix+0.5 ;
          
          // Calculate longitude.  If it is out of range [-180\u0080,180\u0080],
          // stop looping.
          double lambdaRad = x*xFactor ;
          if (lambdaRad > Math.PI) break ;
          
          // Symmetry is used to set the corresponding points
          // in all four quadrants.
          set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi) ;
        }
      }
    }
  }


}
