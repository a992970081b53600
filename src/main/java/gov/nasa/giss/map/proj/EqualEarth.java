package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implementation of Equal Earth projection.
 */
public class EqualEarth extends GlobalPseudocylindric
{
  public static final String PROJECTION_NAME = "Equal Earth" ;
  /**
   * Passed to the superclass unchanged.
   */
  public static final int PROPERTIES = 8200 ;
  
  /**
   * A1 to A4 are the coefficients of y = theta*(A1 + A2*theta^2 + A3*theta^6 + A4*theta^8).
   */
  private static final double A1 =  1.340264 ;
  private static final double A2 = -0.081106 ;
  private static final double A3 =  0.000893 ;
  private static final double A4 =  0.003796 ;

  /**
   * These are the coefficients of dy/dtheta = A1 + 3*A2*theta^2 + 7*A3*theta^6 + 9*A4*theta^8.
   */
  private static final double THREE_A2 = 3.*A2 ;
  private static final double SEVEN_A3 = 7.*A3 ;
  private static final double NINE_A4 = 9.*A4 ;
  
  /**
   * sin(theta) = (sqrt(3)/2)*sin(phi), so theta reaches pi/3 at the poles.
   */
  private static final double SQRT3_OVER_2 = 0.5*Math.sqrt(3.0) ;
  private static final double TWO_OVER_SQRT3 = 1./SQRT3_OVER_2 ;
  /**
   * At lambda = pi on the equator, x = pi/(0.8660*1.340264) = 2.7066; keep this in step with A1.
   */
  private static final double MAX_X_OVER_RS = 2.7066299836960748;
  /**
   * At theta = pi/3, y = 1.0472*(1.340264 - 0.088942 + 0.001178 + 0.005490) = 1.3174; keep this in
   * step with A1 to A4.
   */
  private static final double MAX_Y_OVER_RS = 1.3173627591574133;


  /**
   * Create a new Equal Earth world map with the default center, scale,
   * and (infinite) clipping corresponding to the specified size.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   */
  public EqualEarth(int width, int height) { this(width, height, 0, 0) ; }
  
  /**
   * Create a new Equal Earth world map with the default center and scale
   * corresponding to the specified size and clipping for the specified
   * margins.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   * @param xmargin margin around the output visible area in the X direction
   * @param ymargin margin around the output visible area in the Y direction
   */
  public EqualEarth(
    int width, 
    int height, 
    int xmargin, 
    int ymargin)
  {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 
      MAX_X_OVER_RS, MAX_Y_OVER_RS) ;
    // Scale is computed again after the superclass constructor has set the extents.
    autoscale() ;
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
    
    double phiRad = Math.toRadians(lat) ;
    double thetaRad = Math.asin(SQRT3_OVER_2*Math.sin(phiRad)) ;
    double thetaRad2 = thetaRad*thetaRad ;
    double thetaRad6 = thetaRad2*thetaRad2*thetaRad2 ;
    double lambdaRad = lonToLambdaRad(lon) ;
    // The divisor is sqrt(3)/2 times dy/dtheta.
    double x = lambdaRad*Math.cos(thetaRad)
      /(SQRT3_OVER_2*(A1 + THREE_A2*thetaRad2 + thetaRad6*(SEVEN_A3 + NINE_A4*thetaRad2))) ;
    // This is the polynomial in theta that iterateYToThetaRad inverts.
    double y = thetaRad*(A1 + A2*thetaRad2 + thetaRad6*(A3 + A4*thetaRad2)) ;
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

    // On the equator theta is zero, so no iteration is needed.
    if (Math.abs(y) < 1.e-5)
    {
      // At theta = 0 the x formula reduces to x = lambda/((sqrt(3)/2)*A1).
      double lambdaRad = SQRT3_OVER_2*A1*x*invRS_ ;
      if (Math.abs(lambdaRad) > Math.PI) return null ;
      double phiRad = 0 ;
      double phi = Math.toDegrees(phiRad) ;
      double lambda = Math.toDegrees(lambdaRad) ;
      return new PointLL(lambdaC_ + lambda, phi) ;
    }
    
