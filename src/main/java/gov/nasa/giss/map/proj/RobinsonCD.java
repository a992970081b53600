package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Polynomial variant of the Robinson projection.
 */
public class RobinsonCD extends GlobalPseudocylindric {

    public static final String PROJECTION_NAME = "Robinson CD";

	/**
	 * Max abscissa reached is achieved at the equator. It is equal
	 * to rS_ * (0.8507 * PI).
	 */
	private static final double MAX_X_OVER_RS = 2.672552870408837;

	/**
	 * Max ordinate practically reached is achieved at latitude 90\u0080.
	 */
	private static final double MAX_Y_OVER_RS = 1.3861591129060238;

	// Robinson CD constants.
	private static final double A0 = 0.8507;
	// Latitude coefficients:
	private static final double A1 = 0.9642;
	private static final double A2 = -0.1450;
	/**
	 * y is phi (A1 + A3 phi² + A5 phi⁴). At phi = PI/2 this gives 1.5708 x 0.8825 ≈ 1.3862, which
	 * is the MAX_Y_OVER_RS value.
	 */
	private static final double A3 = -0.0013;
	/**
	 * The x factor A0 + A2 phi² + A4 phi⁴ drops from 0.8507 at the equator to about 0.4296 at the
	 * pole, roughly half.
	 */
	private static final double A4 = -0.0104;
	private static final double A5 = -0.0129;

	/**
	 * Constructeur.
	 *
	 * @param w
	 *            map box width in pixels.
	 * @param h
	 *            map box height in pixels.
	 */
	public RobinsonCD(int w, int h) {
		this(w, h, 0, 0);
	}

	/**
	 * @param w
	 *            map box width in pixels.
	 * @param h
	 *            map box height in pixels.
	 * @param xmargin
	 *            margins between box and drawn map in pixels (to avoid cropping
	 *            coastlines that might go outside because of the coarse
	 *            rasterization of latitude slices).
	 * @param ymargin
	 *            margins between box and drawn map in pixels
	 */
	public RobinsonCD(int w, int h, int xmargin, int ymargin) {
		super(PROJECTION_NAME, 8, w, h, xmargin, ymargin, MAX_X_OVER_RS,
				MAX_Y_OVER_RS);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90d)
			throw new IllegalArgumentException(
					"Latitude must be in range [-90\u0080,90\u0080].");
		final double lambda = lonToLambdaRad(lon);
		final double phi = Math.toRadians(lat);
		double x, y;
		// Latitude terms vanish at the equator, so this gives the same x as the general formula.
		if (phi == 0) {
			x = lambda * A0;
			y = 0;
		} else {
			final double phi2 = phi * phi;
			final double phi4 = phi2 * phi2;
			// y uses only odd powers of phi, so it takes the sign of phi directly without an
			// absolute value.
			y = phi * (A1 + A3 * phi2 + A5 * phi4);
			if (lambda == 0.)
				x = 0.;
			else
				x = lambda * (A0 + A2 * phi2 + A4 * phi4);
		}
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_; // Pixel Y top down.
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
			double x = xx - outCenterX_;
			double y = outCenterY_ - yy; // Pixel Y top down.
			if (Math.abs(x) > dxMax_)
				return null;
			if (Math.abs(y) > dyMax_)
				return null;
			// Eliminate points outside the projected sphere area.
			if (Math.abs(y) > ymRS_)
				return null;
			final double yOverRS = y * invRS_;
			// Find phi and lambda by series approximation
			double phi = 0.;
			if (y != 0) {
				phi = (Math.PI / 2) * y / ymRS_;
				boolean ok = false;
				// Newton iteration on f(phi) = phi(A1 + A3 phi² + A5 phi⁴) - y/rS, with derivative
				// A1 + 3 A3 phi² + 5 A5 phi⁴. It runs at most 33 steps, until a step is under 1e-5
				// rad.
				for (int i = 0; i < 33; i++) {
					final double phi2 = phi * phi;
					final double a3phi2 = A3 * phi2;
					final double a5phi4 = A5 * phi2 * phi2;
					final double fphi = phi * (A1 + a3phi2 + a5phi4) - yOverRS;
					final double fphi_p = A1 + 3. * a3phi2 + 5. * a5phi4;
					final double dphi = -fphi / fphi_p;
					phi += dphi;
					// We look for dphi to be less than the sought precision.
					if (Math.abs(dphi) < 1e-5) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					return null;
				}
				if (phi > Math.PI / 2) {
					return null; // Phi not in range.
				}
			}
			double lambda;
			if (x == 0.)
				lambda = 0.;
			else if (phi == 0.)
				lambda = x * invRS_ / A0;
			else {
				final double phi2 = phi * phi;
				final double phi4 = phi2 * phi2;
				lambda = (x * invRS_) / (A0 + A2 * phi2 + A4 * phi4);
				// Beyond PI the pixel lies outside the outline at this latitude.
				if (Math.abs(lambda) > Math.PI) {
					return null; // Lambda not in range.
				}
			}
			phi = Math.toDegrees(phi);
			lambda = Math.toDegrees(lambda);
			return new PointLL(lambdaC_ + lambda, phi);
	}

	/**
	 * Calcule la liste cache liant chaque pixel (positif dans le quadrant nord
	 * est) a sa longitude et sa latitude. Ces donnees serviront pour le
	 * transfert inverse de la projection cylindrique.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			double phi = 0f;
			// Only non-negative rows and columns are solved, sampled at pixel centres, and
			// set4SymmetricPoints takes each result.
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + .5;
				double yOverRS = y * invRS_;
				// Start from the previous row's latitude.
				phi += 1e-5;
				boolean ok = false;
				for (int i = 0; i < 33; i++) {
					final double phi2 = phi * phi;
					final double a3phi2 = A3 * phi2;
					final double a5phi4 = A5 * phi2 * phi2;
					final double fphi = phi * (A1 + a3phi2 + a5phi4) - yOverRS;
					final double fphi_p = A1 + 3. * a3phi2 + 5. * a5phi4;
					final double dphi = -fphi / fphi_p;
					phi += dphi;
					// We look for dphi to be less than the sought precision.
					if (Math.abs(dphi) < 1e-5) {
						ok = true;
						break;
					}
				}
				// A failed row ends the whole fill, and later rows are not written.
				if (!ok || phi > Math.PI / 2) {
					return;
				}
				double phiDeg = Math.toDegrees(phi);

				final double phi2 = phi * phi;
				final double phi4 = phi2 * phi2;
				// The term for x(lambda, phi):
				double xFactor = invRS_ / (A0 + A2 * phi2 + A4 * phi4);

				// lambda grows with ix, so the first column past PI ends the row.
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + .5;
					double lambda = x * xFactor;
					// Stop beyond lambda max
					if (lambda > Math.PI) {
						break;
					}
					double lambdaDeg = Math.toDegrees(lambda);
					set4SymmetricPoints(ix, iy, lambdaDeg, phiDeg);
				}
			}
		}
	}
}
