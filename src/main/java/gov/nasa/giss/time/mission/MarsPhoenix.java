/*
 * Supplies Phoenix's name, ID, published far-north site and landing time to MarsLanderTime, which
 * computes everything; the landing sol is numbered 0.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of Phoenix, landed 2008-05-25 23:38:24 UTC at 68.22&deg;N, 234.25&deg;E
 * (Vastitas Borealis). Phoenix counted the landing sol as sol 0.
 */
public class MarsPhoenix
	extends MarsLanderTime
{
	/** Landing time, 2008-05-25T23:38:24Z. */
	private static final long LANDING_MILLIS = 1211758704000L;


	/**
	 * Constructor.
	 *
	 * @param mtime the Mars clock to follow
	 */
	public MarsPhoenix(MarsTime mtime)
	{
		super("Phoenix", MarsLanderID.PHX, 68.22, 234.25, LANDING_MILLIS, 0, mtime);
	}
}
