package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implementation of equidistant-conic projection.
 */
public class EquidistantConic extends ConicProjection
{
  public static final String PROJECTION_NAME = "Equidistant Conic" ;
  private static final double MAX_X_OVER_RS = Math.PI ;
  private static final double MAX_Y_OVER_RS = Math.PI ;
  
  /**
   * termN_, termF_ and rho0_ are set in prepareScaling from phi1_, phi2_ and phiC_; invN_ caches
   * 1/termN_.
   */
  private double termN_ ;
  private double invN_ ;
  private double termF_ ;
  private double rho0_ ;

  
  /**
   * Create a new equidistant-conic projection with the default center, scale,
   * and (infinite) clipping corresponding to the specified size.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   */
  public EquidistantConic(int width, int height) { this(width, height, 0, 0) ; }
  
  /**
   * Create a new equidistant-conic projection with the default center and scale
   * corresponding to the specified size and clipping for the specified margins.
   * @param width output graphics width in pixels
   * @param height output graphics height in pixels
   */
  public EquidistantConic(int width, int height, int xmargin, int ymargin) 
  { 
    super(PROJECTION_NAME, 2097168, width, height, xmargin, ymargin, 
      MAX_X_OVER_RS, MAX_Y_OVER_RS) ;
    autoscale() ;
  }



