/*
 * Holds a mutable 3-D point and turns it by frame rotations about X, Y or Z, then reports its
 * direction as a polar angle from +Z and an azimuth about Z, both in degrees. rotateAxis changes
 * the fields in place, so successive calls compose: each one works on the coordinates the previous
 * call left behind.
 */
package gov.nasa.giss.math;

/**
 * A mutable point (or vector) in 3-D Cartesian space, with rotations about the coordinate
 * axes and its spherical angles.
 */
public class Point3DCartesian {

	/** A coordinate axis. */
	public enum Axis { X, Y, Z }

	/** The unit of an angle. */
	public enum AngularUnits { DEGREES, RADIANS }

	private double x_;
	private double y_;
	private double z_;

	/**
	 * Creates a point.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param z Z coordinate
	 */
	public Point3DCartesian(double x, double y, double z) {
		x_ = x;
		y_ = y;
		z_ = z;
	}

	/**
	 * Rotates the coordinate frame about one of its axes by an angle, and gives this point its
	 * coordinates in the rotated frame. The frame turns right-handed (counter-clockwise as seen
	 * from the positive end of the axis), so the point itself turns the opposite way: rotating
	 * (1,0,0) by +90 degrees about Z gives (0,-1,0), and a point at azimuth t about Z ends at
	 * azimuth t - angle. This is the convention the planet-time code needs to bring the
	 * planet's pole (given in ecliptic longitude and latitude) onto +Z.
	 * @param axis Axis of rotation
	 * @param angle Angle of rotation of the frame
	 * @param units Unit of {@code angle}
	 */
	public void rotateAxis(Axis axis, double angle, AngularUnits units) {
		// A frame rotation by angle is a point rotation by -angle.
		double a = -((units == AngularUnits.DEGREES) ? Math.toRadians(angle) : angle);
		double c = Math.cos(a);
		double s = Math.sin(a);
		// The old values are copied first because each case overwrites one coordinate before the
		// other formula has read it.
		double x = x_, y = y_, z = z_;
		switch (axis) {
		case X:
			y_ = c * y - s * z;
			z_ = s * y + c * z;
			break;
		case Y:
			// The Y case runs z toward x, keeping the right-handed cycle X to Y to Z to X: with an
			// angle of +90 degrees, a = -π/2, c = 0 and s = -1, so (0,0,1) becomes (-1,0,0).
			z_ = c * z - s * x;
			x_ = s * z + c * x;
			break;
		case Z:
		default:
			x_ = c * x - s * y;
			y_ = s * x + c * y;
			break;
		}
	}

	/**
	 * @return The polar angle from the +Z axis, 0 to 180 degrees (0 at the origin)
	 */
	public double getPhi() {
		// atan2 of the distance from the Z axis against z covers the full 0 to 180 range without
		// dividing by the length; (0,0,-2) gives atan2(0,-2), which is 180 degrees.
		return Math.toDegrees(Math.atan2(Math.hypot(x_, y_), z_));
	}

	/**
	 * @return The azimuth in the XY plane from the +X axis toward +Y, -180 to 180 degrees
	 */
	public double getTheta() {
		// (0,-1,0) gives -90, and a point on the negative X axis with y = 0 gives 180.
		return Math.toDegrees(Math.atan2(y_, x_));
	}

	@Override
	public String toString() {
		return "(" + x_ + ", " + y_ + ", " + z_ + ")";
	}
}
