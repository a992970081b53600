/*
 * Passes Curiosity's mission name, ID, published site (its southern latitude as a negative number)
 * and landing time to MarsLanderTime; sols count from 0.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of Mars Science Laboratory (Curiosity), landed 2012-08-06 05:17:57 UTC at
 * 4.59&deg;S, 137.44&deg;E (Bradbury Landing, Gale crater). MSL counted the landing sol as sol 0.
 */
public class MarsScienceLaboratory
	extends MarsLanderTime
{
	/** Landing time, 2012-08-06T05:17:57Z. */
	private static final long LANDING_MILLIS = 1344230277000L;


	/**
	 * Constructor.
	 *
	 * @param mtime the Mars clock to follow
	 */
	public MarsScienceLaboratory(MarsTime mtime)
	{
		super("Mars Science Laboratory", MarsLanderID.MSL, -4.5895, 137.4417, LANDING_MILLIS, 0, mtime);
	}
}
