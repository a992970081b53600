/*
 * Huygens mission time, with most behavior empty: millisecond changes are ignored, update and
 * timeChanged do nothing, and setPlanetTime only stores a TitanTime reference.
 */
package gov.nasa.giss.time.mission;

import gov.nasa.giss.time.TimeEvent;
import gov.nasa.giss.time.planet.AbstractPlanetTime;
import gov.nasa.giss.time.planet.TitanTime;

/**
 * Not implemented yet.
 */
public class TitanHuygens extends MissionTime {
	/** Huygens launch date. */
	private static final long HUY_LAUNCH = 10552679270000L;
	/**
	 * Set only by setPlanetTime; a null argument clears it.
	 */
	@SuppressWarnings("unused")
	private TitanTime titanTime_;
	
	/**
	 * Constructor.
	 */
	public TitanHuygens () {
	    super("Huygens");
	}

	@Override
	public void setMillis (long millis) {
	    
	    // Ignore milliseconds setting.
	    
	}

    @Override
    public void setPlanetTime (AbstractPlanetTime ptime) {
        if (ptime == null) {
            titanTime_ = null;
        } else {
            // Any other AbstractPlanetTime subclass is rejected before assignment, so the field
            // holds either null or a TitanTime.
            if (!(ptime instanceof TitanTime)) {
                throw new IllegalArgumentException("Must specify a TitanTime object");
            }
            titanTime_ = (TitanTime) ptime;
        }
    }

	@Override
	protected void update() {
	}

	@Override
	public void timeChanged (TimeEvent e) {
	}

}
