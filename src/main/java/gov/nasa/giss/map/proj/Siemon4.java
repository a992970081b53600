package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implements the Siemon IV projection, optionally interrupted.
 * <p>
 * Lambda = longitude, Phi = latitude. With c = sqrt(PI) / sqrt(2 * sqrt(2)):
 * <p>
 * {@code <math>
	$$x=\frac{\lambda\cos\phi}{c \cos\left (\frac{\phi}{2} \right )}$$
	$$y=2c \sin\left (\frac{\phi}{2} \right )$$
 * </math>}
 * <p>
 * The inverse formulas are:
 * <p>
 * {@code <math>
	$$\phi=2 \arcsin \left ( \frac{y}{2c} \right )$$
	$$\lambda=\frac{x c \cos\left (\frac{\phi}{2} \right )}{\cos\phi}$$
 * </math>}
 */
public class Siemon4 extends InterruptedPseudocylindric {

	public static final String PROJECTION_NAME = "Siemon IV";

	// Constant of Siemon Projection 4: sqrt(PI) / sqrt(2 * sqrt(2)).
	private static final double CONST_C = 1.772453850905516 / Math.sqrt(2.8284271247461903);
	/**
	 * With c ≈ 1.0539, 2c ≈ 2.1078 and 1/c ≈ 0.9488. This gives MAX_X_OVER_RS = PI/c ≈ 2.981 and
	 * MAX_Y_OVER_RS = sqrt(2) c ≈ 1.490.
	 */
	private static final double TWO_C = 2 * CONST_C;
	private static final double INV_C = 1 / CONST_C;
	private static final double INV_2C = 0.5 * INV_C;

	/**
	 * Max abscissa reached, achieved at equator, is defined by
	 * rS_ * (PI / c).
	 */
	private static final double MAX_X_OVER_RS = Math.PI * INV_C;

	/**
	 * Max ordinate practically reached corresponds to latitude
	 *  = +- HalfPI, and is defined by rS_ * (c * sqrt(2)).
	 */
	private static final double MAX_Y_OVER_RS = Math.sqrt(2.) * CONST_C;

	// Siemon 4 central terms
	private double cOverRS_;

	@Override
	protected final void finishScaling() {
		// c/rS is the x-to-lambda factor at the equator. It is derived from invRS_, so it must be
		// recomputed whenever the scale changes.
		cOverRS_ = CONST_C * invRS_;
	}

	/**
	 * Constructeur.
	 *
	 * @param w
	 *            map box width in pixels.
	 * @param h
	 *            map box height in pixels.
	 */
	public Siemon4(int w, int h) {
		this(w, h, 0, 0);
	}

