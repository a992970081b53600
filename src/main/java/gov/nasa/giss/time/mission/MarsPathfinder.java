/*
 * Supplies Pathfinder's name, ID, published site and landing time to MarsLanderTime; its count
 * starts at sol 1, so the landing sol reads as 1.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of Mars Pathfinder, landed 1997-07-04 16:56:55 UTC at 19.13&deg;N,
 * 326.78&deg;E (Ares Vallis). Pathfinder counted the landing sol as sol 1.
 */
public class MarsPathfinder
	extends MarsLanderTime
{
	/** Landing time, 1997-07-04T16:56:55Z. */
	private static final long LANDING_MILLIS = 868035415000L;


	/**
	 * Constructor.
	 *
	 * @param mtime the Mars clock to follow
	 */
	public MarsPathfinder(MarsTime mtime)
	{
		super("Mars Pathfinder", MarsLanderID.MPF, 19.13, 326.78, LANDING_MILLIS, 1, mtime);
	}
}
