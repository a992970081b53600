/*
 * Holds a longitude-latitude pair in degrees that callers may change in place or copy. equals uses
 * Double.compare, so NaN equals NaN and 0.0 differs from -0.0, and hashCode, built from
 * Double.hashCode, agrees with that.
 */
package gov.nasa.giss.math;

/**
 * A mutable longitude-latitude pair, in degrees. Values are kept as given: there is no
 * validation and no normalization (a longitude may lie outside -180 to 180).
 */
public class PointLL {

	private double lon_;
	private double lat_;

	/**
	 * Creates a point at longitude 0, latitude 0.
	 */
	public PointLL() {
		this(0.0, 0.0);
	}

	/**
	 * Creates a point.
	 * @param lon Longitude in degrees
	 * @param lat Latitude in degrees
	 */
	public PointLL(double lon, double lat) {
		lon_ = lon;
		lat_ = lat;
	}

	/**
	 * @return The longitude in degrees
	 */
	public double getLon() {
		return lon_;
	}

	/**
	 * @return The latitude in degrees
	 */
	public double getLat() {
		return lat_;
	}

	/**
	 * @param lon Longitude in degrees
	 */
	public void setLon(double lon) {
		lon_ = lon;
	}

	/**
	 * @param lat Latitude in degrees
	 */
	public void setLat(double lat) {
		lat_ = lat;
	}

	/**
	 * Copies the longitude and latitude of another point into this one.
	 * @param other Point to copy from
	 */
	public void set(PointLL other) {
		// Reads the other point's fields directly, so a null argument throws NullPointerException.
		lon_ = other.lon_;
		lat_ = other.lat_;
	}

	/**
	 * @return A new point with the same values, independent of this one
	 */
	public PointLL copy() {
		return new PointLL(lon_, lat_);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PointLL)) {
			return false;
		}
		PointLL p = (PointLL) o;
		return Double.compare(lon_, p.lon_) == 0 && Double.compare(lat_, p.lat_) == 0;
	}

	@Override
	public int hashCode() {
		// Combines the two values as 31·h(lon) + h(lat), so swapping longitude and latitude
		// usually changes the hash.
		return 31 * Double.hashCode(lon_) + Double.hashCode(lat_);
	}

	@Override
	public String toString() {
		return lon_ + ", " + lat_;
	}
}
