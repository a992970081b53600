package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/*
 * A spherical Van der Grinten II projection.
 */
public class VanDerGrinten2 extends EllipseProjection
{
  /**
   * The name of the projection.
   */
  public static final String PROJECTION_NAME = "Van der Grinten II";

  /**
   * The "properties": set bit flags describing the overall behavior
   * of this projection.
   */
  public static final int PROPERTIES = 32;

  // The maximum ranges of X and Y in projection "radii," from the
  // center of the map.
  private static final double MAX_X_OVER_RS = Math.PI;
  private static final double MAX_Y_OVER_RS = Math.PI;

  //--------------------------------------------------------------------------
  // Derived values used to scale the projection.

  // The radius of the map's bounding circle (used only internally)
  protected double rhoBorder_;
  /// rhoBorder_ squared
  private double rhoBorder2_;


  /**
   * Constructor.
   * @param width the width of the map image (not including margins)
   * @param height the height of the map image (not including margins)
   */
  public VanDerGrinten2(int width, int height)
  {
    this(width, height, 0, 0);
  }

  /**
   * Constructor.
   * @param width the width of the map image (not including margins)
   * @param height the height of the map image (not including margins)
   * @param xmargin margins added to the left and right sides of the image
   * @param ymargin margins added to the top and bottom of the image
   */
  public VanDerGrinten2(int width, int height, int xmargin, int ymargin)
  {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
          MAX_X_OVER_RS, MAX_Y_OVER_RS);
    finishScaling();
  }

  /**
   * Called from the constructor once super(...) has set xmRS_. The off-globe test and grid drawing
   * depend on these two fields.
   */
  @Override
  protected final void finishScaling()
  {
    rhoBorder_ = xmRS_;
      rhoBorder2_ = rhoBorder_ * rhoBorder_;
  }

  //--------------------------------------------------------------------------

  /**
   * Returns the X, Y position on the map given the longitude and
   * latitude in degrees.
   * @param lon longitude of the point to be mapped
   * @param lat latitude of the point to be mapped
   * @return X,Y position in the map (units undefined)
   * @throws IllegalArgumentException if lat is not in the range
   * [-90,90] degrees.
   */
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
  {
    // The math uses |lat| and |lambda| only; signs are restored at the end.
    double llat = Math.abs(lat);
    if (llat > 90)
    {
      throw new IllegalArgumentException
        ("Latitude must be in range [-90\u0080,90\u0080].");
    }

    // Output values.  Indepenent of centering.
    double x, y;

    // Latitude in radians
    double phiRad;

    // longitude
    double lambdaRad = lonToLambdaRad(lon);

    // The general formula gives the same result on the equator: x1 = sqrt(1 + a^2) - a, so lambda
    // = pi/2 gives 1.25 - 0.75 = 0.5, that is x = lambda. This branch is therefore a shortcut.
    if (llat < 1e-5)
    {
      // Special case for the equator
      x = lambdaRad;
      y = 0;
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
      return new Point2D.Double(x, y);
    }
    else if (llat > 89.99999)
    {
      // Special case for the poles
      x = 0;
      // With b = 1 and c = 0, the general formula also gives x1 = 0 and y = pi, so this branch
      // agrees with it.
      y = Math.PI;
      if (lat < 0)
        y = -y;
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
      return new Point2D.Double(x, y);
    }

    // latitude in radians
    phiRad = Math.toRadians(llat);

    //--------------------------------------------------
    // All other latitudes

    // sine of the auxiliary angle theta
    double theta = phiRad / Math.PI;
    double b = theta * 2;

    // cosine of the auxiliary angle theta
    double c = Math.sqrt(1 - b*b); 

    // This branch is required: a = (pi/lambda - lambda/pi) / 2 is infinite at lambda 0. Here y is
    // pi times the tangent of half theta.
    if (lambdaRad == 0)
    {
      // longitude == 0
      y = b / (1 + c);
      x = 0;
      y =  Math.PI * y;
      if (lat < 0)
        y = -y;
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
      return new Point2D.Double(x, y);
    }

    // a = |pi / lambda - lambda / pi| / 2
    double a = Math.abs(Math.PI / lambdaRad - lambdaRad / Math.PI);
    a *= 0.5;
    double asq = a*a;

    double bsq = b*b;
    double csq = c*c;
    // x in units of pi
    double x1 = (c * Math.sqrt(1 + asq) - a * csq) / (1 + asq * bsq);
    x = Math.PI * x1;
    y = Math.PI * Math.sqrt(1 - x1 * (x1 + 2*a));

    // a is the same for +lambda and -lambda, so the east-side x is mirrored.
    if (lambdaRad < 0)
      x = -x;
    if (lat < 0)
      y = -y;

    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y * rS_;
    return new Point2D.Double(x, y);
  }

  //--------------------------------------------------------------------------

  /**
   * Returns the longitude and latitude of a point given its X, Y
   * position on the map (actually, in the map's <i>margins</i>,
   * which are ignored).
   * @param xx X position of the point in pixels from the left edge
   * of the picture
   * @param yy Y position of the point in pixels from the top edge
   * of the picture
   * @return longitude and latitude in degrees, or null if the point
   * is off the globe
   */
  @Override
  public PointLL transformXY2LL(double xx, double yy)
  {
    // Shift to offsets from the center, with Y flipped so north is positive.
    xx -= outCenterX_;
    yy = outCenterY_ - yy;

    // RHO squared: rho is a distance from the center of the map.
    double rho2 = xx*xx + yy*yy;
    // If RHO is greater than the radius of the earth then this point is
    // off the globe
    if (rho2 > rhoBorder2_)
      return null;

    // Normalize the X and Y
    double x = Math.abs(xx) * invRS_;
    double y = Math.abs(yy) * invRS_;

    double x1 = x / Math.PI;
    double y1 = y / Math.PI;
    // On the central meridian y1 = tan(theta/2) with sin(theta) = 2*phi/pi.
    if (x1 == 0)
    {
      double lat = 90 * (2 * y1 / (1 + y1*y1));
      if (yy < 0)
        lat = -lat;
      return new PointLL(lambdaC_, lat);
    }
    // This is the forward relation solved for a: a = (1 - x1^2 - y1^2) / (2 * x1). Longitude then
    // depends on a alone.
    double a = -(y1*y1 - 1 + x1*x1) / (2 * x1);
    double lambdaRad = iterateLambdaRad(a);
    // A NaN, or a lambda beyond pi, means no point of the globe maps here.
    if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI)
      return null;

    // Newton-Raphson iteration to calculate PHI (latitude)
    double phiRad = iteratePhiRad(x1, a);
    if (Double.isNaN(phiRad))
      return null;

    double lon = Math.toDegrees(lambdaRad);
    double lat = Math.toDegrees(phiRad);
    if (xx < 0)
      lon = -lon;
    if (yy < 0)
      lat = -lat;
    lon = lambdaC_ + lon;
    return new PointLL(lon, lat);
  }

  //--------------------------------------------------------------------------

  @Override
  protected void calculateInverseArray()
  {
    synchronized (this)
    {
      for (int iy = 0; iy < dyMax_;  ++iy)
      {
        // Offset from the center of the envelope
        double y = iy + 0.5;
        
        // Normalized Y in units of pi
        double y1 = y * invRS_ / Math.PI;
        // y1Sq depends only on the row, so it is computed once per row.
        double y1Sq = y1 * y1;
        
        for (int ix = 0; ix < dxMax_;  ++ix)
        {
          // Offset from the center of the envelope
          double x = ix + 0.5;
          
          // RHO squared: rho is a distance from the center of the map.
          double rho2 = x*x + y*y;
          
          // If RHO is beyond radius of rhoBorder_ then this point is off
          // globe. So are all others in this row.
          if (rho2 > rhoBorder2_)
            break;
          
          // Calculate this only once, using the upper-right (NE)
          // quadrant of the ellipse.
          
          // Normalized X in units of pi
          double x1 = Math.abs(x) * invRS_ / Math.PI;
          
          // x is at least 0.5, so x1 is never 0 and this division stays finite.
          double a = -(y1Sq - 1 + x1*x1) / (2 * x1);
          double lambdaRad = iterateLambdaRad(a);
          // A bad longitude ends the whole row, while a bad latitude below skips only that pixel.
          if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI)
            break;
          
          // Newton-Raphson iteration to calculate PHI (latitude)
          double phiRad = iteratePhiRad(x1, a);
          if (!Double.isNaN(phiRad))
          {
            double lon = Math.toDegrees(lambdaRad);
            double lat = Math.toDegrees(phiRad);
            
            set4SymmetricPoints(ix, iy, lon, lat);
          }
        }
      }
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Newton Raphson iteration to determine l (lambda (longitude)).
   */
  private double iterateLambdaRad(double a)
  {
    // Solves pi/l - l/pi = 2a by Newton's method. This inverts the forward a = (pi/lambda -
    // lambda/pi) / 2 for positive lambda.
    final double TWO_A = 2 * a;

    // Initial guess for "l" (lambda), chosen by the size of a
    double lambdaRad;
    // Larger a means smaller lambda, about pi/(2a) when a is large. For a = 14 the root is near
    // 0.11, close to the guess pi/16 = 0.196.
    if (a < 3) lambdaRad = Math.PI / 4;
    else if (a < 14) lambdaRad = Math.PI / 16;
    else lambdaRad = Math.PI / 2000;

    // Constant used in the function below.
    final double INV_PI = 1.0 / Math.PI;

    // At most 33 Newton steps are taken. If no step falls below 1e-5 radian, the last estimate is
    // returned.
    for (int it=0;  it < (3*10 + 3);  ++it)
    {
      // For each iteration, "func" and "dfunc" dependent on l
      // only (they are independent of phi).
      double func = Math.PI / lambdaRad - lambdaRad * INV_PI - TWO_A;
      // This is the derivative of func with respect to l.
      double dfunc = -Math.PI / (lambdaRad*lambdaRad) - INV_PI;
      double dlambdaRad = -func / dfunc;
      
      lambdaRad += dlambdaRad;

      // No point in wasting any more iterations.  The answer is
      // close enough!
      if (Math.abs(dlambdaRad) < 1e-5)
        break;
    }

    return lambdaRad;
  }

  //--------------------------------------------------------------------------

  /**
   * Newton Raphson iteration to determine phi (latitude).
   */
  private double iteratePhiRad(double x1, double a)
  {
    // Solves the forward x1 formula for phi by Newton's method, with a and x1 held fixed.
    final double aSq = a*a;
    final double sqrt1PlusASq = Math.sqrt(1 + aSq);

    // Constants used in the function below
    final double HALF_PI = Math.PI / 2;
    final double TWO_OVER_PI = 2 / Math.PI;

    // The iteration starts mid-range, at 45 degrees.
    double phiRad = Math.PI / 4;

    double b = 0;
    double c = 0;
    double result = 0;
    double denom = 0;
    // b = 2*phi/pi, so db/dphi is the constant 2/pi.
    double dbDphi = TWO_OVER_PI;

    // As with longitude, the loop is capped at 33 steps with a 1e-5 radian tolerance.
    for (int it=0;  it < (3*10 + 3);  ++it)
    {
      b = phiRad * TWO_OVER_PI;
      c = Math.sqrt(1 - b*b);
      double bsq = b*b;
      double csq = c*c;
      // Chain rule on c = sqrt(1 - b^2): dc/dphi = -b/c * db/dphi, which requires c to be nonzero.
      double dcDphi = 0.5 / c * (-2 * b * dbDphi);

      // The result and denominator of the equation to calculate phi,
      // which should equal x1:
      result = c * sqrt1PlusASq - a*csq;
      denom = 1 + aSq*bsq;

      // The function and derivative of the function to calculate
      // phi.
      double func = result / denom - x1;
      // Quotient rule on result/denom, using d(c^2)/dc = 2c and d(b^2)/dphi = 2b * db/dphi.
      double dfunc =
          (sqrt1PlusASq - 2*a*c) * dcDphi / denom
          - result / (denom*denom) * aSq * 2*b*dbDphi;
      
      double dphiRad = -func / dfunc;
      phiRad += dphiRad;
      
      // A step that reaches pi/2 is clamped to a value just below HALF_PI. This keeps b below 1,
      // so c stays real and nonzero on the next pass.
      if (Double.isNaN(phiRad))
        break;
      else if (phiRad >= HALF_PI)
        phiRad = 1.5607963267948965;

      // No point in wasting any more iterations.  The answer is
      // close enough!
      if (Math.abs(dphiRad) < 1e-5)
        break;
    }

    return phiRad;
  }

  //--------------------------------------------------------------------------

  @Override
  protected void drawParallel(Graphics2D g2d, double lat, String label)
  {
    // The equator is a straight line across the full diameter.
    if (Math.abs(lat) < 1e-5)
    {
      // Draw the equator
      GraphicUtils.drawLine(g2d,
                          outCenterX_ - rhoBorder_, outCenterY_,
                          outCenterX_ + rhoBorder_, outCenterY_);
      return;
    }

    double llon = lambdaC_ - 179.99999;
    double rlon = lambdaC_ + 179.99999;

    // Find three points and draw a circular arc that connects them.
    Point2D.Double dot1 = transformLL2XY(llon, lat);
    Point2D.Double dot2 = transformLL2XY(lambdaC_, lat);
    Point2D.Double dot3 = transformLL2XY(rlon, lat);

    GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
  }

  //--------------------------------------------------------------------------

  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label)
  {
    double lambdaRad = lonToLambdaRad(lon);
    double labs = Math.abs(lambdaRad);
    if (labs > 179.99999)
    {
      // On the wrong side of the globe
      return;
    }

    if (labs < 1e-5)
    {
      // Draw a line down the center of the map
      GraphicUtils.drawLine(g2d,
                          outCenterX_, outCenterY_ - rhoBorder_,
                          outCenterX_, outCenterY_ + rhoBorder_);
      return;
    }

    // The equator crossing is linear in longitude: lambda = pi/2 lands at half of rhoBorder_. The
    // arc runs from pole to pole through that crossing.
    double dxEq = rhoBorder_ * lambdaRad / Math.PI;

    // Find three points and draw a circular arc that connects them
    GraphicUtils.drawCircularArc(g2d,
                               outCenterX_, outCenterY_ - rhoBorder_,
                               outCenterX_ + dxEq, outCenterY_,
                               outCenterX_, outCenterY_ + rhoBorder_);
  }

}