  @Override 
  protected final void prepareScaling()
  {
    // Derives the cone constants, then estimates the map extent for the current centre and height.
    double phi1Rad = Math.toRadians(phi1_) ;
    double phi2Rad = Math.toRadians(phi2_) ;
    double cosPhi1 = Math.cos(phi1Rad) ;
    double cosPhi2 = Math.cos(phi2Rad) ;
    
    if (phi1_ == phi2_)
    {
      // With a single standard parallel, n = sin(phi1), and F =
      // cot(phi1) + phi1.
      termN_ = Math.sin(phi1Rad) ;
      termF_ = 1./Math.tan(phi1Rad) + phi1Rad ;
    }
    else
    {
      // Example: parallels 30 and 60 degrees give n = (0.8660 - 0.5)/0.5236 = 0.699 and F =
      // (0.9069 - 0.2618)/0.3660 = 1.763.
      termN_ = (cosPhi1 - cosPhi2)/(phi2Rad - phi1Rad) ;
      termF_ = (phi2Rad*cosPhi1 - phi1Rad*cosPhi2)/(cosPhi1 - cosPhi2) ;
    }
    invN_ = 1./termN_ ;
    // rho0 is the radius of the centre latitude, so phiC maps to y = 0.
    rho0_ = termF_ - phiCRad_ ;

    double dPhi = phiHeight_ ;
    // The top and bottom parallels are clamped to the poles before their radii are taken.
    double phiTRad = Math.toRadians(Math.min(90., phiC_ + 0.5*dPhi)) ;
    double phiBRad = Math.toRadians(Math.max(-90., phiC_ - 0.5*dPhi)) ;
    double lambdaRad1 = 0.0 ;
    double lambdaRad2 = 0.5*Math.toRadians(dPhi) ;
    double rhoT = termF_ - phiTRad ;
    double rhoB = termF_ - phiBRad ;
    // Corners are sampled at theta1 = 0 (the central meridian) and at a longitude offset of half
    // of dPhi.
    double theta1 = termN_*lambdaRad1 ;
    double theta2 = termN_*lambdaRad2 ;
    double xT2 = rhoT*Math.sin(theta2) ;
    double xB2 = rhoB*Math.sin(theta2) ;
    double yT1 = rho0_ - rhoT*Math.cos(theta1) ;
    double yT2 = rho0_ - rhoT*Math.cos(theta2) ;
    double yB1 = rho0_ - rhoB*Math.cos(theta1) ;
    double yB2 = rho0_ - rhoB*Math.cos(theta2) ;
    
    double yT, yB ;
    // Parallels are arcs, so which sampled point is highest depends on which way the arcs bend;
    // each branch picks the outermost pair.
    if (yT2 > yB2)
    {
      yT = Math.max(yT1, yT2) ;
      yB = Math.min(yB1, yB2) ;
    }
    else
    {
      yT = Math.max(yT1, yB2) ;
      yB = Math.min(yB1, yT2) ;
    }
    double widthFactor = Math.max(xT2, xB2) ;
    double heightFactor = Math.max(Math.abs(yT), Math.abs(yB)) ;
    // These are extents in units of rS, the same role as MAX_X_OVER_RS and MAX_Y_OVER_RS.
    setMaxXYOverRS(widthFactor, heightFactor) ;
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
    
    double lambdaRad = lonToLambdaRad(lon) ;
    double phiRad = Math.toRadians(lat) ;
    // Radius falls linearly with latitude, so spacing along meridians is uniform.
    double rho = termF_ - phiRad ;
    // theta = n*lambda; it spans less than +-pi when |n| < 1.
    double theta = termN_*lambdaRad ;
    double x = rho*Math.sin(theta) ;
    double y = rho0_ - rho*Math.cos(theta) ;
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
    
    double xOverRS = x*invRS_ ;
    double yOverRS = y*invRS_ ;
    double rho0_MinusYOverRS = rho0_ - yOverRS ;
  
    // rho = the distance of the point (x,y) from the apex of the cone
    double rho = Math.sqrt(xOverRS*xOverRS + rho0_MinusYOverRS*rho0_MinusYOverRS) ;
    // For a negative n, rho takes the sign of n so that phi = F - rho still holds.
    if (termN_ < 0) rho = -rho ;
    double phiRad = termF_ - rho ;
    if (Math.abs(phiRad) > Math.PI/2.) return null ;
    
    double theta ;
    // When n < 0 both atan2 arguments are negated, so theta keeps the sign that lambda = theta/n
    // expects.
    if (termN_ < 0)
      theta = Math.atan2(-xOverRS, -rho0_MinusYOverRS) ;
    else
      theta = Math.atan2(xOverRS, rho0_MinusYOverRS) ;
    double lambdaRad = theta*invN_ ;
    // Points beyond +-180 degrees of the centre meridian are not on the map.
    if (Math.abs(lambdaRad) > Math.PI)  return null ;
    double phi = Math.toDegrees(phiRad) ;
    double lambda = Math.toDegrees(lambdaRad) ;
    return new PointLL(lambdaC_ + lambda, phi) ;
  }
  
  
  /**
   * Set up the inverse array.  The map is symmetric only about the
   * central meridian, so every row is calculated and each point is
   * mirrored in x.
   */
  @Override
  protected void calculateInverseArray() 
  {
    // Holds this instance's lock while filling the inverse array.
    synchronized (this)
    {
      // Calculate all points from y=-dyMax to y=dyMax
      for (int iy=-dyMax_; iy<dyMax_; iy++)
      {
        // Sample at pixel centres.
        double y = iy+0.5 ;
        double yOverRS = y*invRS_ ;
        double rho0_MinusYOverRS = rho0_ - yOverRS ;
        double rho0_MinusYOverRSSq = rho0_MinusYOverRS*rho0_MinusYOverRS ;
        
        for (int ix=0; ix<dxMax_; ix++)
        {
          double x = ix+0.5 ;
          double xOverRS = x*invRS_ ;
                
          double rho = Math.sqrt(xOverRS*xOverRS + rho0_MinusYOverRSSq) ;
          if (termN_ < 0) rho = -rho ;
          double phiRad = termF_ - rho ;
          
          // Out-of-range pixels are skipped rather than ending the row.
          if (Math.abs(phiRad) > Math.PI/2.) continue ;
          
          double theta ;
          if (termN_ < 0)
            theta = Math.atan2(-xOverRS, -rho0_MinusYOverRS) ;
          else
            theta = Math.atan2(xOverRS, rho0_MinusYOverRS) ;
              
          double lambdaRad = theta*invN_ ;
          if (lambdaRad > Math.PI) continue ;
          // Each point is mirrored about the central meridian only.
          set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad)) ;
        }
      }
    }
  }
}