    // Off the equator, theta has no closed form and is found by Newton's method.
    double thetaRad = iterateYToThetaRad(y) ;
    double thetaRad2 = thetaRad*thetaRad ;
    double thetaRad6 = thetaRad2*thetaRad2*thetaRad2 ;

    // This inverts sin(theta) = (sqrt(3)/2)*sin(phi).
    double phiRad = Math.asin(TWO_OVER_SQRT3*Math.sin(thetaRad)) ;
    if (Double.isNaN(phiRad)) return null ;
    
      
    // Calculate longitude.
    double lambdaRad ;
    // Within 1e-5 pixel of the central meridian, longitude is set to exactly 0.
    if (Math.abs(x) < 1.e-5)
      lambdaRad = 0 ;
    else
      lambdaRad = x*invRS_*(SQRT3_OVER_2*(A1 + THREE_A2*thetaRad2 + thetaRad6*(SEVEN_A3 + NINE_A4*thetaRad2)))
        /Math.cos(thetaRad) ; 
      
    // Points beyond the map outline have no corresponding point on the earth.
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
    synchronized (this)
    {
      // Holds this instance's lock while filling the inverse array; only the first quadrant is
      // computed.
      for (int iy=0; iy<dyMax_; iy++)
      {
        double y = iy+0.5 ;
        // One Newton solve per row is enough, because theta depends on y alone.
        double thetaRad = iterateYToThetaRad(y) ;
        double phiRad = Math.asin(TWO_OVER_SQRT3*Math.sin(thetaRad)) ;
        if (!(phiRad <= Math.PI/2.)) break ;
        double thetaRad2 = thetaRad*thetaRad ;
        double thetaRad6 = thetaRad2*thetaRad2*thetaRad2 ;
        double phi = Math.toDegrees(phiRad) ;
        // xFactor is the per-row ratio of lambda to x; theta <= pi/3 keeps cos(theta) >= 0.5.
        double xFactor = invRS_*(SQRT3_OVER_2*(A1 + THREE_A2*thetaRad2
          + thetaRad6*(SEVEN_A3 + NINE_A4*thetaRad2)))/Math.cos(thetaRad) ;
        
        for (int ix=0; ix<dxMax_; ix++)
        {
          double x = ix+0.5 ;
          double lambdaRad = x*xFactor ;
          // Longitude grows with ix, so the rest of the row is outside the map.
          if (lambdaRad > Math.PI) break ;
          set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi) ;
        }
      }
    }
  }

  
  /**
   * Uses Newton's method to find thetaRad (the parametric angle used
   * in the Equal Earth projection equations) from y.
   * 
   * @param y distance from the map center in pixels, positive northward
   * @return thetaRad in radians
   */
  private double iterateYToThetaRad(double y)
  {
    double yOverRS = y*invRS_ ;
    // Starting guess: scale y linearly against ymRS_ onto [0, pi/2].
    double thetaRad = (Math.PI/2.)*yOverRS/ymRS_ ;
    // At most 33 Newton steps, stopping once a step is under 1e-5 radian.
    for (int iter=0; iter<33; iter++)
    {
      double thetaRad2 = thetaRad*thetaRad ;
      double thetaRad6 = thetaRad2*thetaRad2*thetaRad2 ;
      
      double func = thetaRad*(A1 + A2*thetaRad2 + thetaRad6*(A3 + A4*thetaRad2)) - yOverRS ;
      // This is dy/dtheta, the Newton denominator, built from the derivative coefficients.
      double dfunc = A1 + THREE_A2*thetaRad2 + thetaRad6*(SEVEN_A3 + NINE_A4*thetaRad2) ;
      
      // Use Newtons method to find the next value of theta
      double dthetaRad = -func/dfunc ;
      thetaRad += dthetaRad ;
      
      // If the change in theta is small, we can stop iterating.
      if (Math.abs(dthetaRad) < 1.e-5) break ;
    }
    return thetaRad ;
  }
}
