package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Urmayev Sinusoidal projection for spherical Earth, the equal-area generalization of the Sinusoidal projection.
 * It has inverse meridians, meaning that the unequal spacing between y=0 and phi values for the central
 * meridian is mirrored on other meridians; for this projection,
 * <br>sin(theta) = b*sin(phi),
 * <br>x = a*lambda*cos(theta), 
 * <br>y = theta/(a*b).
 * <br>where theta is an auxiliary angle, a = (2/3)*3<sup>(1/4)</sup>, and
 * <br> 0&le;b&le;1.
 */
public class UrmayevSinusoidal extends GlobalPseudocylindric {

  /** Name of projection. */
  public final static String PROJECTION_NAME = "Urmayev Sinusoidal";
  
  /** Square root of 3<sup>(1/2)</sup> */
  private static final double FOURTH_ROOT_OF_3 = Math.sqrt(Math.sqrt(3.));
  /** Default value of b constant */
  private static final double DEFAULT_B = 0.5*Math.sqrt(3.);
  /** Value of user constant a. */
  private final static double CONST_A = 2*FOURTH_ROOT_OF_3/3.;
  /** Value of inverse of user constant a. */
  private final static double INV_A = 1/CONST_A;
  
  /**
   * Here a = 2·3^(1/4)/3 ≈ 0.87738, so the x extent ≈ 2.7564. The y extent uses b = √3/2: asin(b)
   * = π/3 and a·b ≈ 0.75983, giving ≈ 1.3782. These are starting values only; prepareScaling
   * recomputes the height from the current b.
   */
  private static final double MAX_X_OVER_RS = CONST_A*Math.PI;
  private static final double MAX_Y_OVER_RS = Math.asin(DEFAULT_B)/(CONST_A*DEFAULT_B);
    
  /** Value of user constant b. */
  private double termB_ = DEFAULT_B;
  /** Value of inverse of user constant b. */
  private double invB_ = 1.;
  /**Value of user constant a times b*/
  private double aTimesB_ = 1.;
  /**Inverse of a times b.*/
  private double invAB_ = 1.;
  /** Value of a/RS. */
  private double aOverRS_ = 1.;
  /**Internal value of a*b/RS */
  private double aBOverRS_ = 1.;
  /** Internal value of inverse of a, divided by RS.*/
  private double invARS_ = 1.;

  /**
   * Construct a projection for given image width and height with no margins.
   *
   *@param width width of intended map image.
   *@param height height of intended map image.
   */
  public UrmayevSinusoidal(int width, int height) {
    this(width, height, 0, 0);
  } // constructor

  /**
   * Construct a projection for given image width and height.
   *
   *@param width width of intended map image.
   *@param height height of intended map image.
   *@param xmargin number of pixels of additional blank margin in the x (longitude) direction.
   *@param ymargin number of pixels of additional blank margin in the y (latitude) direction.
   */
  public UrmayevSinusoidal(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, 8, width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
    // b must lie in [0, 1], with a 0.75 default.
    addParameter(new ProjDoubleParameter("Pole-line parameter", "Pole-Line Param.", "(0\u2264b\u22641)", 0.75, 0, 1, true, true));
    parameterChanged(null);
  } // constructor
  
  @Override
  public void parameterChanged(ProjParameterEvent e) {
    ProjExtraParameter p = e == null ? null : (ProjExtraParameter)e.getSource();
    // A null event maps to the only parameter, index 0; any other source throws.
    if (p == null)
      p = getParameter(0);
    else if (p != getParameter(0))
      throw new IllegalArgumentException("Unknown parameter");
    setPoleLineParam(((ProjDoubleParameter)p).getValue());
  }
  
  /**
   * Set value of pole-line parameter, with range 0&le;b&le;1. Also sets value of internal scale factor.
   * @param b the b parameter of the equation for the projection, in the range from 0 to 1.
   */
  public void setPoleLineParam(double b) {
    termB_ = b;
    aTimesB_ = CONST_A*termB_;
    // Set inverse of B, setting to high value if B=0
    invB_ = termB_ > 0 ? 1/termB_ : 1.e10;
    // Set inverse of AB, again setting to high value if B=0
    invAB_ = termB_ > 0 ? 1/aTimesB_ : 1.e10;
    // Must run after the derived constants are set, since prepareScaling reads invAB_.
    autoscale();
  }
  
  /**
   * Prepare for scaling to specified pixel size.
   * Calculate maximum xprime and yprime values if scale factor is 1. This will be
   * used to calculate the scale factor so that the projection just fills the declared width
   * and height in pixels.
   */
  @Override
  protected final void prepareScaling() {
    // asin(b)/(a·b) tends to 1/a as b approaches 0, so b = 0 uses that limit directly. For b =
    // 0.75: 0.84806/0.65804 ≈ 1.2888.
    double heightFactor = termB_ > 0 ? Math.asin(termB_)*invAB_ : INV_A;
    setMaxXYOverRS(MAX_X_OVER_RS, heightFactor);
  }
  
  /**
   * Calculate final constants after scaling has been done.
   */
  @Override
  protected final void finishScaling() {
    // These per-radius factors serve only the inverse transforms.
    aOverRS_ = CONST_A*invRS_;  // Internal value of a/RS
    aBOverRS_ = aTimesB_*invRS_;
    invARS_ = INV_A*invRS_;  // Internal value of inverse of a, divided by RS
  }
  
