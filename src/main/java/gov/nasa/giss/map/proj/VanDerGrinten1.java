package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/*
 * A spherical Van der Grinten I (or simply Van der Grinten) projection.
 */
public class VanDerGrinten1 extends EllipseProjection
{
  /**
   * The name of the projection.
   */
  public static final String PROJECTION_NAME = "Van der Grinten I";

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

  /// The radius of the map's bounding circle (used only internally)
  protected double rhoBorder_;
  /// rhoBorder_ squared
  private double rhoBorder2_;


  /**
   * Constructor.
   * @param width the width of the map image (not including margins)
   * @param height the height of the map image (not including margins)
   */
  public VanDerGrinten1(int width, int height)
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
  public VanDerGrinten1(int width, int height, int xmargin, int ymargin)
  {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
          MAX_X_OVER_RS, MAX_Y_OVER_RS);
    finishScaling();
  }

  /**
   * Called from the constructor once super(...) has set xmRS_. Both the off-globe test and the
   * grid drawing read rhoBorder_ and rhoBorder2_, so they must be set before either is used.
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
    // The formulas below work on |lat| and |lambda| only. Signs are restored at the end because
    // the projection is symmetric about both axes.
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

    // This branch is required, not just a shortcut. At the equator s is 0 and c is 1, so u = c /
    // (s + c - 1) would divide by zero. Longitude maps linearly here: lambda = pi/2 gives x = pi/2
    // radii.
    if (llat < 1e-5)
    {
      // Special case for the equator
      x = lambdaRad;
      y = 0;
      // Screen Y grows downward, so north offsets are subtracted from the center.
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
      return new Point2D.Double(x, y);
    }
    else if (llat > 89.99999)
    {
      // Special case for the poles
      x = 0;
      // At a pole s is 1 and c is 0, which would make u equal 0/0. Each pole is a single point pi
      // radii above or below the center.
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
    // Here s = 2*phi/pi lies strictly between 0 and 1, so c is real and positive. For example, 30
    // degrees gives s = 1/3 and c = 0.943.
    double s = theta * 2;

    // cosine of the auxiliary angle theta
    double c = Math.sqrt(1 - s*s);

    // a would be infinite on the central meridian. Here y = pi * s / (1 + c), the tangent of half
    // theta; 30 degrees gives 0.1716 * pi = 0.539 radii.
    if (lambdaRad == 0)
    {
      // longitude == 0
      y = s / (1 + c);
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
    // For example, lambda = pi/2 gives a = |2 - 0.5| / 2 = 0.75, and lambda = +-pi gives a = 0.
    a *= 0.5;
    double asq = a*a;

    // An intermediate value
    double u = c / (s + c - 1);

    double v = u * (2 / s - 1);
    double vsq = v * v;
    double w = asq + u;
    double wsq = w * w;
    double z = asq + vsq;
    double q = u - vsq;

    x = Math.PI * (a * q + 
                   Math.sqrt(asq * q*q - z*(u*u - vsq))) / z;

    y = Math.PI * (v*w - a * Math.sqrt((asq + 1)*z - wsq)) / z;

    // a is the same for +lambda and -lambda, so x was computed for the east side and is mirrored
    // here.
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
    // Shift to offsets from the center, with Y flipped so north is positive to match the forward
    // transform.
    xx -= outCenterX_;
    yy = outCenterY_ - yy;

    // RHO squared: rho is a distance from the center of the map.
    double rho2 = xx*xx + yy*yy;
    // If RHO is greater than the radius of the earth then this point is
    // off the globe
    if (rho2 > rhoBorder2_)
      return null;

    // Solve in the NE quadrant only, then restore the signs from xx and yy.
    double x = Math.abs(xx);
    double y = Math.abs(yy);

    double[] lonLatRad = transformAbsXY2LL(x, y);
    if (lonLatRad == null)
      return null;
    double lon = Math.toDegrees(lonLatRad[0]);
    double lat = Math.toDegrees(lonLatRad[1]);

    if (xx < 0)
      lon = -lon;
    if (yy < 0)
      lat = -lat;
    // lon is relative to the central meridian. Adding lambdaC_ gives the absolute longitude, which
    // is not wrapped here.
    lon = lambdaC_ + lon;
    return new PointLL(lon, lat);
  }

  //--------------------------------------------------------------------------

  @Override
  protected void calculateInverseArray()
  {
    synchronized (this)
    {
      // This walks only the NE quadrant, from the center outward. The 0.5 offsets sample pixel
      // centers, so x and y are never 0.
      for (int iy = 0; iy < dyMax_;  ++iy)
      {
        // Offset from the center of the envelope
        double y = iy + 0.5;
        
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
          double[] lonLatRad = transformAbsXY2LL(x, y);
          // rho only grows along a row, so once one pixel fails, every later pixel in the row
          // fails too.
          if (lonLatRad == null)
            break;
          double lon = Math.toDegrees(lonLatRad[0]);
          double lat = Math.toDegrees(lonLatRad[1]);
          
          set4SymmetricPoints(ix, iy, lon, lat);
        }
      }
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Inverse-projects a single point given its non-negative offsets in
   * pixels from the center of the map.
   * @return { longitude, latitude } in radians, or null if the point cannot be
   * projected.
   */
  private double[] transformAbsXY2LL(double x, double y)
  {
    // If RHO is beyond ymRS_ then this point is off
    // the globe (in the upper-right quadrant).
    double rhoMax = ymRS_;
    // This bound uses ymRS_, while callers have already tested against rhoBorder_, which comes
    // from xmRS_.
    double rhoMax2 = rhoMax * rhoMax;
    if (y*y + x*x > rhoMax2 )
      return null;

    // Scale factor from pixels to units of pi * radius
    double rhodx = invRS_ / Math.PI;
    
    // Dividing by pi puts the offsets in units of pi radii, the same units the forward transform
    // multiplies out.
    double xx = x * rhodx;
    
    double yy = y * rhodx;
    double xx2 = xx * xx;
    double yy2 = yy * yy ;

    // Variable helpful in calculating PHI (latitude)
    double xx2yy2 = xx2 + yy2;

    // Longitude in radians
    double l = 0;
    // On the central meridian xx is 0, so l stays 0 instead of dividing by zero.
    if (xx != 0)
      l = (Math.PI/2) * (xx2yy2 - 1 +
                         Math.sqrt(1 + 2*(xx2 - yy2) + xx2yy2*xx2yy2))
        / xx;
    
    // Safety check
    if (l > Math.PI)
      return null;
    // On the equator the cubic below has a double root and acos can get an argument past -1.
    if (yy == 0)
      return new double[] { l, 0 };

    // constants to help calculate PHI (latitude)
    double c1 = -Math.abs(yy) * (1 + xx2yy2);
    // c1, c2 and c3 are coefficients of a cubic in latitude. The acos step below is the
    // trigonometric solution for a cubic with three real roots, taking the root given by
    // cos(theta1 + pi/3).
    double c2 = c1 - 2 * yy2 + xx2;
    double c3 = -2 * c1 + 1 + 2 * yy2 + xx2yy2*xx2yy2;

    // A differentiated variable
    double d = yy2/c3 + (2 * c2*c2*c2/c3 - 9 * c1*c2) / (27 * c3*c3);

    // Another differentiated variable
    double a1 = (c1 - c2*c2 / (3 * c3)) / c3;
    
    // Another differentiated variable
    double m1 = 2 * Math.sqrt(-a1 / 3);

    // variable helpful in calculating PHI (latitude)
    double theta1 = Math.acos(3 * d / (a1 * m1)) / 3;

    // Latitude in radians
    double phi = Math.PI * (-m1 * Math.cos(theta1 + Math.PI / 3) -
                            c2 / (3 * c3));

    // Both values are non-negative; callers apply the quadrant signs.
    return new double[] { l, phi };
  }

  //--------------------------------------------------------------------------

  @Override
  protected void drawParallel(Graphics2D g2d, double lat, String label)
  {
    // The equator is a straight line across the full diameter of the bounding circle.
    if (Math.abs(lat) < 1e-5)
    {
      // Draw the equator
      GraphicUtils.drawLine(g2d,
                          outCenterX_ - rhoBorder_, outCenterY_,
                          outCenterX_ + rhoBorder_, outCenterY_);
      return;
    }

    // The ends are kept 0.00001 degree short of 180 on either side of the center. Each parallel is
    // a circular arc through these two ends and its central-meridian point.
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

    // The central meridian is straight, and an arc through three collinear points would be
    // degenerate.
    if (labs < 1e-5)
    {
      // Draw a line down the center of the map
      GraphicUtils.drawLine(g2d,
                          outCenterX_, outCenterY_ - rhoBorder_,
                          outCenterX_, outCenterY_ + rhoBorder_);
      return;
    }

    // The meridian crosses the equator at an x linear in longitude, matching the equator case:
    // lambda = pi/2 lands at half of rhoBorder_. The arc runs from pole to pole through that
    // crossing.
    double dxEqu = rhoBorder_ * lambdaRad / Math.PI;

    // Find three points and draw a circular arc that connects them
    GraphicUtils.drawCircularArc(g2d,
                               outCenterX_, outCenterY_ - rhoBorder_,
                               outCenterX_ + dxEqu, outCenterY_,
                               outCenterX_, outCenterY_ + rhoBorder_);
  }

}
