/*
 * Checks EarthTime's solar geometry and its text output at an equinox and a solstice, plus one
 * instant near the yearly peak of the equation of time. The checks cover the subsolar point, the
 * equation of time, solar longitude, declination, distance and the season names for both
 * hemispheres. Date and time strings are checked in UT. The local zone description is rebuilt from
 * the JVM default TimeZone at the same instant, so the test passes in any zone.
 */
package gov.nasa.giss.time.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.nasa.giss.math.PointLL;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class EarthTimeTest {

	/** March equinox 2020-03-20 03:50 UTC. */
	@Test
	void equinoxSubsolarPointEquationOfTimeStringsAndDistance() {
		long millis = Instant.parse("2020-03-20T03:50:00Z").toEpochMilli();
		EarthTime earth = new EarthTime(millis);

		// The Sun is on the equator, over 124.4 deg E (west-positive 235.6); the Sun runs
		// about 7.4 minutes behind mean time; Earth is 0.9959 AU from it.
		PointLL subsolar = earth.getSubsolarPoint();
		assertEquals(0.0, subsolar.getLat(), 0.01);
		assertEquals(235.64, subsolar.getLon(), 0.05);
		// A negative value means true solar time is behind mean time, here by about 7.43 minutes;
		// getEOTHours returns hours, hence the factor 60.
		assertEquals(-7.43, earth.getEOTHours() * 60.0, 0.05);
		assertEquals(0.0, earth.getSolarLongitude(), 0.01);
		assertEquals("NH Vernal Equinox", earth.getSeason(true));
		assertEquals(0.99590, earth.getDistanceToSun(DistanceUnits.AU), 1e-4);
		// At about 8.317 light-minutes per AU, 0.9959 AU gives 8.283 light-minutes.
		assertEquals(8.283, earth.getDistanceToSun(DistanceUnits.LIGHTMIN), 1e-3);

		assertEquals("03:50 UT", earth.getTimeStringMinutes(false));
		assertEquals("03:50:00 UT", earth.getTimeStringSeconds(false));
		assertEquals("03:50:00", earth.getTimeStringSeconds(false, false));
		assertEquals("2020-03-20", earth.getDateString(false, false));
		// The second flag selects year and day-of-year form: 31 + 29 + 20 puts this day at 80.
		assertEquals("2020-080", earth.getDateString(false, true));
		assertEquals("UT", earth.getZoneDescription(false));

		// Local zone: the JVM default, with its offset at that instant
		TimeZone zone = TimeZone.getDefault();
		int offsetMin = zone.getOffset(millis) / 60000;
		// getOffset includes daylight saving at that instant, and the short display name is chosen
		// with the same daylight flag, so name and offset agree in the expected text.
		String name = zone.getDisplayName(zone.inDaylightTime(new java.util.Date(millis)), TimeZone.SHORT);
		assertEquals(String.format("%s (UT%s%02d:%02d)", name, offsetMin < 0 ? "-" : "+",
			Math.abs(offsetMin) / 60, Math.abs(offsetMin) % 60), earth.getZoneDescription(true));
	}

	/** June solstice 2020-06-20 21:44 UTC; early November the equation of time peaks near +16.4 min. */
	@Test
	void solsticeDeclinationAndNovemberEquationOfTime() {
		EarthTime earth = new EarthTime(Instant.parse("2020-06-20T21:44:00Z").toEpochMilli());
		assertEquals(23.44, earth.getSolarDeclination(), 0.01);
		assertEquals("NH Summer Solstice", earth.getSeason(true));
		// Season names follow the hemisphere: the northern summer solstice is reported as the
		// southern winter solstice.
		assertEquals("SH Winter Solstice", earth.getSeason(false));

		earth.setMillis(Instant.parse("2021-11-03T12:00:00Z").toEpochMilli());
		assertEquals(16.45, earth.getEOTHours() * 60.0, 0.1);
		assertEquals(-15.2, earth.getSolarDeclination(), 0.2);
	}
}
