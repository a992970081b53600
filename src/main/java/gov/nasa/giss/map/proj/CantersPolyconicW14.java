/*
 * Maps longitude and latitude to pixels and back with the polynomial pair equation17/equation18,
 * where C2 and C3P share the value 0.9305. The forward direction evaluates the pair and offsets
 * the result from the output center. The inverse reduces a point to the first quadrant by the
 * pair's odd symmetry. It then runs up to 33 Newton-Raphson steps and restores the signs and the
 * central longitude lambdaC_. calculateInverseArray solves one quadrant's pixel centers, reusing
 * each solution as the next seed. The extents at λ = π are passed to the parent.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class CantersPolyconicW14 extends ConcavePoleProjection {

    public static final String PROJECTION_NAME = "Canters Polyconic W14";

    public static final int PROPERTIES = 32;

  private static final double C2 = 0.9305;
  private static final double C9 = -0.1968;
  private static final double C18 = -0.0067;
  private static final double C20 = 0.0076;
  private static final double C3P = 0.9305;
  private static final double C8P = 0.0394;
  private static final double C17P = 0.0005;
  private static final double C19P = -0.0115;

  /**
   * At φ = 0, x = C2·λ, so the x extent = π·0.9305 ≈ 2.923 rS.
   */
  private static final double MAX_X_OVER_RS = equation17(Math.PI, 0.0);
  private static final double MAX_Y_OVER_RS = equation18(Math.PI, Math.PI/2.0);

  public CantersPolyconicW14(int w, int h)
  {
    this(w, h, 0, 0);
  }

  public CantersPolyconicW14(int w, int h, int xMargin, int yMargin)
  {
    super(PROJECTION_NAME, PROPERTIES, w, h, xMargin, yMargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
  }

  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lambda, double phi) {
    if (Math.abs(phi) > 90.0)
      throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

    double lambdaRad = lonToLambdaRad(lambda);
    double phiRad = Math.toRadians(phi);

    double dx = equation17(lambdaRad, phiRad);
    double dy = equation18(lambdaRad, phiRad);

    double x = outCenterX_ + dx*rS_;
    // y is subtracted so that positive latitude is drawn above the center.
    double y = outCenterY_ - dy*rS_;

    return new Point2D.Double(x, y);
  }


  @Override
  public PointLL transformXY2LL(double x, double y) {

    // The point is made center-relative, with y up, so that it matches equation18.
    x = x - outCenterX_;
    y = outCenterY_ - y;

    // Points outside the bounding box return null.
    if (Math.abs(x) > dxMax_ ||  Math.abs(y) > dyMax_) {
      return null;
    }

    double absX = Math.abs(x);
    double absY = Math.abs(y);

    // Initial guess for the Newton iteration
    double phiRad;
    // Below the yCusp height, latitude is seeded from φ ≈ y/C3P. Above it the seed sits 1e-5 rad
    // short of the pole, and λ starts at 3π/4.
    double lambdaRad = (3.0/4.0)*Math.PI;
    double yCusp = 1.4616259820826512;
    if(absY < yCusp*rS_) {
      phiRad = absY * invRS_ / C3P;
    } else {
      phiRad = Math.PI/2 - 0.00001;
    }
    double[] lambdaPhiRad = iterateXY2LLRad(absX, absY, lambdaRad, phiRad);
    if(lambdaPhiRad == null) {
      return null;
    } else {
      double lon = Math.toDegrees(lambdaPhiRad[0]);
      double lat = Math.toDegrees(lambdaPhiRad[1]);
      // The signs dropped by the folding are restored here, relying on x being odd in λ and y odd
      // in φ.
      if(x < 0.0) {
        lon = -lon;
      }
      if(y < 0.0) {
        lat = -lat;
      }
      return new PointLL(lambdaC_ + lon, lat);
    }
  }

  @Override
  protected synchronized void calculateInverseArray() {

    // Rows below yCusp start at λ = 0; higher rows start at λ = π/2, just under the pole.
    double yCusp = 1.4616259820826512 * rS_;
    for (int y = 0; y < dyMax_; y++) {
      double yCenter = y + 0.5;
      double lambdaRad, phiRad;
      if(yCenter < yCusp) {
        phiRad = yCenter * invRS_ / C3P;
        lambdaRad = 0.0;
      } else {
        lambdaRad = Math.PI/2;
        phiRad = Math.PI/2 - 0.00001;
      }
      for (int x = 0; x < dxMax_; x++) {
        double xCenter = x+0.5;
        double[] lambdaPhiRad = iterateXY2LLRad(xCenter, yCenter, lambdaRad, phiRad);
        if(lambdaPhiRad == null) {
          // On failure the seed is left unchanged, and the row stops once its magnitude passes π.
          if(Math.abs(lambdaRad) > Math.PI) {
            break;
          }
        } else {
          // Seed the next pixel in the row with this solution
          lambdaRad = lambdaPhiRad[0] + 0.00001;
          double lambda = Math.toDegrees(lambdaPhiRad[0]);
          double phi = Math.toDegrees(lambdaPhiRad[1]);
          set4SymmetricPoints(x, y, lambda, phi);
        }

      }
    }
  }

  // Newton-Raphson inversion of equations 17 and 18
  private double[] iterateXY2LLRad(double x, double y, double lambdaRad, double phiRad) {

    // The targets are normalised to rS_ units.
    double ySOverRS = y * invRS_;
    double xSOverRS = x * invRS_;
    boolean gotIt = false;
    for(int n=0; n<33; ++n) {
      double phiRad2 = phiRad*phiRad;
      double lambdaRad2 = lambdaRad*lambdaRad;

      double g1 = equation17(lambdaRad, phiRad) - xSOverRS;
      double g2 = equation18(lambdaRad, phiRad) - ySOverRS;

      // These are the partial derivatives: -0.3936 = 2·C9, -0.0134 = 2·C18, 0.0304 = 4·C20, and in
      // g1Lambda -0.0201 = 3·C18.
      double g1Phi = lambdaRad * phiRad * (-0.3936
              + -0.0134 * lambdaRad2
              + 0.0304 * phiRad2);
      double g1Lambda = C2
              + phiRad2*(C9
              + -0.0201 * lambdaRad2
              + C20 * phiRad2);

      // Here -0.0345 = 3·C19P; there are no pure φ² terms because equation18 is linear in φ apart
      // from the C19P term.
      double g2Phi = C3P
              + lambdaRad2*(C8P
              + C17P * lambdaRad2
              + -0.0345 * phiRad2);

      double g2Lambda = phiRad*lambdaRad*(
              2.0*C8P
              + 4.0*C17P*lambdaRad2
              + 2.0*C19P*phiRad2);

      // This is Cramer's rule for the Newton step. At λ = 0 the determinant becomes
      // -g2Phi·g1Lambda.
      double denom = g1Phi * g2Lambda - g2Phi * g1Lambda;
      double deltaPhiRad =
              (g1 * g2Lambda - g2 * g1Lambda) / denom;
      double deltaLambdaRad =
              (g2 * g1Phi - g1 * g2Phi) / denom;

      phiRad = phiRad - deltaPhiRad;
      lambdaRad = lambdaRad - deltaLambdaRad;
      final double EPSILON = 1.0E-05;
      // Both steps must be under 1e-5 rad, and the non-short-circuit & tests both of them.
      if(Math.abs(deltaPhiRad) < EPSILON & Math.abs(deltaLambdaRad) < EPSILON){
        gotIt = true;
        break;
      }
    }

    // The result is discarded if it fails to converge in 33 steps or falls outside ±π/2 latitude
    // or ±π longitude.
    if(!gotIt) {
      return null;
    }  else if(Math.abs(phiRad) > Math.PI / 2.0){
      return null;
    } else if(Math.abs(lambdaRad) > Math.PI){
      return null;
    } else {
      return new double[] {lambdaRad, phiRad};
    }

  }

  /**
   * x/rS = λ·(C2 + φ²·(C9 + C18·λ² + C20·φ²)).
   */
  private static double equation17(double lambdaRad, double phiRad) {
    double lambdaRad2 = lambdaRad*lambdaRad;
    double phiRad2 = phiRad*phiRad;
    return lambdaRad*(
            C2 + phiRad2*(C9
            + C18*lambdaRad2
            + C20*phiRad2));
  }

  /**
   * y/rS = φ·(C3P + λ²·(C8P + C17P·λ² + C19P·φ²)).
   */
  private static double equation18(double lambdaRad, double phiRad) {
    double lambdaRad2 = lambdaRad*lambdaRad;
    double phiRad2 = phiRad*phiRad;
    return phiRad*(C3P
            + lambdaRad2*(       C8P
            + C17P*lambdaRad2
            + C19P*phiRad2));
  }
}
