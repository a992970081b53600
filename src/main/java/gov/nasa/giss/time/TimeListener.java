package gov.nasa.giss.time;

import java.util.EventListener;

/**
 * Listener for changes to the time of a clock.
 */
public interface TimeListener
	extends EventListener
{
	/**
	 * Called after the clock has recomputed every value for its new time.
	 *
	 * @param e the event, whose source is the clock
	 */
	public void timeChanged(TimeEvent e);
}
