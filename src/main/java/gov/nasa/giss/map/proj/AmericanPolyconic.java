package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * American Polyconic projection
 *
 */
public class AmericanPolyconic extends BiSymmetricProjection
{

  /**
   * Display name passed to the superclass constructor.
   */
  public static final String PROJECTION_NAME = "American Polyconic";
  public static final int PROPERTIES = 2097184;

  // Latitude (in degrees) that the parallel circles intersect the left/right edges of the map
  private static final double LOBE_LAT = 40.9091798673;

  // maximum value of |x| corresponding to 180 degrees
  private static final double MAX_X_OVER_RS = Math.PI;
  // maximum value of |max y| covering the full 180 degrees of latitude
  // corresponds to LOBE_LAT
  private static final double MAX_Y_OVER_RS = 2.407633359663;

  /**
   * Starting height in degrees. prepareScaling turns it into the visible latitude span along the
   * central meridian.
   */
  private static final double DEFAULT_HEIGHT = 45;

  private ProjDoubleParameter hgtParam_;
  private double height_;

  public AmericanPolyconic(int pw, int ph)
  {
    this(pw, ph, 0, 0);
  }

  public AmericanPolyconic(int pw, int ph,
          int pxm, int pym)
  {
    super(PROJECTION_NAME, PROPERTIES, pw, ph, pxm, pym,
            MAX_X_OVER_RS, MAX_Y_OVER_RS);

    height_ = DEFAULT_HEIGHT;

    // The height is limited to 0.002..180 degrees, so the half height in radians stays positive
    // and never goes beyond pi/2.
    hgtParam_ = new ProjDoubleParameter("Angular distance between top and bottom center of map",
            "Height", "\u00B0", height_, 0.002, 180, true, true);
    addParameter(hgtParam_);
  }

  @Override
  public void parameterChanged(ProjParameterEvent e)
  {
    // A null event still re-reads the height. Any other source throws, because height is the only
    // parameter.
    ProjExtraParameter p = (e == null) ? null : (ProjExtraParameter) e.getSource();

    if (p != null && p != hgtParam_)
    {
      throw new IllegalArgumentException("Unknown parameter");
    }

    setHeight(hgtParam_.getValue());
  }

  /**
   * Sets the height between the centers of the top and bottom rows. Set to max
   * to fill rectangular view.
   *
   * @param phgt Height between the centers of the top and bottom rows, in
   * angular measure, max is 180
   */
  public void setHeight(double phgt)
  {
    height_ = phgt;
    autoscale();
  }

  // computes the scaling based on height_
  @Override
  protected final void prepareScaling()
  {
    // On the central meridian y/R equals latitude in radians, so half the height is the vertical
    // extent. Example: 45 degrees gives 0.3927.
    double halfHRad = 0.5 * Math.toRadians(height_);

    Insets ins = getInsets();
    // Assumes the insets are equal on opposite sides.
    double uw = outWidth_ - 2 * ins.left;
    double uh = outHeight_ - 2 * ins.top;
    // The horizontal extent follows the usable aspect ratio and is capped at pi (180 degrees).
    // Example: halfHRad 0.3927 with uw/uh = 2 gives 0.785. A height of 180 gives pi/2 * 2 = pi.
    double maxXOverRS = Math.min(MAX_X_OVER_RS, halfHRad * uw / uh);
    setMaxXYOverRS(maxXOverRS, halfHRad);
  }

