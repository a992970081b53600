/*
 * Finds where two circles meet. It first locates the foot of the common chord on the line joining
 * the centres, then steps half the chord length either way along the perpendicular.
 */
package gov.nasa.giss.math;

import java.awt.geom.Point2D;

/**
 * Plane geometry of circles.
 */
public final class Circles {

	private Circles() {
	}

	/**
	 * Finds where two circles meet.
	 * @param x0 Center x of the first circle
	 * @param y0 Center y of the first circle
	 * @param r0 Radius of the first circle
	 * @param x1 Center x of the second circle
	 * @param y1 Center y of the second circle
	 * @param r1 Radius of the second circle
	 * @return Two points when the circles cross, one point when they touch, and an empty
	 *         array when they do not meet, are concentric, or any value is not finite
	 */
	public static Point2D.Double[] getIntersectionPoints(double x0, double y0, double r0,
			double x1, double y1, double r1) {
		double dx = x1 - x0;
		double dy = y1 - y0;
		double d = Math.hypot(dx, dy);
		if (!Double.isFinite(d) || !Double.isFinite(r0) || !Double.isFinite(r1) || d == 0) {
			return new Point2D.Double[0];
		}
		// Negative radii are treated as their absolute values.
		r0 = Math.abs(r0);
		r1 = Math.abs(r1);
		// Example: with centres 10 apart, radii 3 and 4 cannot reach each other, and radii 20 and
		// 5 put one circle inside the other; in neither case do the circles meet.
		if (d > r0 + r1 || d < Math.abs(r0 - r1)) {
			return new Point2D.Double[0];
		}
		// a: distance from the first center to the chord through the meeting points.
		double a = (r0 * r0 - r1 * r1 + d * d) / (2 * d);
		// Example: centres (0,0) and (10,0) with radii 6 and 8 give a = (36 - 64 + 100)/20 = 3.6,
		// h2 = 36 - 12.96 = 23.04 and h = 4.8, so the points are (3.6, 4.8) and (3.6, -4.8).
		double h2 = r0 * r0 - a * a;
		double mx = x0 + a * dx / d;
		double my = y0 + a * dy / d;
		// Touching circles give an h2 of zero, or a tiny negative value from rounding, and the
		// single point returned is the chord foot.
		if (h2 <= 0) {
			return new Point2D.Double[] { new Point2D.Double(mx, my) };
		}
		double h = Math.sqrt(h2);
		// (-dy, dx)/d is the unit vector perpendicular to the line of centres, scaled here by h.
		double ox = -dy * h / d;
		double oy = dx * h / d;
		return new Point2D.Double[] {
			new Point2D.Double(mx + ox, my + oy),
			new Point2D.Double(mx - ox, my - oy)
		};
	}
}
