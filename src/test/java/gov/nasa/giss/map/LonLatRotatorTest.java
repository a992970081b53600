/*
 * Checks LonLatRotator, which moves a chosen point to lon 0, lat 0 and can turn the sphere about
 * it by a third angle, against hand-worked points and its own inverse, and checks MapUtils'
 * longitude normalisation at the edges of each range.
 */
package gov.nasa.giss.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LonLatRotatorTest
{
	private static final double EPS = 1e-9;

	@Test
	void rotatesToNewCentreAndBack()
	{
		LonLatRotator r = new LonLatRotator(16.5, 42);
		assertArrayEquals(new double[]{0, 0}, r.rotate(16.5, 42), EPS);
		// the old north pole lies on the new centre meridian, 90 - 42 degrees north of the centre
		assertArrayEquals(new double[]{0, 48}, r.rotate(123, 90), EPS);
		double[] p = r.rotate(-120, -33);
		assertArrayEquals(new double[]{-120, -33}, r.inverse(p[0], p[1]), EPS);

		// the third angle turns about the centre: what lay north of it then lies east of it
		LonLatRotator r3 = new LonLatRotator(15, -70, 90);
		assertArrayEquals(new double[]{0, 0}, r3.rotate(15, -70), EPS);
		assertArrayEquals(new double[]{10, 0}, r3.rotate(15, -60), EPS);
		p = r3.rotate(170, 60);
		assertArrayEquals(new double[]{170, 60}, r3.inverse(p[0], p[1]), EPS);

		// setAngles reuses the same rotator: with the centre at lon 100 on the equator, a point 10
		// degrees west of it lands at lon -10.
		r.setAngles(100, 0);
		assertArrayEquals(new double[]{-10, 0}, r.rotate(90, 0), EPS);
	}

	@Test
	void normalisesLongitudes()
	{
		// Each range keeps only one of its ends: 180 becomes -180, 720 becomes 0, and -π becomes
		// π; -541 plus two turns of 360 gives 179.
		assertEquals(-170.0, MapUtils.normalizeMP180(190), EPS);
		assertEquals(-180.0, MapUtils.normalizeMP180(180), EPS);
		assertEquals(179.0, MapUtils.normalizeMP180(-541), EPS);
		assertEquals(270.0, MapUtils.normalize360(-90), EPS);
		assertEquals(0.0, MapUtils.normalize360(720), EPS);
		assertEquals(Math.PI, MapUtils.normalizeTwoPi(-Math.PI), EPS);
	}
}
