/*
 * Checks Point3DCartesian.rotateAxis and the angles it reports, using the rotations of the
 * planet-time code. A planet's rotation pole is placed in a frame centred on the planet and turned
 * by two axis rotations; it must end on +Z, where getPhi is 0. A second case fixes the direction
 * of a Z rotation and shows that phi is 90 in the equatorial plane.
 */
package gov.nasa.giss.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Point3DCartesianTest {

	@Test
	void planetTimeRotationsBringPoleToZAxis() {
		// The planet-time code rotates by (lambdaRot - lonEcliptic) about Z, then by
		// -(90 - betaRot) about Y, in a frame whose +X points from the planet to the Sun,
		// i.e. at ecliptic longitude lonEcliptic + 180. The pole (Mars: 352.9, 63.28) must end
		// on +Z, and a point in the planet's equatorial plane at declination 0.
		double lonEcliptic = 100, lambdaRot = 352.9, betaRot = 63.28;
		// +X lies at ecliptic longitude lonEcliptic + 180, so the pole's azimuth in this frame is
		// 352.9 - 100 - 180 = 72.9 degrees.
		double lonInFrame = Math.toRadians(lambdaRot - lonEcliptic - 180);
		double lat = Math.toRadians(betaRot);
		Point3DCartesian pole = new Point3DCartesian(Math.cos(lat) * Math.cos(lonInFrame),
			Math.cos(lat) * Math.sin(lonInFrame), Math.sin(lat));
		// Rotating the frame by 252.9 about Z moves the azimuth from 72.9 to 72.9 - 252.9 = -180.
		// The pole then lies in the X-Z plane at latitude 63.28 on the -X side.
		pole.rotateAxis(Point3DCartesian.Axis.Z, lambdaRot - lonEcliptic,
			Point3DCartesian.AngularUnits.DEGREES);
		// Turning about Y by -26.72 (that is, -(90 - 63.28)) lifts the pole onto +Z, so phi is
		// measured from +Z and is 0 there.
		pole.rotateAxis(Point3DCartesian.Axis.Y, -(90.0 - betaRot),
			Point3DCartesian.AngularUnits.DEGREES);
		assertEquals(0.0, pole.getPhi(), 1e-9);

		// Rotating the frame by +90 about Z moves a point from azimuth 30 to -60.
		Point3DCartesian p = new Point3DCartesian(Math.cos(Math.toRadians(30)),
			Math.sin(Math.toRadians(30)), 0);
		p.rotateAxis(Point3DCartesian.Axis.Z, 90, Point3DCartesian.AngularUnits.DEGREES);
		assertEquals(-60.0, p.getTheta(), 1e-9);
		assertEquals(90.0, p.getPhi(), 1e-9);
	}
}
