/*
 * Projects longitude and latitude to pixels and back on a Lambert conformal cone defined by
 * standard parallels phi1_ and phi2_ and centre latitude phiC_. prepareScaling derives the cone
 * constant n (termN_), F (termF_) and the centre radius rho0_, and every other method reads these.
 * A point sits at radius ρ = F / tan(π/4 + φ/2)^n and angle nλ, offset from outCenterX_ and
 * outCenterY_, with screen y growing downward. calculateInverseArray covers the full height but
 * only the right half, mirroring columns with set2SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class LambertConformalConic extends ConicProjection {

	public static final String PROJECTION_NAME = "Lambert Conformal Conic";

	public static final int PROPERTIES = 2101264;

	private static final double MAX_X_OVER_RS = Math.PI;
	private static final double MAX_Y_OVER_RS = Math.PI / 2;

	private double termN_;
	private double invN_;
	private double termF_;
	private double rho0_;

	public LambertConformalConic(int width, int height) {
		this(width, height, 0, 0);
	}
	
	public LambertConformalConic(int width, int height, int xmargin, int ymargin) {
		
		super(PROJECTION_NAME,
			PROPERTIES,
			width,
			height,
			xmargin,
			ymargin,
			MAX_X_OVER_RS,
			MAX_Y_OVER_RS);
		autoscale();
	}
	
	@Override
	protected final void prepareScaling() {

		double phiCRad = phiCRad_;
		double phi1Rad = Math.toRadians(phi1_);
		double phi2Rad = Math.toRadians(phi2_);
		double cosPhi1 = Math.cos(phi1Rad);
		double cosPhi2 = Math.cos(phi2Rad);
		double tanTerm1 = Math.tan(Math.PI / 4 + 0.5 * phi1Rad);
		double tanTerm2 = Math.tan(Math.PI / 4 + 0.5 * phi2Rad);

		// Equal parallels give n = sin φ1; for example, 30° gives n = 0.5 and F = cos 30°·tan
		// 60°^0.5 / 0.5 ≈ 2.28. The other formula would divide by log(1) = 0 in that case.
		termN_ = phi1_ == phi2_ ? Math.sin(phi1Rad) :
			Math.log(cosPhi1 / cosPhi2) / Math.log(tanTerm2 / tanTerm1);
		invN_ = 1.0 / termN_;
		termF_ = cosPhi1 * Math.pow(tanTerm1, termN_) * invN_;
		rho0_ = termF_ / Math.pow(Math.tan(Math.PI / 4 + 0.5 * phiCRad), termN_);

		
		final double dPhi = phiHeight_;
		double phiT = Math.min(90.0, phiC_ + 0.5 * dPhi);
		double phiB = Math.max(-90.0, phiC_ - 0.5 * dPhi);
		// The pole where ρ is infinite (north when n < 0, south when n > 0) is excluded, so the
		// span stops 0.1° short of it.
		if (phiT > 89.9 && termN_ < 0.0) {
			phiT = 89.9;
		}
		if (phiB < -89.9 && termN_ > 0.0) {
			phiB = -89.9;
		}

		double phiTRad = Math.toRadians(phiT);
		double phiBRad = Math.toRadians(phiB);
		
		// Corners are sampled at the central meridian and at a longitude offset of half the
		// latitude span, dPhi/2.
		double lambdaRad1 = 0.0;
		double lambdaRad2 = 0.5 * Math.toRadians(dPhi);
		
		double rhoT = (termF_ / (Math.pow(Math.tan(Math.PI / 4 +
			0.5 * phiTRad), termN_)));
		double rhoB = (termF_ / (Math.pow(Math.tan(Math.PI / 4 +
			0.5 * phiBRad), termN_)));
		double theta1 = termN_ * lambdaRad1;
		double theta2 = termN_ * lambdaRad2;
		double xT2 = rhoT * Math.sin(theta2);
		double xB2 = rhoB * Math.sin(theta2);
		double yT1 = rho0_ - rhoT * Math.cos(theta1);
		double yT2 = rho0_ - rhoT * Math.cos(theta2);
		double yB1 = rho0_ - rhoB * Math.cos(theta1);
		double yB2 = rho0_ - rhoB * Math.cos(theta2);
		// The top limit is the larger of the top-centre y and the higher outer corner, and the
		// bottom limit is the smaller of the bottom-centre y and the lower outer corner.
		double yT = (yT2 > yB2) ? Math.max(yT1, yT2) : Math.max(yT1, yB2);
		double yB = (yT2 > yB2) ? Math.min(yB1, yB2) : Math.min(yB1, yT2);
		double widthFactor = Math.max(xT2, xB2);
		double heightFactor = Math.max(Math.abs(yT), Math.abs(yB));
		setMaxXYOverRS(widthFactor, heightFactor);
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {

		if (Math.abs(lat) > 90.0) {
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}
		// This is the same infinite-ρ pole as in prepareScaling; that point has no finite
		// position, so null is returned.
		if ((lat == 90.0 && termN_ < 0.0) || (lat == -90.0 && termN_ > 0.0)) {
			return null;
		}
		double lambdaRad = lonToLambdaRad(lon);
		double phiRad = Math.toRadians(lat);
		// At the other pole ρ is set to 0 directly instead of being computed through tan, whose
		// argument there is π/2 or 0.
		double rho = (Math.abs(lat) == 90.0) ?
				0.0 :
				(termF_ / (Math.pow(Math.tan(Math.PI / 4 + 0.5 * phiRad), termN_)));
		double thetaRad = termN_ * lambdaRad;
		double x = rho * Math.sin(thetaRad);
		double y = rho0_ - rho * Math.cos(thetaRad);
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
		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;
		double rho0MinusYOverRS = rho0_ - yOverRS;
		double rho = Math.hypot(xOverRS, rho0MinusYOverRS);
		// F has the sign of n, so giving ρ the same sign keeps F/ρ positive for the fractional
		// power below.
		if (termN_ < 0.0) {
			rho = - rho;
		}
		// Inverts ρ = F / tan(π/4 + φ/2)^n.
		double phiRad = 2 * (Math.atan(Math.pow(termF_ / rho, invN_)) - Math.PI / 4);
		if (Math.abs(phiRad) > Math.PI / 2) {
			return null;
		}
		double thetaRad;
		if (termN_ < 0.0) {
			thetaRad = Math.atan2(-xOverRS, -rho0MinusYOverRS);
		} else {
			thetaRad = Math.atan2(xOverRS, rho0MinusYOverRS);
		}
		double lambdaRad = thetaRad * invN_;
		if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}
		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {

		synchronized (this) {
			// Rows cover both signs of y because the offset rho0_ breaks up-down symmetry; only
			// columns with x ≥ 0 are computed.
			for (int iy = -dyMax_; iy < dyMax_; ++iy) {
				double y = iy + 0.5;
				double yOverRS = y * invRS_;
				double rho0MinusYOverRS = rho0_ - yOverRS;
				for (int ix = 0; ix < dxMax_; ++ix) {
					double x = ix + 0.5;
					double xOverRS = x * invRS_;
					double rho = Math.hypot(xOverRS, rho0MinusYOverRS);
					if (termN_ < 0.0) {
						rho = - rho;
					}
					double phiRad = 2 * (Math.atan(Math.pow(termF_ /
						rho, invN_)) - Math.PI / 4);
					// Skips pixels that fall off the projected area and keeps scanning the row.
					if (Math.abs(phiRad) > Math.PI / 2) {
						continue;
					}
					double thetaRad;
					if (termN_ < 0.0) {
						thetaRad = Math.atan2(-xOverRS, -rho0MinusYOverRS);
					} else {
						thetaRad = Math.atan2(xOverRS, rho0MinusYOverRS);
					}
					double lambdaRad = thetaRad * invN_;
					if (lambdaRad > Math.PI) {
						continue;
					}
					set2SymmetricPoints(ix,
						iy,
						Math.toDegrees(lambdaRad),
						Math.toDegrees(phiRad));

				}
			}
		}
	}
}
