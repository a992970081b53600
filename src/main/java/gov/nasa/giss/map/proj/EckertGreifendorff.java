package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implementation of the Eckert-Greifendorff projection.
 */
public class EckertGreifendorff extends PointPoleProjection
{
  public static final String PROJECTION_NAME = "Eckert-Greifendorff" ;
  /**
   * Passed to the superclass unchanged.
   */
  public static final int PROPERTIES = 32 ;
  
  /**
   * Longitude is quartered before projecting, so +-180 degrees becomes +-45 degrees.
   */
  private static final double CW = 1./4. ;
  private static final double INV_CW = 1./CW ;
  /**
   * At lambda = pi and phi = 0 this is 4*sin(45 degrees)*sqrt(2/(1 + cos 45 degrees)) =
   * 4*0.7071*1.0824, about 3.062.
   */
  private static final double MAX_X_OVER_RS = 
    INV_CW*Math.sin(Math.PI/4.)*Math.sqrt(2./(1. + Math.cos(Math.PI/4.))) ;
  /**
   * At a pole k = sqrt(2), and y = k*sin(90 degrees) = 1.414.
   */
  private static final double MAX_Y_OVER_RS = Math.sqrt(2.) ;



  /**
   * Create a new Eckert-Greifendorff world map with the default center,
   * scale, and (infinite) clipping corresponding to the specified size.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   */
  public EckertGreifendorff(int width, int height) { this(width, height, 0, 0) ; }
  
  /**
   * Create a new Eckert-Greifendorff world map with the default center and
   * scale corresponding to the specified size and clipping for the specified
   * margins.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   * @param xmargin margin around the output visible area in the X direction
   * @param ymargin margin around the output visible area in the Y direction
   */
  public EckertGreifendorff(
    int width, 
    int height, 
    int xmargin, 
    int ymargin)
  {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 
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
    
    double cwLambdaRad = CW*lonToLambdaRad(lon) ;
    double phiRad = Math.toRadians(lat) ;
    double cosPhi = Math.cos(phiRad) ;
    double sinPhi = Math.sin(phiRad) ;
    // Both cosines are non-negative here (|phi| <= 90 degrees, |lambda/4| <= 45 degrees), so the
    // divisor is at least 1 and k stays in [1, sqrt(2)].
    double k = Math.sqrt(2./(1. + cosPhi*Math.cos(cwLambdaRad))) ;
    
    // The factor 4 undoes the quartering of longitude in x.
    double x = 4.*k*cosPhi*Math.sin(cwLambdaRad) ;
    double y = k*sinPhi ;
    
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

    // Calculate 'a' and the central angle 'c'.
    double a = Math.hypot(CW*x, y) ;  // [Linear]
    // x is scaled by CW first, to undo the factor 4 in x; then a/rS = 2*sin(c/2).
    double c = 2.*Math.asin(0.5*a*invRS_) ; // Central angle [Linear]
    
    // Compute sine and cosine of the central angle [Slow]
    double sinC = Math.sin(c) ;
    double cosC = Math.cos(c) ;
    
    // Compute latitude [Fast]
    double phiRad = Math.asin(y*sinC/a) ;
    
    // Return null if the latitude is out of range [Fast]
    if (Math.abs(phiRad) > Math.PI/2.) return null ;
      
    // Compute longitude [Slow]
    double lambdaRad = 4.*Math.atan2(CW*x*sinC, a*cosC) ;
    
    // Return null if the longitude is out of range [Fast]
    if (Math.abs(lambdaRad) > Math.PI) return null ;
    
    // Compute latitude and longitude in degrees from radians [Fast]
    double phi = Math.toDegrees(phiRad) ;
    double lambda = Math.toDegrees(lambdaRad) ;
      
    // Return calculated latitude and longitude [Fast]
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
      // Calculate all points from y=0 to the maximum y
      for (int iy=0; iy<dyMax_; iy++)
      {
        // Sample at pixel centres.
        double y = iy+0.5 ;
        
        for (int ix=0; ix<dxMax_; ix++)
        {
          double x = ix+0.5 ;
          // Calculate 'a' and the central angle 'c'.
          double a = Math.hypot(CW*x, y) ;  // [Linear]
          // This is the same inverse step as in transformXY2LL, done per pixel because k depends
          // on both x and y.
          double c = 2.*Math.asin(a*0.5*invRS_) ; // Central angle [Linear]
        
          // Compute sine and cosine of the central angle [Slow]
          double sinC = Math.sin(c) ;
          double cosC = Math.cos(c) ;
          
          // Compute latitude [Fast]
          double phiRad = Math.asin(y*sinC/a) ;
          
          // Stop looping if the latitude is out of range [Fast]
          if (phiRad > Math.PI/2.) break ;
            
          // Compute longitude [Slow]
          double lambdaRad = 4.*Math.atan2(CW*x*sinC, a*cosC) ;
          
          // Go to the next x if the longitude is out of range [Fast]
          if (lambdaRad > Math.PI) continue ;
          
          // Only the first quadrant is computed; the other three come from symmetry.
          set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad),
            Math.toDegrees(phiRad)) ;
        }
      }
    }
  }


}
