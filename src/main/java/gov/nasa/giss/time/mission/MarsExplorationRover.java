/*
 * Chooses between the two rovers with a boolean. The public constructor checks the ID through
 * isFirstOf, which throws for any other lander before the superclass runs. The private constructor
 * then picks the name, published site and landing time from that flag. Both rovers number their
 * landing sol 1.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of the Mars Exploration Rovers. Each rover counted its landing sol as sol 1.
 * <ul>
 * <li>MERA (Spirit): landed 2004-01-04 04:26 UTC at 14.57&deg;S, 175.47&deg;E (Gusev crater).</li>
 * <li>MERB (Opportunity): landed 2004-01-25 04:54 UTC at 1.95&deg;S, 354.47&deg;E (Meridiani Planum).</li>
 * </ul>
 */
public class MarsExplorationRover
	extends MarsLanderTime
{
	/**
	 * Constructor.
	 *
	 * @param landerID MERA or MERB
	 * @param mtime the Mars clock to follow
	 */
	public MarsExplorationRover(MarsLanderID landerID, MarsTime mtime)
	{
		this(landerID, isFirstOf(landerID, MarsLanderID.MERA, MarsLanderID.MERB,
			"Mars Exploration Rover"), mtime);
	}


	/**
	 * Spacecraft event times 2004-01-04T04:26Z and 2004-01-25T04:54Z: the signals reached Earth
	 * at 04:35 and 05:05 UTC, about 9.5 and 11 light-minutes later.
	 */
	private MarsExplorationRover(MarsLanderID landerID, boolean mera, MarsTime mtime)
	{
		super(mera ? "Spirit" : "Opportunity", landerID, mera ? -14.5684 : -1.9462,
			mera ? 175.4726 : 354.4734, mera ? 1073190360000L : 1075006440000L, 1, mtime);
	}
}
