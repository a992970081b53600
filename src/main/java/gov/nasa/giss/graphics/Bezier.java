/*
 * Builds and strokes a smooth curve through given points. The constructor copies the usable points
 * (finite, not null, not equal to the one before, and for a closed curve not ending on a repeat of
 * the first). getPath turns them lazily into one cached path of cubic segments, and draw strokes
 * it. For each pair of neighbouring points, neighbor supplies the outer points and addSegment
 * converts that Catmull-Rom span into Bezier control points.
 */
package gov.nasa.giss.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A smooth curve through a sequence of points, drawn as a chain of cubic Bezier segments.
 * The control points come from a centripetal Catmull-Rom spline, which passes through every
 * point and does not overshoot or loop when the points are unevenly spaced.
 * Null points and repeats of the previous point are skipped.
 */
public class Bezier {

	private final boolean closed_;
	private final Point2D.Double[] pts_;
	private Path2D.Double path_;

	/**
	 * Creates a curve through an array of points.
	 * @param closed Whether the curve returns smoothly from the last point to the first
	 * @param pts Points, in order
	 */
	public Bezier(boolean closed, Point2D.Double[] pts) {
		this(closed, (pts == null) ? null : java.util.Arrays.asList(pts));
	}

	/**
	 * Creates a curve through a list of points.
	 * @param closed Whether the curve returns smoothly from the last point to the first
	 * @param pts Points, in order
	 */
	public Bezier(boolean closed, List<Point2D.Double> pts) {
		closed_ = closed;
		ArrayList<Point2D.Double> list = new ArrayList<>();
		if (pts != null) {
			Point2D.Double prev = null;
			for (Point2D.Double p : pts) {
				// Points with NaN or infinite coordinates are dropped along with nulls, so they
				// never reach the path arithmetic.
				if (p == null || !Double.isFinite(p.x) || !Double.isFinite(p.y)) {
					continue;
				}
				// Consecutive duplicates would give a zero-length chord; only the previous kept
				// point is compared, so A, B, A is kept whole.
				if (prev != null && prev.x == p.x && prev.y == p.y) {
					continue;
				}
				// Each point is copied, so later changes to the caller's points do not alter the
				// curve.
				list.add(new Point2D.Double(p.x, p.y));
				prev = p;
			}
		}
		// A closed curve whose last point repeats the first would otherwise get a zero-length
		// closing segment; with two or fewer points this step is skipped.
		if (closed_ && list.size() > 2) {
			Point2D.Double first = list.get(0);
			Point2D.Double last = list.get(list.size() - 1);
			if (first.x == last.x && first.y == last.y) {
				list.remove(list.size() - 1);
			}
		}
		pts_ = list.toArray(new Point2D.Double[0]);
	}

	/**
	 * Strokes the curve with the current stroke and paint. Nothing is drawn for fewer than
	 * two points.
	 * @param g Graphics context
	 */
	public void draw(Graphics2D g) {
		Path2D.Double path = getPath();
		if (path != null) {
			g.draw(path);
		}
	}

	/**
	 * @return The curve as a path, or null when it has fewer than two points
	 */
	private Path2D.Double getPath() {
		// The path is built once; pts_ is final and private and its entries are never changed, so
		// the cached path stays valid.
		if (path_ != null || pts_.length < 2) {
			return path_;
		}
		int n = pts_.length;
		Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO, 3 * n + 2);
		path.moveTo(pts_[0].x, pts_[0].y);
		// Two points on an open curve need no spline; a straight line is exact.
		if (n == 2 && !closed_) {
			path.lineTo(pts_[1].x, pts_[1].y);
			path_ = path;
			return path_;
		}
		// A closed curve has one more segment, from the last point back to the first, reached
		// through the modulo index.
		int nseg = closed_ ? n : n - 1;
		for (int i = 0; i < nseg; i++) {
			Point2D.Double p1 = pts_[i];
			Point2D.Double p2 = pts_[(i + 1) % n];
			Point2D.Double p0 = neighbor(i - 1, p1, p2);
			Point2D.Double p3 = neighbor(i + 2, p2, p1);
			addSegment(path, p0, p1, p2, p3);
		}
		if (closed_) {
			path.closePath();
		}
		path_ = path;
		return path_;
	}

	/**
	 * The point at index i; past either end of an open curve, the reflection of the end point
	 * {@code end} away from its inner neighbour {@code inner}.
	 */
	private Point2D.Double neighbor(int i, Point2D.Double end, Point2D.Double inner) {
		int n = pts_.length;
		if (closed_) {
			// Indexes wrap both ways: with three points, i = -1 gives index 2 and i = 3 gives
			// index 0.
			return pts_[((i % n) + n) % n];
		}
		if (i >= 0 && i < n) {
			return pts_[i];
		}
		// Reflecting end away from inner: with end (0,0) and inner (1,0) the phantom point is
		// (-1,0), which keeps the end tangent along the first chord.
		return new Point2D.Double(2 * end.x - inner.x, 2 * end.y - inner.y);
	}

	/**
	 * Appends the cubic segment from p1 to p2 of the centripetal Catmull-Rom spline through
	 * p0, p1, p2, p3.
	 */
	private static void addSegment(Path2D.Double path, Point2D.Double p0, Point2D.Double p1,
			Point2D.Double p2, Point2D.Double p3) {
		// Knot intervals: the square roots of the chord lengths (alpha = 0.5).
		double d1 = Math.sqrt(p0.distance(p1));
		double d2 = Math.sqrt(p1.distance(p2));
		double d3 = Math.sqrt(p2.distance(p3));

		double c1x, c1y, c2x, c2y;
		// A zero interval would make the formula divide by zero, so the control point is put a
		// third of the way along the chord instead.
		if (d1 == 0) {
			c1x = p1.x + (p2.x - p1.x) / 3.0;
			c1y = p1.y + (p2.y - p1.y) / 3.0;
		} else {
			// For evenly spaced collinear points (0,0), (1,0), (2,0) every interval is 1, so a =
			// 6, m = 6 and c1x = (2 + 6)/6 = 1.33, a third of the way from p1 to p2.
			double a = 2 * d1 * d1 + 3 * d1 * d2 + d2 * d2;
			double m = 3 * d1 * (d1 + d2);
			c1x = (d1 * d1 * p2.x - d2 * d2 * p0.x + a * p1.x) / m;
			c1y = (d1 * d1 * p2.y - d2 * d2 * p0.y + a * p1.y) / m;
		}
		if (d3 == 0) {
			c2x = p2.x + (p1.x - p2.x) / 3.0;
			c2y = p2.y + (p1.y - p2.y) / 3.0;
		} else {
			// Mirror of the first control point, built from p3 and the interval after p2.
			double b = 2 * d3 * d3 + 3 * d3 * d2 + d2 * d2;
			double m = 3 * d3 * (d3 + d2);
			c2x = (d3 * d3 * p1.x - d2 * d2 * p3.x + b * p2.x) / m;
			c2y = (d3 * d3 * p1.y - d2 * d2 * p3.y + b * p2.y) / m;
		}
		path.curveTo(c1x, c1y, c2x, c2y, p2.x, p2.y);
	}
}
