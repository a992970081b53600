package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Implements the Sanson (or Sinusoidal) map projection, optionally
 * interrupted.
 */
public class Sinusoidal extends InterruptedPseudocylindric {

	public static final String PROJECTION_NAME = "Sinusoidal";

	/**
	 * Max abscissa reached, achieved at equator, is defined by rS_ * PI.
	 */
	private static final double MAX_X_OVER_RS = Math.PI;

	/**
	 * Max ordinate practically reached corresponds to latitude
	 * = +- HalfPI, and is defined by rS_ * HalfPI.
	 */
	private static final double MAX_Y_OVER_RS = Math.PI / 2;

	/**
	 * Constructeur.
	 *
	 * @param w
	 *            map box width in pixels.
	 * @param h
	 *            map box height in pixels.
	 */
	public Sinusoidal(int w, int h) {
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
	public Sinusoidal(int w, int h, int xmargin, int ymargin) {
		super(PROJECTION_NAME, 16777224, w, h, xmargin, ymargin, MAX_X_OVER_RS,
				MAX_Y_OVER_RS);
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
		// At the equator cos phi is 1, so x is just lambda. This is skipped when interrupted, so
		// that x is placed by gore.
		if (lat == 0. && !isShowingInterrupted()) {
			double x = lonToLambdaRad(lon);
			double y = 0.;
			// Normalize to pixel values:
			x = outCenterX_ + x * rS_;
			y = outCenterY_ - y * rS_; // Pixel Y top down.
			return new Point2D.Double(x, y);
		}
		final double phiRad = Math.toRadians(lat);
		// Overall factor for X is:
		final double phiFactor = Math.cos(phiRad);
		// y equals phi in radians, so lat 90 gives PI/2, the MAX_Y_OVER_RS edge.
		double y = phiRad;
		// Interruptions have a proper x offset.
		double x;
		if (isShowingInterrupted()) {
			final double gore[] = getGore(lon, lat);
			final double clon = gore[1];
			// Distance from central meridian in degrees:
			double dlon = MapUtils.normalizeMP180(lon) - clon;
			// Watch out oppossite meridian:
			if (MapUtils.normalizeMP180(lon) > gore[2])
				dlon -= 360.;

			// Only dlon is scaled by cos phi. The gore's central meridian cx uses the equator
			// factor, so each gore's centre line stays vertical.
			final double dx = Math.toRadians(dlon) * phiFactor;
			//offset of central meridian:
			final double cx = lonToLambdaRad(clon);
			// Distance from central meridian in terms of x.
			x = cx + dx;
		} else {
			x = lonToLambdaRad(lon) * phiFactor;
		}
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
		final double phiRad = y * invRS_;
		// phi is y/rS directly, and rows past either pole have no latitude.
		if (Math.abs(phiRad) > Math.PI / 2)
			return null;
		final double cosPhi = Math.cos(phiRad);
		// Guards the division when cos phi is exactly 0.
		final double xFactor = cosPhi == 0. ? 0. : invRS_ / cosPhi;
		// Get Lambda:
		final double lon = getLongitudeForX(x, xFactor, invRS_,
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
	 * latitude. These data will be used for reverse projection.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			// The whole grid is solved, both hemispheres. The loop starts below the south pole,
			// hence the skip.
			for (int iy = -dyMax_; iy < dyMax_; iy++) {
				// Samples the pixel centre.
				double y = iy + .5;
				// y = rS * phi, phi = y / rS
				final double phiRad = y * invRS_;
				// Skip rows below the south pole, stop beyond the north pole.
				if (phiRad < -Math.PI / 2)
					continue;
				if (phiRad > Math.PI / 2)
					break;
				double phiDeg = Math.toDegrees(phiRad);
				// x = rS * lambda * cos(phi)
				// lambda = x / (rS * cos(phi))
				final double cosPhi = Math.cos(phiRad);
				// For example, at phi = 60° cos phi = 0.5, so each pixel of x spans twice the
				// longitude it spans at the equator.
				final double xFactor = cosPhi == 0. ? 0. : invRS_ / cosPhi;
				for (int ix = -dxMax_; ix < dxMax_; ix++) {
					final double x = ix + .5;
					// The third argument is the equator factor, matching the forward transform,
					// which places gore centres at equator scale.
					final double lon = getLongitudeForX(x, xFactor, invRS_,
							phiDeg > 0.);
					if (!Double.isNaN(lon))
						setPoint(ix, iy, lon, phiDeg);
				}
			}
		}
	}
}
