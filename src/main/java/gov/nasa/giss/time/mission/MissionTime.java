/*
 * Links a mission to at most one planet clock as its TimeListener. Subclasses put their computing
 * in update, which runs when a clock is attached and on each timeChanged. setMillis only forwards
 * the time to the clock, so the mission's values change through the clock's notification, not
 * directly.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.TimeEvent;
import gov.nasa.giss.time.TimeListener;
import gov.nasa.giss.time.planet.AbstractPlanetTime;

/**
 * Base class for a mission clock that follows a planet clock: whenever the planet clock's time
 * is set, the mission recomputes its own values (such as its sol number).
 */
public abstract class MissionTime
	implements TimeListener
{
	/** Mission name. */
	private final String name_;

	/** The planet clock this mission follows; null if none. */
	protected AbstractPlanetTime planetTime_;


	/**
	 * Constructor.
	 *
	 * @param missionName the mission name, e.g. "Huygens"
	 */
	public MissionTime(String missionName)
	{
		name_ = missionName;
	}


	/**
	 * @return the mission name
	 */
	public String getName()
	{
		return name_;
	}


	/**
	 * Set the time of the planet clock this mission follows, which in turn updates this mission.
	 * Does nothing when no planet clock is set.
	 *
	 * @param millis milliseconds since 1970-01-01T00:00Z
	 */
	public void setMillis(long millis)
	{
		if (planetTime_ != null)
		{
			planetTime_.setMillis(millis);
		}
	}


	/**
	 * @return the planet clock this mission follows; null if none
	 */
	public AbstractPlanetTime getPlanetTime()
	{
		return planetTime_;
	}


	/**
	 * Set the planet clock this mission follows. The mission stops listening to the old clock,
	 * listens to the new one and updates itself.
	 *
	 * @param ptime the planet clock; null to clear it
	 */
	public void setPlanetTime(AbstractPlanetTime ptime)
	{
		// Unregistering first keeps the old clock from calling update on a mission that no longer
		// follows it.
		if (planetTime_ != null)
		{
			planetTime_.removeTimeListener(this);
		}
		planetTime_ = ptime;
		if (planetTime_ != null)
		{
			planetTime_.addTimeListener(this);
			// Runs at once so the values match the new clock without waiting for a time change;
			// subclass fields used by update must be set before this is called.
			update();
		}
	}


	/**
	 * Recompute the mission values from the planet clock.
	 */
	protected abstract void update();


	/**
	 * Called when the planet clock's time is set; updates the mission values.
	 *
	 * @param e the event
	 */
	@Override
	public void timeChanged(TimeEvent e)
	{
		update();
	}
}
