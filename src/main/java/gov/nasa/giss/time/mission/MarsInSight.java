/*
 * Supplies InSight's name, ID, published site and landing time to MarsLanderTime, which does all
 * the computing; the landing sol is numbered 0.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of InSight, landed 2018-11-26 19:44:52 UTC at 4.50&deg;N, 135.62&deg;E
 * (Elysium Planitia). InSight counted the landing sol as sol 0.
 */
public class MarsInSight
	extends MarsLanderTime
{
	/** Landing time, 2018-11-26T19:44:52Z. */
	private static final long LANDING_MILLIS = 1543261492000L;


	/**
	 * Constructor.
	 *
	 * @param mtime the Mars clock to follow
	 */
	public MarsInSight(MarsTime mtime)
	{
		super("InSight", MarsLanderID.NSYT, 4.5024, 135.6234, LANDING_MILLIS, 0, mtime);
	}
}