  /**
   *{@inheritDoc}
   */
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    if(Math.abs(lat) > 90.) {
      throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
    }
    double phiRad = Math.toRadians(lat);
    double sinPhi = Math.sin(phiRad);
    double lambdaRad = lonToLambdaRad(lon);
    double x, y;
    // Exact comparisons select closed forms. For b = 0, θ = 0, so cos θ = 1 and y reduces to sin
    // φ/a. For b = 1, θ = φ.
    if(termB_ == 0) {
      // For b=0, the horizontal offset is simply a*lambda.
      x = CONST_A*lambdaRad;
      y = INV_A*sinPhi;
    }
    else if(termB_ == 1) {
      // For b=1, the horizontal offset is x = a*lambda*cos(theta), which in this
      // case is merely a*lambda*cos(phi). For y, the value is theta/(a*b), where b=1 and theta is simply phi.
      x = CONST_A*lambdaRad*Math.cos(phiRad);
      y = INV_A*phiRad;
    }

    // In the general case,
    else {
      // the horizontal offset is x = a*lambda*cos(theta), and for y the value is
      // theta/(a*b).
      // Get theta, which has range -pi/2 to pi/2
      double thetaRad = Math.asin(termB_*sinPhi);
      // Get x,y pair
      x = CONST_A*lambdaRad*Math.cos(thetaRad);
      y = invAB_*thetaRad;
    }

    // Apply scaling and overall centering
    x = outCenterX_ + x*rS_;
    // Pixel y grows downward, hence the subtraction.
    y = outCenterY_ - y*rS_;
    return new Point2D.Double(x, y);
  } // transformLL2XY method
  
  /**
   *{@inheritDoc}
   */
  @Override
  public PointLL transformXY2LL(double xx, double yy) {
    // Remove overall centering
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;
    // Pixels outside the scaled rectangle map to no location.
    if(Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
      return null;
    }
    double phiRad;
    double lambdaRad;
    if(termB_ == 0) {
      phiRad = Math.asin(y*aOverRS_);
      if(Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI/2) {
        return null;
      }
      lambdaRad = x*invARS_;
    }
    else if(termB_ == 1) {
      phiRad = y*aBOverRS_;
      if(Math.abs(phiRad) > Math.PI/2) {
        return null;
      }
      // At a pole cos φ is 0. Only x = 0 is accepted there, and longitude is reported as 0.
      if(Math.abs(phiRad) == Math.PI/2) {
        if(x != 0) {
          return null;
        }
        lambdaRad = 0;
      }
      else {
        lambdaRad = x*invARS_/Math.cos(phiRad);
      }
    }
    else {
      // Inverse of y forward equation yields theta
      double thetaRad = y*aBOverRS_;
      phiRad = Math.asin(Math.sin(thetaRad)*invB_);
      if(Double.isNaN(phiRad) || Math.abs(phiRad) > Math.PI/2) {
        return null;
      }
      // Inverts x = a·λ·cos θ.
      lambdaRad = x*invARS_/Math.cos(thetaRad);
    }
    // Points more than 180° from the center longitude lie outside the outline.
    if(Math.abs(lambdaRad) > Math.PI) {
      return null;
    }
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    return new PointLL(lambdaC_ + lambda, phi);
  }
  
  /**
   *{@inheritDoc}
   */
  @Override
  protected void calculateInverseArray() {
    // Latitude has no center offset here, so one quadrant is mirrored into all four.
    synchronized(this) {
      // For each lat/lon value in table, set corresponding x/y pair
      // Loop through rows of one quadrant; the others are set by symmetry
      for(int iy = 0; iy < dyMax_; iy++) {
        double y = iy + 0.5;
        double phiRad;
        double xFactor;
        if(termB_ == 0) {
          phiRad = Math.asin(y*aOverRS_);
          // Later rows lie even farther beyond the pole, so the whole fill ends here.
          if(Double.isNaN(phiRad)) {
            return;
          }
          xFactor = invARS_;
        }
        // If b=1, theta equals phi
        else if(termB_ == 1) {
          phiRad = y*aBOverRS_;
          // Later rows lie even farther beyond the pole, so the whole fill ends here.
          if(phiRad > Math.PI/2) {
            return;
          }   
          // At the pole row every column maps to longitude 0.
          if(phiRad == Math.PI/2) {
            xFactor = 0;
          }   
          else {
            xFactor = invARS_/Math.cos(phiRad);
          }
        }
        else {
          // Inverse of y forward equation yields theta
          double thetaRad = y*aBOverRS_;
          phiRad = Math.asin(Math.sin(thetaRad)*invB_);
          if(Double.isNaN(phiRad) || phiRad > Math.PI/2) {
            return;
          }
          xFactor = invARS_/Math.cos(thetaRad);
        }
        double phi = Math.toDegrees(phiRad);
        for(int ix = 0; ix < dxMax_; ix++) {
          double x = ix + 0.5;
          double lambdaRad = x*xFactor;
          // Later columns in this row exceed 180° from center, so the row stops.
          if(lambdaRad > Math.PI) {
            break;
          }
          set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
        } // horizontal loop
      } // vertical loop
    } // synchronized
  } // method calculateInverseArray
}
