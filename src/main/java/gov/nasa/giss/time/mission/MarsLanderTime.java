/*
 * Fixes the site and the landing sol once in the constructor, then follows a MarsTime.
 * setPlanetTime registers this object as the clock's listener and calls update, and every later
 * timeChanged calls update again. update recomputes the local sol date and mission sol from the
 * clock, while the time-of-day methods ask the clock directly for the time at the site's west
 * longitude. Only a MarsTime, or null, may be attached.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.ClockType;
import gov.nasa.giss.time.TimeUnits;
import gov.nasa.giss.time.planet.AbstractPlanetTime;
import gov.nasa.giss.time.planet.MarsTime;

/**
 * Mission clock of a Mars lander: the mission sol number and the local time at the landing
 * site, computed from the {@link MarsTime} it follows.
 * <p>
 * Sols are counted at the site in mean solar time: the local Mars sol date is
 * MSD &minus; &lambda;<sub>W</sub>/360, and the sol that contained the landing is the mission's
 * first sol (0 or 1, as the mission numbered it).
 */
public abstract class MarsLanderTime
	extends MissionTime
{
	/** Lander ID. */
	private final MarsLanderID landerID_;

	/** Landing site latitude, planetographic degrees north. */
	private final double latitude_;

	/** Landing site longitude, planetographic degrees west. */
	private final double longitude_;

	/** Landing time, milliseconds since 1970-01-01T00:00Z. */
	private final long landingMillis_;

	/** Number the mission gave to the landing sol. */
	private final int firstSol_;

	/** Whole local sol date of the landing sol. */
	private final double landingSolDate_;

	/** Local sol date at the site for the current time. */
	private double localSolDate_;

	/** Mission sol number for the current time. */
	private int missionSol_;


	/**
	 * Constructor.
	 *
	 * @param name the mission name
	 * @param landerID the lander ID
	 * @param latPC landing site latitude, planetocentric degrees north (as published)
	 * @param lonEast landing site longitude, degrees east (as published)
	 * @param landingMillis landing time (spacecraft event time, UTC), ms since 1970
	 * @param firstSol number of the landing sol in the mission's count
	 * @param mtime the Mars clock to follow
	 */
	protected MarsLanderTime(String name, MarsLanderID landerID, double latPC, double lonEast,
		long landingMillis, int firstSol, MarsTime mtime)
	{
		super(name);

		// A separate MarsTime at the landing instant supplies the landing sol date and the
		// latitude conversion; it is not the clock being followed.
		MarsTime landing = new MarsTime(landingMillis);
		landerID_ = landerID;
		latitude_ = landing.transformLat2PG(latPC);
		// Converts east to west: 137.4417 E becomes 222.5583 W, and an east longitude of 0 would
		// give 360.
		longitude_ = 360.0 - lonEast;
		landingMillis_ = landingMillis;
		firstSol_ = firstSol;
		// Must come after longitude_ is set, since getLocalSolDate uses it, and before
		// setPlanetTime, whose update subtracts it.
		landingSolDate_ = Math.floor(getLocalSolDate(landing));

		setPlanetTime(mtime);
	}


	/**
	 * For a class that covers two landers: tells which of the two an ID is.
	 *
	 * @param landerID the ID given
	 * @param first the first lander of the class
	 * @param second the second lander of the class
	 * @param kind what the two landers are, for the message
	 * @return true for the first lander, false for the second
	 * @throws IllegalArgumentException if the ID is neither
	 */
	protected static boolean isFirstOf(MarsLanderID landerID, MarsLanderID first,
		MarsLanderID second, String kind)
	{
		// Evaluated inside the this(...) call, so a wrong ID fails before any superclass work.
		if (landerID != first && landerID != second)
		{
			throw new IllegalArgumentException("Not a " + kind + ": " + landerID);
		}
		return landerID == first;
	}


	/**
	 * Only a MarsTime (or null) is accepted.
	 */
	@Override
	public void setPlanetTime(AbstractPlanetTime ptime)
	{
		if (ptime != null && !(ptime instanceof MarsTime))
		{
			throw new IllegalArgumentException("Must specify a MarsTime object");
		}
		super.setPlanetTime(ptime);
	}


	@Override
	protected void update()
	{
		// With no clock attached, the last computed values stay as they are.
		if (planetTime_ == null)
		{
			return;
		}
		localSolDate_ = getLocalSolDate((MarsTime) planetTime_);
		// Counts whole local sols since the landing sol, offset by the mission's number for that
		// sol. With a landing local sol date of 49269.7 (floor 49269) and a current one of
		// 49300.2, a mission starting at 0 is on sol 31. Any time before the landing sol gives a
		// negative number.
		missionSol_ = (int) (Math.floor(localSolDate_) - landingSolDate_) + firstSol_;
	}


	/**
	 * Mars sol date at the site's longitude.
	 */
	private double getLocalSolDate(MarsTime mtime)
	{
		// Subtracts the west longitude as a fraction of a sol, for example 222.5583 / 360, about
		// 0.6182.
		return mtime.getSolDate() - longitude_ / 360.0;
	}


	/**
	 * @return the lander ID
	 */
	public MarsLanderID getLanderID()
	{
		return landerID_;
	}


	/**
	 * @return landing site latitude, planetographic degrees north
	 */
	public double getLatitude()
	{
		return latitude_;
	}


	/**
	 * @return landing site longitude, planetographic degrees west
	 */
	public double getLongitude()
	{
		return longitude_;
	}


	/**
	 * @return landing time, milliseconds since 1970-01-01T00:00Z
	 */
	public long getLandingMillis()
	{
		return landingMillis_;
	}


	/**
	 * @return the number the mission gave to its landing sol (0 or 1)
	 */
	public int getFirstSol()
	{
		return firstSol_;
	}


	/**
	 * @return the mission sol number at the current time; negative before the landing sol
	 */
	public int getMissionSol()
	{
		return missionSol_;
	}


	/**
	 * @return the Mars sol date at the site's longitude (mean solar)
	 */
	public double getLocalSolDate()
	{
		return localSolDate_;
	}


	/**
	 * Local time at the landing site.
	 *
	 * @param ctype the clock, e.g. MEAN_SOLAR (LMST) or TRUE_SOLAR (LTST)
	 * @return the time [0, 24) (hours)
	 */
	public double getTimeHours(ClockType ctype)
	{
		return getMarsTime().getTimeHours(longitude_, ctype);
	}


	/**
	 * Local time at the landing site as a string with the clock suffix, e.g. "14:02:51 LMST".
	 *
	 * @param ctype the clock
	 * @param smallest the smallest unit shown
	 * @return formatted time
	 */
	public String getTimeString(ClockType ctype, TimeUnits smallest)
	{
		return getMarsTime().getTimeString(longitude_, ctype, smallest, true);
	}


	/**
	 * The Mars clock; it must be set.
	 */
	private MarsTime getMarsTime()
	{
		// The clock is cleared by setPlanetTime(null); the time-of-day methods then throw instead
		// of reading stale values.
		if (planetTime_ == null)
		{
			throw new IllegalStateException("No MarsTime set");
		}
		return (MarsTime) planetTime_;
	}
}
