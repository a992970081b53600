/*
 * Wraps common Java2D calls so callers can draw with double coordinates and antialiasing.
 * drawCircularArc finds the circle through three points, converts them to Arc2D angles and picks
 * the extent that passes through the middle point. When the points give no usable circle it falls
 * back to drawLine.
 */
package gov.nasa.giss.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Static drawing helpers for Graphics2D: antialiasing, lines, rectangles and circular arcs
 * in double precision.
 */
public final class GraphicUtils {

	/** Below this |sine| of the angle at the middle point, three points count as collinear. */
	private static final double COLLINEAR_EPS = 1.0E-9;

	private GraphicUtils() {
	}

	/**
	 * Turns on antialiasing of shapes and text in a graphics context.
	 * @param g Graphics context
	 */
	public static void antialias(Graphics2D g) {
		// Stroke control PURE asks that strokes not be normalized, so antialiased double-precision
		// shapes keep their exact geometry.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/**
	 * Creates a copy of a graphics context with antialiasing turned on. The caller disposes
	 * of it.
	 * @param g Graphics context to copy
	 * @return A new Graphics2D
	 */
	public static Graphics2D createAntialiasedGfx(Graphics g) {
		// Hints are set on the copy only, so the caller's context is unchanged; the copy must be
		// disposed.
		Graphics2D g2d = (Graphics2D) g.create();
		antialias(g2d);
		return g2d;
	}

	/**
	 * Fills a rectangle with the current paint.
	 * @param g Graphics context
	 * @param x Left
	 * @param y Top
	 * @param w Width
	 * @param h Height
	 */
	public static void fillRect(Graphics2D g, double x, double y, double w, double h) {
		g.fill(new Rectangle2D.Double(x, y, w, h));
	}

	/**
	 * Draws a line with the current stroke and paint.
	 * @param g Graphics context
	 * @param x1 Start x
	 * @param y1 Start y
	 * @param x2 End x
	 * @param y2 End y
	 */
	public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
		g.draw(new Line2D.Double(x1, y1, x2, y2));
	}

	/**
	 * Draws a line between two points. Nothing is drawn if either point is null.
	 * @param g Graphics context
	 * @param p1 Start point, may be null
	 * @param p2 End point, may be null
	 */
	public static void drawLine(Graphics2D g, Point2D p1, Point2D p2) {
		if (p1 == null || p2 == null) {
			return;
		}
		g.draw(new Line2D.Double(p1, p2));
	}

	/**
	 * Draws the arc of the circle through three points, from p1 through p2 to p3. Nothing is
	 * drawn if any point is null.
	 * @param g Graphics context
	 * @param p1 Start point
	 * @param p2 A point on the arc between the ends
	 * @param p3 End point
	 * @see #drawCircularArc(Graphics2D, double, double, double, double, double, double)
	 */
	public static void drawCircularArc(Graphics2D g, Point2D p1, Point2D p2, Point2D p3) {
		if (p1 == null || p2 == null || p3 == null) {
			return;
		}
		drawCircularArc(g, p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY());
	}

	/**
	 * Draws the arc of the circle through three points, from (x1,y1) through (x2,y2) to
	 * (x3,y3). If the points are collinear (or two coincide) a straight line from the first
	 * to the last point is drawn instead.
	 * @param g Graphics context
	 * @param x1 Start x
	 * @param y1 Start y
	 * @param x2 Middle x
	 * @param y2 Middle y
	 * @param x3 End x
	 * @param y3 End y
	 */
	public static void drawCircularArc(Graphics2D g, double x1, double y1, double x2,
			double y2, double x3, double y3) {
		double ax = x1 - x2, ay = y1 - y2;
		double bx = x3 - x2, by = y3 - y2;
		double la = Math.hypot(ax, ay);
		double lb = Math.hypot(bx, by);
		// cross is la*lb times the sine of the angle at the middle point, so comparing it with
		// COLLINEAR_EPS*la*lb tests that sine without dividing.
		double cross = ax * by - ay * bx;
		// NaN or infinite coordinates make cross non-finite; those cases also fall back to a
		// straight line.
		if (la == 0 || lb == 0 || Math.abs(cross) <= COLLINEAR_EPS * la * lb
				|| !Double.isFinite(cross)) {
			drawLine(g, x1, y1, x3, y3);
			return;
		}

		// Circumcenter, computed relative to the middle point.
		double d = 2.0 * cross;
		// For (1,0), (0,1), (-1,0) the middle point is (0,1), a = (1,-1), b = (-1,-1) and cross =
		// -2, so u = (0,-1) and the center is (0,0) with r = 1.
		double ux = (by * (la * la) - ay * (lb * lb)) / d;
		double uy = (ax * (lb * lb) - bx * (la * la)) / d;
		double cx = x2 + ux;
		double cy = y2 + uy;
		double r = Math.hypot(ux, uy);

		// Arc2D angles are in degrees, counter-clockwise as seen on screen (y down).
		double a1 = Math.toDegrees(Math.atan2(cy - y1, x1 - cx));
		double a2 = Math.toDegrees(Math.atan2(cy - y2, x2 - cx));
		double a3 = Math.toDegrees(Math.atan2(cy - y3, x3 - cx));
		// e13 and e12 measure counter-clockwise from the start; if the middle comes before the end
		// going that way the arc runs counter-clockwise, otherwise it goes the other way with a
		// negative extent.
		double e13 = positiveDegrees(a3 - a1);
		double e12 = positiveDegrees(a2 - a1);
		// In the example e12 = 270 exceeds e13 = 180, so the extent is -180 and the arc runs
		// clockwise through the middle point at -90.
		double extent = (e12 <= e13) ? e13 : e13 - 360.0;

		g.draw(new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, a1, extent, Arc2D.OPEN));
	}

	/** Angle brought into [0, 360). */
	private static double positiveDegrees(double a) {
		// Java's % keeps the sign of the dividend, so -90 stays -90 and the branch adds 360 to
		// make 270.
		double v = a % 360.0;
		return (v < 0) ? v + 360.0 : v;
	}
}
