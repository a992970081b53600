package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implements the Robinson projection.
 */
public class Robinson extends GlobalPseudocylindric {

	public static final String PROJECTION_NAME = "Robinson";

	/**
	 * Max abscissa reached is achieved at the equator. It is equal to
	 * rS_ * (0.8488 * PI).
	 */
	private static final double MAX_X_OVER_RS = 2.6665838443670165;

	/**
	 * Max ordinate practically reached is achieved at latitude 90\u0080. It is
	 * equal to rS_ * (B1 * PI / 2 + B2 * (PI / 2)^BX).
	 */
	private static final double MAX_Y_OVER_RS = 1.35943699216842;

	// Robinson constants.
	private static final double A0 = 0.8488;
	// Coefficients of the even powers of latitude for x.
	private static final double A2 = -0.1168;
	/**
	 * With phi = PI/2 this x polynomial gives 0.8488 - 0.2882 - 0.2907 + 0.1812 ≈ 0.451. The pole
	 * line is therefore about 53% of the equator length.
	 */
	private static final double A4 = -0.04775;
	private static final double A6 = 0.01206;
	// Coefficients of the latitude powers for y.
	private static final double B1 = 0.96407;
	/**
	 * At phi = PI/2 the two y terms give 1.5144 - 0.1549 ≈ 1.3594, which is the MAX_Y_OVER_RS
	 * value. Because BX is 6.41, B2 matters mostly at high latitude.
	 */
	private static final double B2 = -0.00857;
	// Power of degree for B2 (B1 power is equal to 1)
	private static final double BX = 6.41;

	/**
	 * Constructeur.
	 *
	 * @param w
	 *            map box width in pixels.
	 * @param h
	 *            map box height in pixels.
	 */
	public Robinson(int w, int h) {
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
	public Robinson(int w, int h, int xmargin, int ymargin) {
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
		// Every latitude term vanishes at the equator, so this shortcut yields the same x as the
		// general formula.
		if (phi == 0) {
			x = lambda * A0;
			y = 0;
		} else {
			final double phi2 = phi * phi;
			final double phi4 = phi2 * phi2;
			final double phi6 = phi4 * phi2;
			// Math.pow returns NaN for a negative base with the non-integer exponent BX. So y is
			// built from |phi| and its sign is restored afterwards.
			double absPhi = lat > 0. ? phi : -phi;
			y = B1 * absPhi + B2 * Math.pow(absPhi, BX);
			if (lat < 0.)
				y = -y;
			if (lambda == 0.)
				x = 0.;
			else
				x = lambda * (A0 + A2 * phi2 + A4 * phi4 + A6 * phi6);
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
		final double yOverRS = y * invRS_;
		// Eliminate points outside the projected sphere area.
		if (Math.abs(yOverRS) > ymRS_)
			return null;
		// Find latitude by series approximation.
		double phi = 0.;
		if (y != 0) {
			phi = (Math.PI / 2) * Math.abs(y) / ymRS_;
			boolean ok = false;
			// Newton iteration on f(phi) = B1 phi + B2 phi^BX - |y|/rS runs at most 33 steps and
			// stops once a step is under 1e-5 rad. If it does not converge, there is no point.
			for (int i = 0; i < 33; i++) {
				double fphi = B1 * phi + B2 * Math.pow(phi, BX) - Math.abs(yOverRS);
				double fphi_p = B1 + BX * B2 * Math.pow(phi, BX - 1.);
				double dphi = -fphi / fphi_p;
				phi += dphi;
				if (Math.abs(dphi) < 1e-5) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				return null;
			}
			if (y < 0)
				phi = -phi;
			if (Math.abs(phi) > Math.PI / 2) {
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
			final double phi6 = phi4 * phi2;
			lambda = (x * invRS_) / (A0 + A2 * phi2 + A4 * phi4 + A6 * phi6);
			// Beyond PI the pixel lies outside the map outline at this latitude.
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
			// Only non-negative rows and columns are solved, and set4SymmetricPoints receives each
			// result for that quadrant.
			for (int iy = 0; iy < dyMax_; iy++) {
				// Samples the pixel centre.
				double y = iy + .5;
				double yOverRS = y * invRS_;

				// Rows climb in latitude, so the previous row's phi, nudged up by 1e-5, gives
				// Newton a close starting point.
				phi += 1e-5;
				boolean ok = false;
				for (int i = 0; i < 33; i++) {
					double fphi = B1 * phi + B2 * Math.pow(phi, BX) - yOverRS;
					double fphi_p = B1 + BX * B2 * Math.pow(phi, BX - 1.);
					double dphi = -fphi / fphi_p;
					phi += dphi;
					// We look for dphi to be less than the sought precision.
					if (Math.abs(dphi) < 1e-5) {
						ok = true;
						break;
					}
				}
				// A row that fails to converge, or lies past the pole, ends the whole fill, and
				// later rows are not written.
				if (!ok || phi > Math.PI / 2) {
					break;
				}
				double phiDeg = Math.toDegrees(phi);

				final double phi2 = phi * phi;
				final double phi4 = phi2 * phi2;
				final double phi6 = phi4 * phi2;
				double xFactor = invRS_ / (A0 + A2 * phi2 + A4 * phi4 + A6
						* phi6);

				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + .5;
					final double lambda = x * xFactor;
					// Stop beyond the maximum lambda.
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
