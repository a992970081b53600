/*
 * Checks JulianDate's conversion of epoch milliseconds into Julian dates on the UT and TT scales.
 * ttMinusUtc takes both Julian dates of one instant and scales their difference from days to
 * seconds, which lets the tests read the leap-second steps and the smooth values before the table
 * at chosen instants.
 */
package gov.nasa.giss.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class JulianDateTest {

	private static double ttMinusUtc(String utc) {
		JulianDate jd = new JulianDate(Instant.parse(utc).toEpochMilli());
		return (jd.getJulianDateTT() - jd.getJulianDateUT()) * 86400.0;
	}

	@Test
	void j2000EpochInUtAndTt() {
		JulianDate jd = new JulianDate(946728000000L);
		assertEquals(2451545.0, jd.getJulianDateUT(), 1e-9);
		// TT runs 64.184 s ahead of UT here, and 64.184 / 86400 is 0.000743 days; the day count
		// from J2000 is measured on the TT scale, so it shows the same value.
		assertEquals(2451545.000743, jd.getJulianDateTT(), 1e-6);
		assertEquals(0.000743, jd.getDaysSinceJ2000(), 1e-6);
	}

	@Test
	void leapSecondsStepAtTheirBoundariesOnly() {
		// 2017-01-01: TAI - UTC went from 36 s to 37 s
		assertEquals(68.184, ttMinusUtc("2016-12-31T23:59:59.999Z"), 1e-3);
		assertEquals(69.184, ttMinusUtc("2017-01-01T00:00:00Z"), 1e-3);
		assertEquals(69.184, ttMinusUtc("2035-06-01T00:00:00Z"), 1e-3);
		// 1981-07-01 (a July step): 19 s to 20 s
		assertEquals(51.184, ttMinusUtc("1981-06-30T23:59:59Z"), 1e-3);
		assertEquals(52.184, ttMinusUtc("1981-07-01T00:00:00Z"), 1e-3);
		// Before 1972 Delta T runs on smoothly into the table's first value, 42.184 s
		assertEquals(42.184, ttMinusUtc("1972-01-01T00:00:00Z"), 1e-3);
		assertEquals(42.2, ttMinusUtc("1971-12-31T00:00:00Z"), 0.1);
		assertEquals(29.07, ttMinusUtc("1950-01-01T00:00:00Z"), 0.01);
	}
}
