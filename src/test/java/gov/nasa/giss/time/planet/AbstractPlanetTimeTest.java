/*
 * Checks two shared services of AbstractPlanetTime: listener notification on setMillis, and the
 * static angle, hour and zone helpers. Each setMillis recomputes the derived values and then sends
 * every registered listener a TimeEvent whose source is the clock, so a listener can already read
 * the new sol date. Removing one listener, or all of them, stops its calls from the next setMillis
 * on.
 */
package gov.nasa.giss.time.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.time.ClockType;
import gov.nasa.giss.time.TimeEvent;
import gov.nasa.giss.time.TimeListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractPlanetTimeTest {

	@Test
	void settingTimeTellsEachListenerAfterRecomputing() {
		MarsTime mars = new MarsTime(0L);
		List<String> calls = new ArrayList<>();
		TimeListener first = e -> calls.add("first " + ((MarsTime) e.getSource()).getSolDate());
		TimeListener second = new TimeListener() {
			@Override
			public void timeChanged(TimeEvent e) {
				assertSame(mars, e.getSource());
				calls.add("second");
			}
		};
		mars.addTimeListener(first);
		mars.addTimeListener(second);

		// The first listener records getSolDate at the moment it is called; matching that record
		// to the value read afterwards shows that recomputation came before notification.
		mars.setMillis(947116800000L);
		// Each once, and only after the new values are in place (order is the list's own)
		assertEquals(2, calls.size());
		assertTrue(calls.containsAll(List.of("first " + mars.getSolDate(), "second")));
		assertEquals(44795.99976, mars.getSolDate(), 1e-5);

		mars.removeTimeListener(first);
		mars.setMillis(947116800001L);
		assertEquals(3, calls.size());
		mars.removeTimeListeners();
		mars.setMillis(0L);
		assertEquals(3, calls.size());
	}

	@Test
	void anglesAndHoursAreNormalised() {
		assertEquals(350.0, AbstractPlanetTime.normalize360(-10.0));
		assertEquals(0.0, AbstractPlanetTime.normalize360(360.0));
		assertEquals(10.0, AbstractPlanetTime.normalize360(730.0));
		// normalize180 maps into (-180, 180]: 190 becomes -170, while 180 stays 180.
		assertEquals(-170.0, AbstractPlanetTime.normalize180(190.0));
		assertEquals(180.0, AbstractPlanetTime.normalize180(180.0));
		assertEquals(23.0, AbstractPlanetTime.normalize24(-1.0));
		assertEquals(0.0, AbstractPlanetTime.normalize24(24.0));
		// Offsets are whole 15-degree zones, with west-positive longitudes giving negative
		// offsets: 100 / 15 is 6.67, which gives -7, while exactly 7.5 degrees still falls in zone
		// 0.
		assertEquals(-7, AbstractPlanetTime.getTimezoneOffset(100.0));
		assertEquals(0, AbstractPlanetTime.getTimezoneOffset(7.5));

		MarsTime mars = new MarsTime(947116800000L);
		// Zone of 100 deg W is AMT-7: 23:59:39 AMT at the prime meridian is 16:59 there
		assertEquals("16:59 AMT-7", mars.getTimeStringMinutes(100.0, ClockType.MEAN_ZONAL, true));
		// Converting 45 degrees planetocentric to planetographic and back returns 45; a latitude
		// beyond 90 is refused.
		assertEquals(45.0, mars.transformLat2PC(mars.transformLat2PG(45.0)), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> mars.transformLat2PG(90.5));
	}
}
