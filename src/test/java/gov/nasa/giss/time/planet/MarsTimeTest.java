/*
 * Checks MarsTime against a worked example with known values at one instant. The chain runs from
 * the TT Julian date through the sol date, planetary and local clock times, solar longitude,
 * equation of time, seasons, subsolar point and distance to the Sun.
 */
package gov.nasa.giss.time.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.time.ClockType;
import gov.nasa.giss.time.TimeUnits;

import org.junit.jupiter.api.Test;

class MarsTimeTest {

	/**
	 * Worked example of the Mars24 algorithm (Allison and McEwen 2000, 2015 constants):
	 * 2000-01-06 00:00:00 UTC, at 184.702 degrees west.
	 */
	@Test
	void mars24WorkedExample() {
		MarsTime mars = new MarsTime(947116800000L);

		assertEquals(2451549.50074, mars.getJulianDateTT(), 1e-5);
		assertEquals(44795.99976, mars.getSolDate(), 1e-5);
		// At longitude 0 the planetary clock reads 23.99425 h; 0.99425 h is 59.655 min, which is
		// 59 min 39.3 s, shown as 23:59:39.
		assertEquals(23.99425, mars.getTimeHours(0.0, ClockType.PLANETARY), 1e-5);
		assertEquals("23:59:39 AMT", mars.getTimeStringSeconds(0.0, ClockType.PLANETARY, true));
		assertEquals(277.18758, mars.getSolarLongitude(), 1e-5);
		assertEquals(-0.34585, mars.getEOTHours(), 1e-5);
		assertEquals(11.68079, mars.getTimeHours(184.702, ClockType.MEAN_SOLAR), 1e-5);
		// True solar time is mean solar time plus the equation of time: 11.68079 - 0.34585 =
		// 11.33494.
		assertEquals(11.33494, mars.getTimeHours(184.702, ClockType.TRUE_SOLAR), 1e-5);
		assertEquals("11:20 LTST", mars.getTimeString(184.702, ClockType.TRUE_SOLAR, TimeUnits.MINUTES, true));
		assertEquals("Early NH Winter", mars.getSeason(true));
		assertEquals("Early SH Summer", mars.getSeason(false));

		PointLL subsolar = mars.getSubsolarPoint();
		// True solar time at 184.702 is 0.66506 h, or 9.976 degrees, before noon, so the Sun
		// stands overhead 9.976 degrees further east: 184.702 - 9.976 = 174.726 west.
		assertEquals(174.72600, subsolar.getLon(), 1e-4);
		assertEquals(-25.22826, subsolar.getLat(), 1e-4);
		assertEquals(1.39358, mars.getDistanceToSun(DistanceUnits.AU), 1e-5);
	}
}
