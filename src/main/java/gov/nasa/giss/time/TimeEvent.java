/*
 * Carries only its source, the clock that changed; listeners read the new values from that clock.
 */
package gov.nasa.giss.time;

import java.util.EventObject;

/**
 * Tells a {@link TimeListener} that the time of a clock has been set.
 */
public class TimeEvent
	extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param source the clock whose time changed
	 */
	public TimeEvent(Object source)
	{
		super(source);
	}
}
