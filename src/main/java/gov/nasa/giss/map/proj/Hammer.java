package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * The Hammer projection, with an elliptical boundary.
 */
public class Hammer extends EllipseProjection {

	/**
	 * The name of this projection
	 */
	public static final String PROJECTION_NAME = "Hammer";

	/**
	 * Properties of this projection
	 */
	public static final int PROPERTIES = 8224;

	/**
	 * These are the ellipse semi-axes. At lambda = 180, phi = 0, betaTerm is sqrt(0.5), giving x =
	 * 2/sqrt(0.5) = 2.828; at phi = 90, y = 1/sqrt(0.5) = 1.414.
	 */
	private static final double MAX_X_OVER_RS = 2.8284271247461903;	// scale radii by RS
	private static final double MAX_Y_OVER_RS = 1.4142135623730951;	// scale radii by RS
	
	private double inv2RS_;

	/**
	 * Construct a new Hammer projection of the preferred aspect.
	 * @param width output image width
	 * @param height output image height
	 */
	public Hammer(int width, int height) {
		this(width, height, 0, 0);
	}

	/**
	 * Construct a new Hammer projection of the preferred aspect.
	 * @param width output image width
	 * @param height output image height
	 * @param xmargin margin between output image edge and actual map, pixels
	 * @param ymargin margin between output image edge and actual map, pixels
	 */
	public Hammer(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
		// finishScaling is final and is called here so that inv2RS_ is set before any transform
		// runs.
		finishScaling();
	}

	@Override
	protected final void finishScaling() {
		inv2RS_ = 0.5 * invRS_;
	}
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}
		final double halfLambdaRad = 0.5 * lonToLambdaRad(lon);
		final double phiRad = Math.toRadians(lat);
		final double cosPhi = Math.cos(phiRad);

		final double cosBeta = (cosPhi * Math.cos(halfLambdaRad));
		final double betaTerm = Math.sqrt(0.5 * (1 + cosBeta));
		// Keeps the division by betaTerm below away from zero; such points collapse to the center.
		if (betaTerm < 1.e-5) {
			return new Point2D.Double(outCenterX_, outCenterY_);
		}

		final double sinPhi = Math.sin(phiRad);
		final double invBetaTerm = 1 / betaTerm;

		double x = 2 * cosPhi * Math.sin(halfLambdaRad) * invBetaTerm;
		double y = sinPhi * invBetaTerm;
		x = outCenterX_ + (x * rS_);
		y = outCenterY_ - (y * rS_);
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) {
			return null;
		}
		// The center maps to the central meridian on the equator.
		if ((x == 0) && (y == 0)) {
			return new PointLL(lambdaC_, 0);
		}
		// sin(beta/2) = hypot(x/2, y) / (2*rS_).
		final double sinHalfBeta = inv2RS_ * Math.hypot(0.5 * x, y);
		final double halfBetaRad = Math.asin(sinHalfBeta);
		final double cosHalfBeta = Math.cos(halfBetaRad);

		final double phiRad = Math.asin(y * cosHalfBeta * invRS_);
		if (!(Math.abs(phiRad) <= Math.PI / 2)) {
			// No point:
			return null;
		}

		final double cosBeta = Math.cos(2 * halfBetaRad);
		final double lambdaRad = (phiRad == Math.PI / 2 ? 0 : 2 * Math.atan2(x * cosHalfBeta
				* inv2RS_, cosBeta));
		if (Math.abs(lambdaRad) > Math.PI) {
			// No point:
			return null;
		}
		final double lambda = Math.toDegrees(lambdaRad);
		final double phi = Math.toDegrees(phiRad);
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			// Pixel centers (index + 0.5) in one quadrant are solved and mirrored by
			// set4SymmetricPoints; a break ends only the current row.
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double sinHalfBeta = inv2RS_ * Math.hypot(0.5 * x, y);
					double halfBetaRad = Math.asin(sinHalfBeta);
					double cosHalfBeta = Math.cos(halfBetaRad);

					double phiRad = Math.asin(y * cosHalfBeta * invRS_);
					// No point:
					if (phiRad > Math.PI / 2) {
						break;
					}
					double cosBeta = Math.cos(2 * halfBetaRad);
					double lambdaRad = (phiRad == Math.PI / 2 ? 0 : 2 * Math.atan2(x
							* cosHalfBeta * inv2RS_, cosBeta));
					// No point:
					if (lambdaRad > Math.PI) {
						break;
					}
					set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
				}
			}
		}
	}

	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		// At lambda = 180 the forward formulas give x = 2.828*cos(phi) and y = 1.414*sin(phi),
		// which is the outer ellipse, so these meridians are skipped.
		if (absLambda > 179.99999) {
			// Don't draw 180's:
			return;
		}
		super.drawMeridian(g2d, lon, label);
	}

}