	/**
	 * Constructeur.
	 *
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
	public Siemon4(int w, int h, int xmargin, int ymargin) {
		super(PROJECTION_NAME, 16777224, w, h, xmargin, ymargin, MAX_X_OVER_RS,
				MAX_Y_OVER_RS);
		// Both inverse transforms read cOverRS_, so it is filled before the constructor returns.
		finishScaling();
	}

	/**
	 * Converts latitude and longitude coordinates to plane x and y.
	 *
	 * @param lon
	 *            the longitude in degrees.
	 * @param lat
	 *            the latitude in degrees.
	 * @return  positive Y is downward (in line with a row in the image matrix)
	 * @throws IllegalArgumentException
	 *             if the latitude is outside [-90, 90].
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90d)
			throw new IllegalArgumentException(
					"Latitude must be in range [-90\u0080,90\u0080].");
		final double lambdaRad = lonToLambdaRad(lon);
		// This equator shortcut reduces x to lambda/c because cos(0)/cos(0) is 1. It applies only
		// when not interrupted, where x must still be placed by gore.
		if (lat == 0. && !isShowingInterrupted()) {
			double x = lambdaRad * INV_C;
			double y = 0.;
			// Normalize to pixel values:
			x = outCenterX_ + x * rS_;
			y = outCenterY_ - y * rS_; // Pixel Y top down.
			return new Point2D.Double(x, y);
		}
		final double phiRad = Math.toRadians(lat);
		// Overall factor for X is:
		final double halfPhi = 0.5 * phiRad;
		final double phiFactor = INV_C * Math.cos(phiRad) / Math.cos(halfPhi);
		// At lat 90, y = 2c sin(45°) = sqrt(2) c, which is the MAX_Y_OVER_RS edge.
		double y = TWO_C * Math.sin(halfPhi);
		// Interruptions have a proper x offset.
		double x;
		if (isShowingInterrupted()) {
			final double gore[] = getGore(lon, lat);
			// Longitude is measured from the gore's central meridian gore[1]. Past gore[2], one
			// full turn is removed: for example, lon 170 from clon -160 gives 330, then -30.
			final double clon = gore[1];
			// Distance from central meridian in degrees:
			double dlon = MapUtils.normalizeMP180(lon) - clon;
			// Watch out oppossite meridian:
			if (MapUtils.normalizeMP180(lon) > gore[2])
				dlon -= 360.;

			// Only dlon is scaled by the latitude factor. The gore's central meridian cx uses the
			// equator factor 1/c, so each gore's centre line stays vertical.
			final double dx = Math.toRadians(dlon) * phiFactor;
			//offset of central meridian:
			final double cx = lonToLambdaRad(clon) * INV_C;
			// Distance from central meridian in terms of x.
			x = cx + dx;
		} else
			x = lambdaRad * phiFactor;
		// All projections coordinates have a positive y toward top, but pixel
		// positive y is towards bottom, hence the center offset processed hereafter:
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_; // Pixel Y top down.
		return new Point2D.Double(x, y);
	}

	/**
	 * From plane x and y, gets longitude and latitude, and has these
	 * coordinates below the limits fixed in the constructor.
	 * <p>
	 * @param xx x position within the whole projection area (origin = map area center).
	 *            <p><b><i>Beware</i></b> that this x != x position within the
     *            current view area
	 * @param yy idem for y
	 * @return a point in lon, lat always, except when the point is out of the
	 *         projected area (or outside of the rectangular box beyond 180\u0080
	 *         longitude / 90\u0080 latitude).
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy; // Pixel Y top down.
		if (Math.abs(x) > dxMax_)
			return null;
		if (Math.abs(y) > dyMax_)
			return null;
		// Find latitude
		double phiRad = 0;
		double xFactor;
		if (y == 0.)
			xFactor = cOverRS_;
		else {
			// Get Phi
			final double yOverRS = y * invRS_;
			final double sinHalfPhi = yOverRS * INV_2C;
			final double halfPhiRad = Math.asin(sinHalfPhi);
			phiRad = 2. * halfPhiRad;
			if (Math.abs(phiRad) > Math.PI / 2)
				return null;
			// This inverts the forward x factor: lambda = x c cos(phi/2) / (rS cos phi).
			xFactor = cOverRS_ * Math.cos(halfPhiRad) / Math.cos(phiRad);
		}
		// Get Lambda:
		final double lon = getLongitudeForX(x, xFactor, cOverRS_,
				phiRad > 0.);
		// A NaN longitude is treated as outside the projected area.
		if (Double.isNaN(lon))
			return null;
		// Normalize to degrees.
		final double phi = Math.toDegrees(phiRad);
		return new PointLL(lon, phi);
	}

	/**
	 * Prepare the cache list linking each pixel to its longitude and
	 * latitude. These data will be used for reversing the projection.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			double phiRad = 0f;
			// The whole grid is solved, both hemispheres, because the last getLongitudeForX
			// argument depends on the hemisphere.
			for (int iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + .5;
				final double yOverRS = y * invRS_;

				final double sinHalfPhi = yOverRS * INV_2C;
				final double halfPhiRad = Math.asin(sinHalfPhi);
				phiRad = 2. * halfPhiRad;
				// Skip rows beyond the south pole.
				if (phiRad < -Math.PI / 2)
					continue;
				// Stop beyond the north pole.
				if (phiRad > Math.PI / 2)
					break;
				double phiDeg = Math.toDegrees(phiRad);

				final double xFactor = cOverRS_ * Math.cos(halfPhiRad)
						/ Math.cos(phiRad);
				for (int ix = -dxMax_; ix < dxMax_; ix++) {
					final double x = ix + .5;
					// The third argument is the equator factor, matching the forward transform,
					// which places gore centres at equator scale.
					final double lon = getLongitudeForX(x, xFactor, cOverRS_,
							phiDeg > 0.);
					if (!Double.isNaN(lon))
						setPoint(ix, iy, lon, phiDeg);
				}
			}
		}
	}
}
