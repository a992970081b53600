/*
 * Checks the per-lander mission clocks that MarsTime hands out. getLanderTime caches one lander
 * object per ID and ties it to the MarsTime that created it. Time can be set through the lander or
 * through its planet clock, and each lander numbers sols from its own first sol, 0 or 1. Known
 * final-contact sols and Pathfinder's local landing time check the offsets. The second test checks
 * that lander classes refuse the wrong ID or a clock of another planet.
 */
package gov.nasa.giss.time.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.time.ClockType;
import gov.nasa.giss.time.TimeUnits;
import gov.nasa.giss.time.planet.EarthTime;
import gov.nasa.giss.time.planet.MarsTime;
import gov.nasa.giss.time.planet.TitanTime;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MarsLanderTimeTest {

	/** One mean solar day on Mars, ms. */
	private static final long SOL_MILLIS = 88775244L;

	private static long millis(String utc) {
		return Instant.parse(utc).toEpochMilli();
	}

	@Test
	void eachLanderCountsSolsFromItsLandingSol() {
		// MPF, MERA and MERB count from sol 1; the others count from sol 0.
		Map<MarsLanderID, Integer> firstSol = Map.of(MarsLanderID.VL1, 0, MarsLanderID.VL2, 0,
			MarsLanderID.MPF, 1, MarsLanderID.MERA, 1, MarsLanderID.MERB, 1,
			MarsLanderID.PHX, 0, MarsLanderID.MSL, 0, MarsLanderID.NSYT, 0);
		MarsTime mars = new MarsTime();
		for (MarsLanderID id : MarsLanderID.values()) {
			MarsLanderTime lander = mars.getLanderTime(id);
			// Repeated calls return the cached lander, and a lander taken from a fresh MarsTime
			// reports that MarsTime as its planet time, not the first one.
			assertSame(lander, mars.getLanderTime(id));
			MarsTime other = new MarsTime();
			assertSame(other, other.getLanderTime(id).getPlanetTime());
			assertEquals(id, lander.getLanderID());

			lander.setMillis(lander.getLandingMillis());
			assertEquals((int) firstSol.get(id), lander.getMissionSol(), id.toString());
			lander.setMillis(lander.getLandingMillis() + SOL_MILLIS);
			assertEquals(firstSol.get(id) + 1, lander.getMissionSol(), id.toString());
			assertTrue(lander.getTimeString(ClockType.MEAN_SOLAR, TimeUnits.MINUTES).endsWith(" LMST"));
		}

		// Published: Spirit and Opportunity last called home on sols 2210 and 5111, Pathfinder
		// on sol 83; Pathfinder landed before dawn, about 3 a.m. local true solar time.
		MarsLanderTime spirit = mars.getLanderTime(MarsLanderID.MERA);
		spirit.getPlanetTime().setMillis(millis("2010-03-22T12:00:00Z"));
		assertEquals(2210, spirit.getMissionSol());
		MarsLanderTime opportunity = mars.getLanderTime(MarsLanderID.MERB);
		opportunity.getPlanetTime().setMillis(millis("2018-06-10T12:00:00Z"));
		assertEquals(5111, opportunity.getMissionSol());
		MarsLanderTime pathfinder = mars.getLanderTime(MarsLanderID.MPF);
		pathfinder.setMillis(millis("1997-09-27T12:00:00Z"));
		assertEquals(83, pathfinder.getMissionSol());
		pathfinder.setMillis(pathfinder.getLandingMillis());
		// At the landing instant, true solar time must be within a quarter hour of 3.0, and the
		// longitude is the fixed value held for MPF.
		assertEquals(3.0, pathfinder.getTimeHours(ClockType.TRUE_SOLAR), 0.25);
		assertEquals(33.22, pathfinder.getLongitude(), 1e-9);
	}

	@Test
	void landersAndHuygensRejectTheWrongClock() {
		MarsTime mars = new MarsTime();
		// Each lander subclass accepts only its own IDs, so a Viking class given MSL and a rover
		// class given VL1 are both refused.
		assertThrows(IllegalArgumentException.class, () -> new MarsVikingLander(MarsLanderID.MSL, mars));
		assertThrows(IllegalArgumentException.class, () -> new MarsExplorationRover(MarsLanderID.VL1, mars));
		MarsLanderTime msl = new MarsScienceLaboratory(mars);
		assertThrows(IllegalArgumentException.class, () -> msl.setPlanetTime(new EarthTime()));
		// A refused setPlanetTime leaves the earlier Mars clock attached.
		assertSame(mars, msl.getPlanetTime());

		TitanHuygens huygens = new TitanHuygens();
		TitanTime titan = new TitanTime(0L);
		huygens.setPlanetTime(titan);
		assertThrows(IllegalArgumentException.class, () -> huygens.setPlanetTime(mars));
		huygens.setMillis(1000L);
		// Setting the lander's time leaves the attached TitanTime at 0 ms, and passing null
		// afterwards detaches the clock without error.
		assertEquals(0L, titan.getMillis());
		huygens.setPlanetTime(null);
	}
}
