/*
 * Forward transform: a Newton solve turns latitude into an auxiliary angle theta. Theta and
 * longitude give intermediate plane coordinates (xe, ye), these become rotated coordinates (phi',
 * lambda'), and the final x, y are scaled by the factor d and stretched by KG. The inverse runs
 * that chain backward, with its own Newton solve for ye. calculateInverseArray repeats the inverse
 * for each pixel centre in one quadrant and passes the results to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class StrebeEqualArea extends ConcavePoleProjection {
	public static final String PROJECTION_NAME = "Strebe Equal-Area";

	public static final int PROPERTIES = 8224;

	private static final double INV_PI = 1 / Math.PI;
	private static final double INV_SQRT2 = 0.7071067811865476;
	private static final double PI = Math.PI;
	private static final double PI_OVER_2 = Math.PI/2;
	private static final double PI_OVER_4 = Math.PI/4;
	private static final double SQRT_PI = 1.772453850905516;

	private static final double MAX_X_OVER_RS = Math.PI;
	private static final double MAX_Y_OVER_RS = Math.PI/2;
	/**
	 * Stretches y by KG and shrinks x by KG in the last forward step. It also enters xe and ye.
	 */
	private static final double KG = 1.35;
	private static final double CONST1 = 7.141592653589793;
	private static final double CONST2 = 22.43597501544853;
	private static final double SQRT_C1 = Math.sqrt(CONST1);
	private static final double SQRT_C2 = Math.sqrt(CONST2);



	public StrebeEqualArea(int width, int height) {
		this(width, height, 0, 0);
	}


	public StrebeEqualArea(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}


	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}

		// Solve for theta by Newton iteration
		double lambdaRad = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);
		double sinPhi = Math.sin(phiRad);
		double phiFactor = 0.5 * CONST1 * sinPhi;
		// Solves theta + sin(theta)(2 + cos(theta)) = CONST1/2 * sin(phi), starting from phi/2.
		// The derivative simplifies to 2 cos(theta)(1 + cos(theta)). At the equator the first step
		// is zero, so theta = 0.
		double thetaRad = 0.5 * phiRad;

		int niter = 0;
		final int MAX_ITER = 33;

		while (true) {
			double sinTheta = Math.sin(thetaRad);
			double cosTheta = Math.cos(thetaRad);

			double func = thetaRad + sinTheta * (2 + cosTheta) - phiFactor;
			func = - func;
			double dfunc = 2 * cosTheta * (1 + cosTheta);
			double dthetaRad = func / dfunc;

			thetaRad = thetaRad + dthetaRad;
			if (Math.abs(dthetaRad) < 1E-5) {
				break;
			}
			if (++niter >= MAX_ITER) {
				break;
			}
		}

		// Coordinates on the intermediate equal-area plane
		double sinTheta = Math.sin(thetaRad);
		double cosTheta = Math.cos(thetaRad);

		// At lat = 0, lon = lambdaC_, xe and ye are both 0. Then r = sqrt(2), phi' = lambda' = 0
		// and d = 1, so the point lands on the centre.
		double xe = 2 * KG * lambdaRad * (1 + cosTheta)/SQRT_C2;
		double ye = 2 * SQRT_PI * sinTheta/(KG * SQRT_C1);

		// Compute Phi_prime and Lambda_prime
		double r = Math.sqrt(2 - ye * ye);
		// r needs |ye| <= sqrt(2). At ye = ±sqrt(2), sinPhiP becomes (2 * pi/2 + 0)/pi = ±1, the
		// rotated poles.
		double lambdaPRad = PI_OVER_4 * xe / r;
		double sinLambdaP = Math.sin(lambdaPRad);
		double cosLambdaP = Math.cos(lambdaPRad);
		double sinPhiP = (2 * Math.asin(ye * INV_SQRT2) + r * ye) * INV_PI;
		double cosPhiP = Math.sqrt(1 - sinPhiP * sinPhiP);

		// This is a component of k
		double d = Math.sqrt(2 / (1 + cosPhiP * cosLambdaP));

		// x and y are the rotated point's (cos phi' sin lambda', sin phi') scaled by d, then by
		// 2/KG and KG respectively.
		double x = 2 * d/KG * cosPhiP * sinLambdaP;
		double y = KG * d * sinPhiP;

		// Scale to absolute X/Y
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x, y);
	}


	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) {
			return null;
		}

		if ((x == 0) && (y == 0)) {
			// The centre is returned directly with latitude 0.
			return new PointLL(lambdaC_, 0);
		}

		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;

		// Undoes the final forward step: the KG-corrected radial distance gives half the angle
		// beta, and from that phi' and lambda' follow.
		double sinHalfBeta = 0.5 * Math.hypot(0.5 * xOverRS * KG, yOverRS/KG);
		if (Math.abs(sinHalfBeta) > 1) {
			return null;	// shouldn't happen
		}

		double halfBetaRad = Math.asin(sinHalfBeta);
		double cosHalfBeta = Math.cos(halfBetaRad);

		double phiPRad = Math.asin(cosHalfBeta * yOverRS/KG);
		if (Math.abs(phiPRad) > PI_OVER_2) {
			return null;	// shouldn't happen
		}

		double cosBeta = Math.cos(2 * halfBetaRad);

		double lambdaPRad;
		if (phiPRad == PI_OVER_2) {
			lambdaPRad = 0;
		} else {
			double arg1 = 0.5 * KG * cosHalfBeta * xOverRS;
			lambdaPRad = Math.atan2(arg1, cosBeta);
		}

		if (Math.abs(lambdaPRad) > PI) {
			return null;
		}

		// Solve for ye by Newton iteration
		double phiPFactor = Math.PI * Math.sin(phiPRad);

		// Newton search for ye such that 2 asin(ye/sqrt 2) + ye r = pi sin(phi'), starting at 0.5.
		// It stops below a 1E-5 step or after 33 iterations.
		double ye = 0.5;
		int niter = 0;
		final int MAX_ITER = 33;

		while (true) {
			double r2 = 2 - ye * ye;
			double r = Math.sqrt(r2);

			double func = 2 * Math.asin(ye * INV_SQRT2) + ye * r - phiPFactor;

			double dfunc = 2.8284271247461903/r2 - ye * ye/r + r;
			double dye = -func/dfunc;

			ye = ye + dye;
			if (Math.abs(dye) < 1E-5) {
				break;
			}
			if (++niter >= MAX_ITER) {
				break;
			}
		}

		double r2 = 2 - ye * ye;
		double r = Math.sqrt(r2);

		// Inverts ye = 2 sqrt(pi) sin(theta)/(KG sqrt(CONST1)). Phi then follows directly from the
		// forward theta equation, with no iteration.
		double sinTheta = 0.5 * KG * ye * SQRT_C1/SQRT_PI;
		if (Math.abs(sinTheta) > 1) {
			return null;	// shouldn't happen
		}

		double thetaRad = Math.asin(0.5 * KG * ye * SQRT_C1/SQRT_PI);
		double cosTheta = Math.cos(thetaRad);

		double phiRad = Math.asin((thetaRad + sinTheta * (2 + cosTheta)) * 2/CONST1);
		if (Math.abs(phiRad) > PI_OVER_2) {
			return null;	// shouldn't happen
		}

		// Inverts lambda' = (pi/4) xe / r to recover xe.
		double xe = 4 * r * lambdaPRad * INV_PI;
		// 0.37037037037037035 is 1 / (2 KG)
		double lambdaRad = 0.37037037037037035 * xe * SQRT_C2/(1 + cosTheta);
		if (Math.abs(lambdaRad) > PI) {
			return null;	// shouldn't happen
		}

		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		// Shift by the central meridian.
		return new PointLL(lambdaC_ + lambda, phi);
	}


	/**
	 * Same chain as transformXY2LL, but over only the quadrant ix, iy >= 0 at pixel centres offset
	 * by 0.5, so the zero-offset centre case never arises. Each result goes to set4SymmetricPoints
	 * under a lock on this.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized(this) {
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				double yOverRS = y * invRS_;

				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double xOverRS = x * invRS_;

					double sinHalfBeta = 0.5 * Math.hypot(0.5 * xOverRS * KG, yOverRS/KG);
					if (Math.abs(sinHalfBeta) > 1) {
						continue;	// shouldn't happen
					}

					double halfBetaRad = Math.asin(sinHalfBeta);
					double cosHalfBeta = Math.cos(halfBetaRad);
					double cosBeta = Math.cos(2 * halfBetaRad);

					double phiPRad = Math.asin(cosHalfBeta * yOverRS/KG);
					if (Math.abs(phiPRad) > PI_OVER_2) {
						continue;	// shouldn't happen
					}

					double lambdaPRad;
					if (phiPRad == PI_OVER_2) {
						lambdaPRad = 0;
					} else {
						double arg1 = 0.5 * KG * cosHalfBeta * xOverRS;
						lambdaPRad = Math.atan2(arg1, cosBeta);
					}

					if (Math.abs(lambdaPRad) > PI) {
						continue;
					}

					// Solve for ye by Newton iteration
					double phiPFactor = Math.PI * Math.sin(phiPRad);

					double ye = 0.5;
					int niter = 0;
					final int MAX_ITER = 33;

					while (true) {
						double r2 = 2 - ye * ye;
						double r = Math.sqrt(r2);

						double func = 2 * Math.asin(ye * INV_SQRT2) + ye * r - phiPFactor;

						double dfunc = 2.8284271247461903/r2 - ye * ye/r + r;
						double dye = -func/dfunc;

						ye = ye + dye;
						if (Math.abs(dye) < 1E-5) {
							break;
						}
						if (++niter >= MAX_ITER) {
							break;
						}
					}

					double r2 = 2 - ye * ye;
					double r = Math.sqrt(r2);
					double xe = 4 * r * lambdaPRad * INV_PI;

					double sinTheta = 0.5 * KG * ye * SQRT_C1/SQRT_PI;
					if (Math.abs(sinTheta) > 1) {
						continue;	// shouldn't happen
					}

					double thetaRad = Math.asin(0.5 * KG * ye * SQRT_C1/SQRT_PI);
					// sinTheta is recomputed from the asin result, so it matches thetaRad exactly
					// in the phi formula.
					sinTheta = Math.sin(thetaRad);
					double cosTheta = Math.cos(thetaRad);
					double phiRad = Math.asin((thetaRad + sinTheta * (2 + cosTheta)) * 2/CONST1);
					if (Math.abs(phiRad) > PI_OVER_2) {
						continue;	// shouldn't happen
					}

					// 0.37037037037037035 is 1 / (2 KG)
					double lambdaRad = 0.37037037037037035 * xe * SQRT_C2/(1 + cosTheta);
					if (Math.abs(lambdaRad) > PI) {
						continue;	// shouldn't happen
					}

					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
				}
			}
		}
	}
}