  /**
   * Returns the screen/image coordinates of the projection of a latitude and
   * longitude (do not check whether coordinate outside output image).
   *
   * @param plon Longitude, in degrees
   * @param plat Latitude, in degrees
   * @return the screen coordinates.
   */
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double plon, double plat)
  {
    if (Math.abs(plat) > 90)
    {
      throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
    }

    // In the general formula cot(phi) becomes infinite at phi = 0, and 0 * infinity is NaN when
    // lambda is also 0. These branches use the limiting values instead.
    double lambdaRad = lonToLambdaRad(plon);
    double phiRad = Math.toRadians(plat);
    double x = 0, y = 0;
    // handle singularities
    if (lambdaRad == 0)
    {
      x = 0;
      y = phiRad;
    }
    else if (plat == 0)
    {
      x = lambdaRad;
      y = 0;
    }
    else
    {
      // general case
      double sinPhi = Math.sin(phiRad);
      // At a pole cot(phi) is close to 0, so every longitude maps to (0, pi/2) and the pole is a
      // point. At lambda = 180 and phi = LOBE_LAT this gives y/R of about 2.4076, which is
      // MAX_Y_OVER_RS.
      double tanPhi = Math.tan(phiRad);
      double cotPhi = 1 / tanPhi;
      double thetaRad = lambdaRad * sinPhi;
      x = cotPhi * Math.sin(thetaRad);
      y = phiRad + cotPhi * (1 - Math.cos(thetaRad));
    }

    // convert to image coords
    // adjust for center latitude
    y = y - phiCRad_;
    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y * rS_;

    return new Point2D.Double(x, y);
  }

  /**
   * Returns the longitude and latitude coordinate of an image point (input
   * coordinates must be within the bounds of the output image).
   *
   * @param xx The x (screen) coordinate.
   * @param yy The y (screen) coordinate.
   * @return the longitude and latitude in degrees.
   */
  @Override
  public PointLL transformXY2LL(double xx, double yy)
  {
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;

    // discard values outside border
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
    {
      return null;
    }

    // the math below assumes y is measured from the true center, so correct y
    y = y + phiCRad_ * rS_;

    double absX = Math.abs(x);
    double absY = Math.abs(y);
    double xOverRS = absX * invRS_;
    double yOverRS = absY * invRS_;

    double lambda, phi;

    // horizontal row
    if (y == 0)
    {
      // check for non absX > MAX_X_OVER_RS - should not happen if |x| <= dxMax_
      if (Math.abs(xOverRS) > MAX_X_OVER_RS)
      {
        return null;
      }
      // annoyingly, the map is non rectangular, and to not exceed the max_x_over_rs
      // condition we have to return here
      return new PointLL(lambdaC_ + Math.toDegrees(x * invRS_), 0);
    }
    // vertical row    
    if (x == 0)
    {
      if (Math.abs(yOverRS) > 0.5 * Math.PI)
      {
        return null;
      }
      return new PointLL(lambdaC_, Math.toDegrees(y * invRS_));
    }

    // general case    
    // initial guess for phi   
    // special case
    double phiRad0 = absY < 0.5 * Math.PI * rS_ ? yOverRS
            : 0.5 * Math.PI
            - Math.toRadians(LOBE_LAT * (yOverRS - 0.5 * Math.PI) / (MAX_Y_OVER_RS - 0.5 * Math.PI));

    // assumes y and x signs are positive
    double[] llRad = iterateXY2LLRad(absX, absY, phiRad0);
    if (llRad == null)
    {
      return null;
    }

    lambda = Math.toDegrees(llRad[0]);
    phi = Math.toDegrees(llRad[1]);

    if (x < 0)
    {
      lambda = -lambda;
    }
    if (y < 0)
    {
      phi = -phi;
    }

    double lon = lambdaC_ + lambda;
    double lat = phi;

    // check consistency with respect to xy
    Point2D.Double xy = transformLL2XY(lon, lat);

    if (xy != null && Math.abs(xy.x - xx) < 5 && Math.abs(xy.y - yy) < 5)
    {
      return new PointLL(lon, lat);
    }
    return null;
  }

  /**
   * Calculate a table such that any screen point can be rapidly projected back
   * to a latitude and longitude.
   */
  @Override
  protected void calculateInverseArray()
  {
    synchronized (this)
    {
      double poleY = 0.5 * Math.PI * rS_;
      // Every row is solved, because the center-latitude shift breaks north/south symmetry.
      for (int iy = -dyMax_; iy < dyMax_; ++iy)
      {
        // Samples pixel centers, so y is never exactly 0 and x never exactly 0.
        double y = iy + 0.5;

        // the math below assumes y is measured from the true center
        y = y + phiCRad_ * rS_;

        double absY = Math.abs(y);
        double yOverRS = absY * invRS_;

        // initial guess for phi
        // special case including singularity when y = 0 (or very near 0)
        double phiRad = absY < poleY ? yOverRS
                : 0.5 * Math.PI
                - Math.toRadians(LOBE_LAT * (yOverRS - 0.5 * Math.PI) / (MAX_Y_OVER_RS - 0.5 * Math.PI));

        // Only the right half is solved. set2SymmetricPoints fills the mirror pixel across the
        // central meridian.
        for (int ix = 0; ix < dxMax_; ++ix)
        {
          double x = ix + 0.5;

          // values should be positive
          double[] llRad = iterateXY2LLRad(x, absY, phiRad);
          if (llRad == null)
          {
            // A failed pixel stays unset, and the last good latitude remains the guess for the
            // next one.
            continue;
          }

          double lambdaRad = llRad[0];
          // update initial guess for phi for next pixel
          phiRad = llRad[1];
          double latRad = phiRad;
          // fix sign
          if (y < 0)
          {
            latRad = -latRad;
          }
          set2SymmetricPoints(ix, iy,
                  Math.toDegrees(lambdaRad), Math.toDegrees(latRad));

        }

      }

    }
  }

  // returns phi (and also lambda) in rad
  // assumes x > 0   !!
  private double[] iterateXY2LLRad(double x, double y, double phiRad0)
  {
    // Expects non-negative x and y. Returns {lambda, phi} in radians, or null when there is no
    // convergence or a result is out of range.
    double yOverRS = y * invRS_;
    double xOverRS = x * invRS_;
    double yy = yOverRS;
    double rho2 = xOverRS * xOverRS + yOverRS * yOverRS;
    double twoYY = 2 * yy;
    boolean found;

    // functions and derivative as a function of phi (in rad)
    double func, dfunc, dphiRad;

    double phiRad = phiRad0;

    found = false;
    // Newton's method on func(phi) with its exact derivative. A root is the latitude whose
    // parallel passes through (x, y). The loop runs at most 33 steps and stops when a step is
    // below 1e-5 rad.
    for (int i = 0; i < 33; ++i)
    {
      double twoPhiRad = 2 * phiRad;
      double phiRad2 = phiRad * phiRad;
      double tanPhi = Math.tan(phiRad);
      double phiTanPhi = phiRad * tanPhi;
      double sec2Phi = 1 + tanPhi * tanPhi;

      func = twoYY * (phiTanPhi + 1) - twoPhiRad - (phiRad2 + rho2) * tanPhi;
      dfunc = twoYY * (tanPhi + phiRad * sec2Phi) - 2 - twoPhiRad * tanPhi
              - (phiRad2 + rho2) * sec2Phi;

      dphiRad = -func / dfunc;
      phiRad += dphiRad;

      // test for convergence
      if (Math.abs(dphiRad) < 1e-05)
      {
        found = true;
        break;
      }
    }

    // if algorithm has not converged, return null
    if (!found)
    {
      return null;
    }

    // check latitude range
    if (Math.abs(phiRad) > 0.5 * Math.PI)
    {
      return null;
    }

    double tanPhi = Math.tan(phiRad);
    // From the forward equation y = phi + cot(phi)(1 - cos(theta)), solved for cos(theta).
    double cosTheta = 1 - (yOverRS - phiRad) * tanPhi;
    double thetaRad = Math.acos(cosTheta);
    double sinPhi = Math.sin(phiRad);
    // theta = lambda * sin(phi), so longitude comes from dividing by sin(phi). acos gives a result
    // in [0, pi].
    double lambdaRad = thetaRad / sinPhi;

    // check lambda range
    if (Math.abs(lambdaRad) > Math.PI)
    {
      return null;
    }

    return new double[]
    {
      lambdaRad, phiRad
    };
  }

  @Override
  protected void drawBorderLines(Graphics2D g2d)
  {
    Path2D.Double path = new Path2D.Double();

    double ll = lMargin_;
    double tt = tMargin_;
    double rr = rMargin_;
    double bb = bMargin_;

    // explore corners for poles and 20N/20S etc
    // the max longitude is limited to 180 degrees
    boolean npole = transformLL2XY(lambdaC_, 90) != null;
    // A null forward transform means that point is off the visible image. A null inverse at a
    // corner means the corner lies outside the map outline.
    boolean spole = transformLL2XY(lambdaC_, -90) != null;
    // 179.99999 matches the cutoff in drawMeridian. The edge meridians drawn at the end are
    // exactly the ones skipped there.
    boolean nlobe = transformLL2XY(lambdaC_ + 179.99999, LOBE_LAT) != null;
    boolean slobe = transformLL2XY(lambdaC_ + 179.99999, -LOBE_LAT) != null;
    boolean tr = transformXY2LL(rr, tt) == null;
    boolean br = transformXY2LL(rr, bb) == null;
    boolean equ = transformLL2XY(lambdaC_ + 179.99999, 0) != null;

    // nlobe
    if (nlobe)
    {
      // do nothing assumes poles are on screen    	
    }
    else if (npole || tr)
    {
      // Each guess picks one of two crossings of the 180-degree meridian with the top row: 60
      // degrees for the pole side, 20 for the lobe side. NaN means that crossing was not found or
      // is not needed.
      double llx = npole ? findBorderX(tt, 60) : Double.NaN;
      double rrx = tr ? findBorderX(tt, 20) : Double.NaN;

      if (!Double.isNaN(llx) && !Double.isNaN(rrx))
      {
        path.reset();
        // Right-side crossings are mirrored to the left with outWidth_ - x.
        path.moveTo(outWidth_ - rrx, tt);
        path.lineTo(outWidth_ - llx, tt);
        path.moveTo(llx, tt);
        path.lineTo(rrx, tt);
      }
      else if (Double.isNaN(rrx))
      {
        path.reset();
        path.moveTo(ll, tt);
        path.lineTo(outWidth_ - llx, tt);
        path.moveTo(llx, tt);
        path.lineTo(rr, tt);
      }
      else if (Double.isNaN(llx))
      {
        path.reset();
        path.moveTo(outWidth_ - rrx, tt);
        path.lineTo(rrx, tt);
      }
    }
    else
    {
      path.reset();
      path.moveTo(ll, tt);
      path.lineTo(rr, tt);
    }

    // In the nlobe case the path is still empty, so nothing is drawn.
    g2d.draw(path);

    // equ
    if (equ)
    {
      // do nothing assumes equator is on screen    	
    }
    else
    {
      if (tr || br)
      {
        // Finds where the 180-degree meridian meets the right column, north and south of the
        // equator. The left column reuses the same y values.
        double tty = tr ? findBorderY(rr, 20) : Double.NaN;
        double bby = br ? findBorderY(rr, -20) : Double.NaN;

        if (!Double.isNaN(tty) && !Double.isNaN(bby))
        {
          path.reset();
          path.moveTo(rr, tty);
          path.lineTo(rr, bby);
          path.moveTo(ll, tty);
          path.lineTo(ll, bby);
        }
        else if (Double.isNaN(tty))
        {
          path.reset();
          path.moveTo(rr, tt);
          path.lineTo(rr, bby);
          path.moveTo(ll, tt);
          path.lineTo(ll, bby);
        }
        else
        {
          path.reset();
          path.moveTo(rr, tty);
          path.lineTo(rr, bb);
          path.moveTo(ll, tty);
          path.lineTo(ll, bb);
        }

      }
      else
      {
        path.reset();
        path.moveTo(rr, tt);
        path.lineTo(rr, bb);
        path.moveTo(ll, bb);
        path.lineTo(ll, tt);
      }

      g2d.draw(path);
    }

    // slobe
    if (slobe)
    {
      // do nothing, south lobe is on screen
    }
    else if (spole || br)
    {
      double llx = spole ? findBorderX(bb, -60) : Double.NaN;
      double rrx = br ? findBorderX(bb, -20) : Double.NaN;

      if (!Double.isNaN(llx) && !Double.isNaN(rrx))
      {
        path.reset();
        path.moveTo(outWidth_ - rrx, bb);
        path.lineTo(outWidth_ - llx, bb);
        path.moveTo(llx, bb);
        path.lineTo(rrx, bb);
      }
      else if (Double.isNaN(rrx))
      {
        path.reset();
        path.moveTo(ll, bb);
        path.lineTo(outWidth_ - llx, bb);
        path.moveTo(llx, bb);
        path.lineTo(rr, bb);
      }
      else if (Double.isNaN(llx))
      {
        path.reset();
        path.moveTo(outWidth_ - rrx, bb);
        path.lineTo(rrx, bb);
      }

      g2d.draw(path);
    }
    else
    {
      path.reset();
      path.moveTo(ll, bb);
      path.lineTo(rr, bb);
      g2d.draw(path);
    }

    // When any part of the outline is inside the view, the curved edge is drawn as the two
    // meridians at about plus and minus 180.
    if (npole || spole || tr || br)
    {
      // draw the outer meridians as the curved map edges
      Stroke oldstroke = g2d.getStroke();
      g2d.setStroke(ProjectionUtils.getButtRoundStroke(oldstroke));
      super.drawMeridian(g2d, lambdaC_ + 179.99999, null);
      super.drawMeridian(g2d, lambdaC_ - 179.99999, null);
      g2d.setStroke(oldstroke);
    }
  }

  @Override
  protected void drawMeridian(Graphics2D g2d, double lon, String label)
  {
    // don't draw meridians on the map edge, they are drawn as border lines
    double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));

    // The same cutoff as the edge meridians drawn in drawBorderLines, so those are not drawn
    // twice.
    if (absLambda > 179.99999)
    {
      return;
    }
    super.drawMeridian(g2d, lon, label);
  }

  private double findBorderX(double yy, double phi0)
  {
    // Returns the screen x where the lambda = 180 meridian crosses row yy, starting from latitude
    // phi0 in degrees. Returns NaN if there is no convergence.
    double y = outCenterY_ - yy;
    y = y + phiCRad_ * rS_;
    double yOverRS = y * invRS_;

    // initial guess
    double phiRad = Math.toRadians(phi0);

    // functions and derivative as a function of phi (in rad)
    double func, dfunc, dphiRad;

    boolean found = false;
    for (int i = 0; i < 33; ++i)
    {
      double sinPhi = Math.sin(phiRad);
      double cosPhi = Math.cos(phiRad);
      double tanPhi = Math.tan(phiRad);
      double cotPhi = 1 / tanPhi;
      double cscPhi = 1 / sinPhi;

      // theta = pi * sin(phi) because lambda is fixed at pi.
      double thetaRad = Math.PI * sinPhi;
      double costheta = Math.cos(thetaRad);
      double sintheta = Math.sin(thetaRad);

      func = phiRad + cotPhi * (1 - costheta) - yOverRS;

      // d/dphi of phi + cot(phi)(1 - cos(theta)), using dtheta/dphi = pi * cos(phi).
      dfunc = 1 - cscPhi * cscPhi * (1 - costheta) + cotPhi * sintheta * Math.PI * cosPhi;

      dphiRad = -func / dfunc;
      phiRad += dphiRad;

      // test for convergence
      if (Math.abs(dphiRad) < 1e-05)
      {
        found = true;
        break;
      }
    }
    // if algorithm has not converged, return NaN
    if (!found)
    {
      return Double.NaN;
    }

    double sinPhi = Math.sin(phiRad);
    double tanPhi = Math.tan(phiRad);
    double cotPhi = 1 / tanPhi;
    double thetaRad = Math.PI * sinPhi;
    double x = cotPhi * Math.sin(thetaRad);

    return outCenterX_ + x * rS_;
  }

  private double findBorderY(double xx, double phi0)
  {
    // Returns the screen y where the lambda = 180 meridian crosses column xx, starting from
    // latitude phi0. Returns NaN if there is no convergence.
    double x = xx - outCenterX_;
    double xOverRS = x * invRS_;

    // initial guess
    double phiRad = Math.toRadians(phi0);

    // functions and derivative as a function of phi (in rad)
    double func, dfunc, dphiRad;

    boolean found = false;
    for (int i = 0; i < 33; ++i)
    {
      double sinPhi = Math.sin(phiRad);
      double cosPhi = Math.cos(phiRad);
      double tanPhi = Math.tan(phiRad);
      double cotPhi = 1 / tanPhi;
      double cscPhi = 1 / sinPhi;

      double thetaRad = Math.PI * sinPhi;
      double costheta = Math.cos(thetaRad);
      double sintheta = Math.sin(thetaRad);

      // Root where x(phi, lambda = pi) equals the column's x/R.
      func = cotPhi * sintheta - xOverRS;

      dfunc = -cscPhi * cscPhi * sintheta + cotPhi * costheta * Math.PI * cosPhi;

      dphiRad = -func / dfunc;
      phiRad += dphiRad;

      // test for convergence
      if (Math.abs(dphiRad) < 1e-05)
      {
        found = true;
        break;
      }
    }

    // if algorithm has not converged, return NaN
    if (!found)
    {
      return Double.NaN;
    }

    double sinPhi = Math.sin(phiRad);
    double tanPhi = Math.tan(phiRad);
    double cotPhi = 1 / tanPhi;
    double thetaRad = Math.PI * sinPhi;
    // The center-latitude shift is removed here, as in transformLL2XYIgnoreMargins.
    double y = phiRad - phiCRad_ + cotPhi * (1 - Math.cos(thetaRad));

    return outCenterY_ - y * rS_;
  }

}
