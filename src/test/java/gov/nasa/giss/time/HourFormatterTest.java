/*
 * Checks that HourFormatter turns decimal hours, or separate hour, minute, second and millisecond
 * fields, into zero-padded clock text cut off at the requested unit, with an optional prefix and
 * suffix joined by spaces, and that it rejects negative hours.
 */
package gov.nasa.giss.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HourFormatterTest {

	@Test
	void truncatesToTheSmallestUnit() {
		assertEquals("05:30", HourFormatter.format(5.5, TimeUnits.MINUTES, null, null));
		assertEquals("23:59 LMST", HourFormatter.format(23.99999, TimeUnits.MINUTES, null, "LMST"));
		// 11.68079 h is 11 h 40.8474 min, or 40 min 50.84 s, so truncation shows 50 seconds, not
		// 51.
		assertEquals("11:40:50", HourFormatter.format(11.68079, TimeUnits.SECONDS, null, null));
		// Rounding error just under a whole value does not lose a unit
		assertEquals("06:00:00", HourFormatter.format(6.0 - 1e-13, TimeUnits.SECONDS, null, null));
		assertEquals("T 12:20:44.444", HourFormatter.format(12.3456789, TimeUnits.MILLISECONDS, "T", null));
		assertEquals("07:05:09 UT", HourFormatter.format(7, 5, 9, 0, TimeUnits.SECONDS, null, "UT"));
		assertThrows(IllegalArgumentException.class,
			() -> HourFormatter.format(-0.5, TimeUnits.MINUTES, null, null));
	}
}
