/*
 * Holds one longitude and latitude rectangle as four final doubles with value equality, so
 * instances can serve as map keys. DayNightMap reads the edges to map pixels to coordinates,
 * adding 360 to the span when east is not greater than west.
 */
package gov.nasa.giss.map;

/**
 * Immutable lon/lat extents in degrees, in the order west, north, east, south. No value is checked
 * or normalized; east may be less than west when the bounds cross the date line.
 */
public class LonLatBounds
{
	/**
	 * The whole globe, -180 to 180 and 90 to -90.
	 */
	public static final LonLatBounds ENTIRE_GLOBE = new LonLatBounds(-180.0, 90.0, 180.0, -90.0);

	private final double west_;
	private final double north_;
	private final double east_;
	private final double south_;

	public LonLatBounds(final double west, final double north, final double east, final double south)
	{
		west_ = west;
		north_ = north;
		east_ = east;
		south_ = south;
	}

	public double getWest()
	{
		return west_;
	}

	public double getNorth()
	{
		return north_;
	}

	public double getEast()
	{
		return east_;
	}

	public double getSouth()
	{
		return south_;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof LonLatBounds)) {
			return false;
		}
		LonLatBounds b = (LonLatBounds) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// Double.hashCode, so equal bounds hash alike.
		return Double.compare(west_, b.west_) == 0 && Double.compare(north_, b.north_) == 0
			&& Double.compare(east_, b.east_) == 0 && Double.compare(south_, b.south_) == 0;
	}

	@Override
	public int hashCode()
	{
		// The four edges are combined in field order with the usual multiplier of 31.
		int h = Double.hashCode(west_);
		h = 31 * h + Double.hashCode(north_);
		h = 31 * h + Double.hashCode(east_);
		return 31 * h + Double.hashCode(south_);
	}

	@Override
	public String toString()
	{
		return "W " + west_ + ", N " + north_ + ", E " + east_ + ", S " + south_;
	}
}
