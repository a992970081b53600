/*
 * Folds angles into one canonical turn: longitudes in degrees to [0, 360) or [-180, 180), and
 * radians to [0, 2π).
 */
package gov.nasa.giss.map;

/**
 * Static helpers for geographic angles.
 */
public final class MapUtils
{
	private static final double TWO_PI = 2.0 * Math.PI;

	private MapUtils()
	{
		// static methods only
	}

	/**
	 * Normalize a longitude to the range [0, 360). For example, -90 gives 270 and 360 gives 0.
	 * @param lon longitude in degrees
	 * @return equivalent longitude in [0, 360)
	 */
	public static double normalize360(final double lon)
	{
		// The % operator keeps the dividend's sign, so -90 % 360 is -90; adding one turn then
		// gives 270.
		double v = lon % 360.0;
		if (v < 0.0) {
			v += 360.0;
		}
		// A tiny negative remainder can round up to exactly 360.
		return (v >= 360.0) ? 0.0 : v;
	}

	/**
	 * Normalize a longitude to the range [-180, 180). For example, 190 gives -170 and 180 gives
	 * -180.
	 * @param lon longitude in degrees
	 * @return equivalent longitude in [-180, 180)
	 */
	public static double normalizeMP180(final double lon)
	{
		// Shift, fold, shift back: 190 becomes 370, folds to 10, then gives -170.
		return normalize360(lon + 180.0) - 180.0;
	}

	/**
	 * Normalize an angle in radians to the range [0, 2&pi;).
	 * @param rad angle in radians
	 * @return equivalent angle in [0, 2&pi;)
	 */
	public static double normalizeTwoPi(final double rad)
	{
		double v = rad % TWO_PI;
		if (v < 0.0) {
			v += TWO_PI;
		}
		return (v >= TWO_PI) ? 0.0 : v;
	}
}
