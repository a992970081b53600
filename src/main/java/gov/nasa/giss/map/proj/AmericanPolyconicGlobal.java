package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Global version of the American Polyconic projection.
 *
 */
public class AmericanPolyconicGlobal extends PointPoleProjection
{

  public static final String PROJECTION_NAME = "American Polyconic (Global)";
  public static final int PROPERTIES = 32;

  // maximum value of |x| corresponding to 180 degrees
  private static final double MAX_X_OVER_RS = Math.PI;
  // maximum value of |max y| covering the full 180 degrees of latitude
  private static final double MAX_Y_OVER_RS = 2.407633359663;

  public AmericanPolyconicGlobal(int pw, int ph)
  {
    this(pw, ph, 0, 0);
  }

  public AmericanPolyconicGlobal(int pw, int ph,
          int pxm, int pym)
  {
    super(PROJECTION_NAME, PROPERTIES, pw, ph, pxm, pym,
            MAX_X_OVER_RS, MAX_Y_OVER_RS);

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

    // No center-latitude shift is applied. The equator always sits at outCenterY_.
    double lambdaRad = lonToLambdaRad(plon);
    double phiRad = Math.toRadians(plat);
    double x = 0, y = 0;
    // handle singularities
    if (lambdaRad == 0)
    {
      // These branches avoid 0 * infinity in cot(phi) when phi = 0. They use the limiting values
      // instead: x = lambda on the equator and y = phi on the central meridian.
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
      // At a pole cot(phi) is close to 0, so every longitude maps to (0, pi/2).
      double tanPhi = Math.tan(phiRad);
      double cotPhi = 1 / tanPhi;
      double thetaRad = lambdaRad * sinPhi;
      x = cotPhi * Math.sin(thetaRad);
      y = phiRad + cotPhi * (1 - Math.cos(thetaRad));
    }

    // convert to image coords
    x = outCenterX_ + x * rS_;
    y = outCenterY_ - y * rS_;

    return new Point2D.Double(x, y);
  }

  @Override
  public PointLL transformXY2LL(double xx, double yy)
  {
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;

    // discard values outside border
    if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
    {
      // Points beyond the current extent have no coordinate.
      return null;
    }

    double absX = Math.abs(x);
    double absY = Math.abs(y);
    double xOverRS = absX * invRS_;
    double yOverRS = absY * invRS_;

    double lambda, phi;

    // On the equator x/R is longitude in radians.
    if (y == 0)
    {
      if (Math.abs(xOverRS) > MAX_X_OVER_RS)
      {
        return null;
      }
      return new PointLL(lambdaC_ + Math.toDegrees(x * invRS_), 0);
    }

    // On the central meridian y/R is latitude in radians. Beyond pi/2 lies past the pole.
    if (x == 0)
    {
      if (Math.abs(yOverRS) > (Math.PI / 2))
      {
        return null;
      }
      return new PointLL(lambdaC_, Math.toDegrees(y * invRS_));
    }

    // general case    

    // initial guess for phi
    double phiRad0 = absY < (Math.PI / 2) * rS_ ? yOverRS
            : (Math.PI / 2) - Math.toRadians(41.0 * (yOverRS - (Math.PI / 2)) / (MAX_Y_OVER_RS - (Math.PI / 2)));

    // The guess grows linearly from y/R above pi/2, reaching 90 - 41 = 49 degrees at
    // MAX_Y_OVER_RS. The solver works in the first quadrant, and signs are restored below.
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

    return new PointLL(lambdaC_ + lambda, phi);
  }

  @Override
  protected void calculateInverseArray()
  {
    synchronized (this)
    {
      double poleY = 0.5 * Math.PI * rS_;
      // Only the first quadrant is solved. set4SymmetricPoints mirrors each result across both
      // axes.
      for (int iy = 0; iy < dyMax_; ++iy)
      {
        // Pixel centers, so y is never exactly 0.
        double y = iy + 0.5;
        double yOverRS = y * invRS_;

        // initial guess for phi
        // special case including singularity when y = 0 (or very near 0)
        double phiRad = y < poleY ? yOverRS
                : (Math.PI / 2) - Math.toRadians(41.0 * (yOverRS - (Math.PI / 2)) / (MAX_Y_OVER_RS - (Math.PI / 2)));

        for (int ix = 0; ix < dxMax_; ++ix)
        {
          double x = ix + 0.5;

          // values should be positive
          double[] llRad = iterateXY2LLRad(x, y, phiRad);
          if (llRad == null)
          {
            // The last good latitude remains the guess for the next pixel.
            continue;
          }

          double lambdaRad = llRad[0];
          // update initial guess for phi for next pixel
          phiRad = llRad[1];

          set4SymmetricPoints(ix, iy,
                  Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));

        }

      }

    }
  }

  // returns phi (and also lambda) in rad
  // assumes x > 0   !!
  private double[] iterateXY2LLRad(double x, double y, double phiRad0)
  {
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
    // Newton's method with the exact derivative, at most 33 steps, converged when a step is below
    // 1e-5 rad.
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
    // Solves y = phi + cot(phi)(1 - cos(theta)) for cos(theta). Then lambda = theta / sin(phi),
    // with theta from acos in [0, pi].
    double cosTheta = 1 - (yOverRS - phiRad) * tanPhi;
    double thetaRad = Math.acos(cosTheta);
    double sinPhi = Math.sin(phiRad);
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

}
