package gov.nasa.giss.time.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.time.ClockType;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class PlanetTimeTest {

	private static long millis(String utc) {
		return Instant.parse(utc).toEpochMilli();
	}

	@Test
	void everyPlanetGivesSolarLongitudeSeasonAndSubsolarPoint() {
		long t = millis("2020-03-20T03:50:00Z");
		for (PlanetID pid : PlanetID.values()) {
			PlanetTime pt = new PlanetTime(pid, t);
			double ls = pt.getSolarLongitude();
			assertTrue(ls >= 0.0 && ls < 360.0, pid + " Ls " + ls);
			assertTrue(pt.getSeason(true).contains("NH "), pid + " " + pt.getSeason(true));
			assertTrue(pt.getSeason(false).contains("SH "), pid + " " + pt.getSeason(false));
			// The Sun stands over the north in northern spring and summer
			assertEquals(Math.signum(Math.sin(Math.toRadians(ls))),
				Math.signum(pt.getSubsolarPoint().getLat()), pid + " declination");
		}

		PlanetTime earth = new PlanetTime(PlanetID.EARTH, t);
		assertEquals(0.0, earth.getSolarLongitude(), 0.01);
		assertEquals("NH Vernal Equinox", earth.getSeason(true));

		// Mars by the planet series agrees with the Mars24 clock
		PlanetTime mars = new PlanetTime(PlanetID.MARS, t);
		MarsTime mars24 = new MarsTime(t);
		assertEquals(mars24.getSolarLongitude(), mars.getSolarLongitude(), 0.01);
		assertEquals(mars24.getSolarDeclination(), mars.getSolarDeclination(), 0.05);
		assertEquals(0.0, AbstractPlanetTime.normalize180(
			mars24.getSubsolarLongitude() - mars.getSubsolarLongitude()), 0.01);

		// Saturn: northern vernal equinox 2009-08-11, summer solstice 2017-05-24
		assertEquals(0.0, new PlanetTime(PlanetID.SATURN, millis("2009-08-11T00:00:00Z"))
			.getSubsolarPoint().getLat(), 0.2);
		assertEquals(90.0, new PlanetTime(PlanetID.SATURN, millis("2017-05-24T00:00:00Z"))
			.getSolarLongitude(), 0.5);

		// Uranus's orbit is tilted 0.77 degrees to the ecliptic, so its latitude stays within it
		for (int year = 2000; year < 2084; year += 7) {
			double lat = new PlanetTime(PlanetID.URANUS, millis(year + "-01-01T00:00:00Z"))
				.getHeliocentricLatitude();
			assertTrue(Math.abs(lat) < 0.78, year + " Uranus latitude " + lat);
		}
	}

	@Test
	void titanSeasonsFollowSaturnAndItsDayLasts15point969Days() {
		TitanTime equinox = new TitanTime(millis("2009-08-11T00:00:00Z"));
		assertEquals(0.0, AbstractPlanetTime.normalize180(equinox.getSolarLongitude()), 0.5);
		assertEquals(0.0, equinox.getSolarDeclination(), 0.3);

		TitanTime solstice = new TitanTime(millis("2017-05-24T00:00:00Z"));
		assertEquals(90.0, solstice.getSolarLongitude(), 0.5);
		assertEquals(26.7, solstice.getSolarDeclination(), 0.1);
		assertEquals("NH Summer Solstice", solstice.getSeason(true));
		assertEquals(10.06, solstice.getDistanceToSun(DistanceUnits.AU), 0.02);

		// One solar day: 1 / (1/15.945421 - 1/10759.22) days; a quarter of it is 6 Titan hours
		long day = Math.round(15.9690876 * 86400000.0);
		long t0 = millis("2010-01-01T00:00:00Z");
		TitanTime titan = new TitanTime(t0);
		double lmst = titan.getTimeHours(100.0, ClockType.MEAN_SOLAR);
		titan.setMillis(t0 + day / 4);
		assertEquals(AbstractPlanetTime.normalize24(lmst + 6.0),
			titan.getTimeHours(100.0, ClockType.MEAN_SOLAR), 1e-3);
		titan.setMillis(t0 + day);
		assertEquals(lmst, titan.getTimeHours(100.0, ClockType.MEAN_SOLAR), 1e-3);
		// True solar time differs from mean by the equation of time; noon where the Sun is overhead
		assertEquals(12.0, titan.getTimeHours(titan.getSubsolarLongitude(), ClockType.TRUE_SOLAR), 1e-9);
		assertTrue(Math.abs(titan.getEOTHours()) < 1.0);
	}
}
