/*
 * Converts positions between geographic and rotated coordinates with one 3x3 matrix. setAngles
 * composes the matrix from three elementary rotations. rotate applies the matrix and inverse
 * applies its transpose, which undoes it because a rotation matrix is orthogonal. Both turn
 * lon/lat into a unit vector, multiply it, and turn the result back with atan2 and asin.
 */
package gov.nasa.giss.map;

/**
 * Rotates the sphere for oblique aspects. The rotation moves the given centre (lon0, lat0) to
 * lon 0, lat 0 of the rotated system, so the longitude shift is part of it. An optional third
 * angle gamma then turns the sphere about the new centre: after it, the direction that pointed
 * to the rotated north pole points gamma degrees clockwise from it, as seen from outside the
 * sphere. All angles are degrees.
 * <br>
 * With x = cos(lat)cos(lon), y = cos(lat)sin(lon), z = sin(lat), the rotation is
 * Rx(gamma) Ry(lat0) Rz(-lon0); the inverse is its transpose. rotate and inverse have no side
 * effects; setAngles replaces the matrix.
 */
public class LonLatRotator
{
	/**
	 * Kept so that setAngles can rebuild the matrix with the same turn for a new centre.
	 */
	private double gamma_;
	/** Row-major 3x3 matrix of the forward rotation. */
	private double[] m_ = new double[9];

	/**
	 * Rotation that moves (lon0, lat0) to (0, 0).
	 * @param lon0 centre longitude in degrees
	 * @param lat0 centre latitude in degrees
	 */
	public LonLatRotator(final double lon0, final double lat0)
	{
		this(lon0, lat0, 0.0);
	}

	/**
	 * Rotation that moves (lon0, lat0) to (0, 0), then turns the sphere by gamma about the new
	 * centre.
	 * @param lon0 centre longitude in degrees
	 * @param lat0 centre latitude in degrees
	 * @param gamma turn about the centre in degrees
	 */
	public LonLatRotator(final double lon0, final double lat0, final double gamma)
	{
		gamma_ = gamma;
		// gamma_ must be stored before setAngles, which reads it.
		setAngles(lon0, lat0);
	}

	/**
	 * Rebuild the rotation for a new centre, keeping the turn angle given at construction.
	 * @param lon0 centre longitude in degrees
	 * @param lat0 centre latitude in degrees
	 */
	public void setAngles(final double lon0, final double lat0)
	{
		double l = Math.toRadians(lon0);
		double p = Math.toRadians(lat0);
		double g = Math.toRadians(gamma_);
		double cl = Math.cos(l), sl = Math.sin(l);
		double cp = Math.cos(p), sp = Math.sin(p);
		double cg = Math.cos(g), sg = Math.sin(g);
		// Rz(-lon0): the centre meridian goes to lon 0
		double[] rz = {cl, sl, 0, -sl, cl, 0, 0, 0, 1};
		// Ry(lat0): the centre goes down to the equator
		double[] ry = {cp, 0, sp, 0, 1, 0, -sp, 0, cp};
		// Rx(gamma): turn about the centre
		double[] rx = {1, 0, 0, 0, cg, sg, 0, -sg, cg};
		// Rz acts first, so the product is Rx Ry Rz; for centre (90, 0), Rz maps (0, 1, 0) to (1,
		// 0, 0), and Ry and Rx with gamma 0 leave it there.
		m_ = multiply(rx, multiply(ry, rz));
	}

	/**
	 * @param lon longitude in degrees
	 * @param lat latitude in degrees
	 * @return {lonP, latP} in the rotated system, lonP in [-180, 180)
	 */
	public double[] rotate(final double lon, final double lat)
	{
		return apply(m_, false, lon, lat);
	}

	/**
	 * Exact inverse of {@link #rotate}.
	 * @param lonP rotated longitude in degrees
	 * @param latP rotated latitude in degrees
	 * @return {lon, lat} geographic, lon in [-180, 180)
	 */
	public double[] inverse(final double lonP, final double latP)
	{
		return apply(m_, true, lonP, latP);
	}

	private static double[] apply(final double[] m, final boolean transpose,
			final double lon, final double lat)
	{
		double l = Math.toRadians(lon);
		double p = Math.toRadians(lat);
		double cp = Math.cos(p);
		double x = cp * Math.cos(l);
		double y = cp * Math.sin(l);
		double z = Math.sin(p);
		double[] r = new double[3];
		for (int i = 0; i < 3; i++) {
			if (transpose) {
				// Indexing m[i], m[3 + i], m[6 + i] reads column i, which applies the transpose
				// without building a second matrix.
				r[i] = m[i] * x + m[3 + i] * y + m[6 + i] * z;
			} else {
				// Row i of the matrix dotted with (x, y, z).
				r[i] = m[3 * i] * x + m[3 * i + 1] * y + m[3 * i + 2] * z;
			}
		}
		// Rounding can push z just past plus or minus 1, where asin would return NaN; the clamp
		// keeps the poles finite.
		double zz = Math.max(-1.0, Math.min(1.0, r[2]));
		double lonR = Math.toDegrees(Math.atan2(r[1], r[0]));
		double latR = Math.toDegrees(Math.asin(zz));
		return new double[]{MapUtils.normalizeMP180(lonR), latR};
	}

	private static double[] multiply(final double[] a, final double[] b)
	{
		double[] c = new double[9];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Entry (i, j) is row i of a times column j of b.
				c[3 * i + j] = a[3 * i] * b[j] + a[3 * i + 1] * b[3 + j] + a[3 * i + 2] * b[6 + j];
			}
		}
		return c;
	}
}
