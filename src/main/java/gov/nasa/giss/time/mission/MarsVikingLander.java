/*
 * Serves both Viking landers. The public constructor checks the ID through isFirstOf, throwing for
 * any other lander, and the private one picks the name, published site and landing time from the
 * resulting flag. Both count the landing sol as 0.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of the Viking landers. Viking counted the landing sol as sol 0.
 * <ul>
 * <li>VL1: landed 1976-07-20 11:53:06 UTC at 22.27&deg;N, 312.05&deg;E (Chryse Planitia).</li>
 * <li>VL2: landed 1976-09-03 22:37:50 UTC at 47.64&deg;N, 134.29&deg;E (Utopia Planitia).</li>
 * </ul>
 */
public class MarsVikingLander
	extends MarsLanderTime
{
	/**
	 * Constructor.
	 *
	 * @param landerID VL1 or VL2
	 * @param mtime the Mars clock to follow
	 */
	public MarsVikingLander(MarsLanderID landerID, MarsTime mtime)
	{
		this(landerID, isFirstOf(landerID, MarsLanderID.VL1, MarsLanderID.VL2, "Viking lander"),
			mtime);
	}


	/**
	 * Landing times 1976-07-20T11:53:06Z and 1976-09-03T22:37:50Z.
	 */
	private MarsVikingLander(MarsLanderID landerID, boolean vl1, MarsTime mtime)
	{
		super(vl1 ? "Viking Lander 1" : "Viking Lander 2", landerID, vl1 ? 22.27 : 47.64,
			vl1 ? 312.05 : 134.29, vl1 ? 206711586000L : 210638270000L, 0, mtime);
	}
}
