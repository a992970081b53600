/*
 * Stores one outline piece as parallel longitude and latitude arrays. The arrays are checked for
 * equal length and copied when the segment is built, so later edits to the caller's arrays never
 * reach it. Projections read the vertices by index or as fresh PointLL objects, and use isPointSet
 * and isClosed to choose between marking the vertices and drawing a line.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.math.PointLL;

/**
 * One polyline, ring or set of points of an outline overlay, as lon/lat vertices in degrees.
 * A point set (from point features) is meant to be drawn as symbols only, not joined by lines.
 * The vertex arrays are copied in and never change.
 */
public class OutlineSegment
{
	private final double[] lons_;
	private final double[] lats_;
	private final boolean pointSet_;

	/**
	 * A polyline or ring.
	 * @param lons longitudes in degrees
	 * @param lats latitudes in degrees, same length as lons
	 */
	public OutlineSegment(final double[] lons, final double[] lats)
	{
		this(lons, lats, false);
	}

	/**
	 * @param lons longitudes in degrees
	 * @param lats latitudes in degrees, same length as lons
	 * @param pointSet true if the vertices are separate points, not a line
	 */
	public OutlineSegment(final double[] lons, final double[] lats, final boolean pointSet)
	{
		// A length mismatch is rejected before any field is set. A null array fails here on its
		// length.
		if (lons.length != lats.length) {
			throw new IllegalArgumentException("Lon and lat arrays differ in length.");
		}
		lons_ = lons.clone();
		lats_ = lats.clone();
		pointSet_ = pointSet;
	}

	public int size()
	{
		return lons_.length;
	}

	public double getLon(final int index)
	{
		return lons_[index];
	}

	public double getLat(final int index)
	{
		return lats_[index];
	}

	/**
	 * @return a new array of new points, one per vertex
	 */
	public PointLL[] getPoints()
	{
		// Each call builds new PointLL objects, so callers may change them without touching the
		// stored arrays.
		PointLL[] pts = new PointLL[lons_.length];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new PointLL(lons_[i], lats_[i]);
		}
		return pts;
	}

	/**
	 * @return true if this is a line of three or more vertices whose last vertex equals the first
	 */
	public boolean isClosed()
	{
		int n = lons_.length;
		// A closed line needs at least three vertices, and ends that are exactly equal. For
		// example, lons {0,10,0} with lats {0,5,0} is closed, while {0,0} with {0,0} is not, and a
		// point set never is. Ends that differ by 1e-12 count as open.
		return !pointSet_ && n > 2 && lons_[0] == lons_[n - 1] && lats_[0] == lats_[n - 1];
	}

	/**
	 * @return true if the vertices are separate points to be marked with a symbol
	 */
	public boolean isPointSet()
	{
		return pointSet_;
	}
}
