/*
 * Wraps GpPreferences.save in a TimerTask. run and the static saveNow share one path, so a timer
 * tick and a direct call behave alike, and neither lets an Exception escape.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.projector.prefs.GpPreferences;

import java.lang.invoke.MethodHandles;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task that writes the preferences file, so that settings survive a
 * crash or a forced quit. GProjector runs it every 45 seconds.
 */
public class GpPrefsSaver extends TimerTask
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public GpPrefsSaver()
	{
		super();
	}

	@Override
	public void run()
	{
		saveNow();
	}

	/**
	 * Write the preferences (including the projection parameters) now. A
	 * failure is logged and not thrown, since an exception would end the
	 * timer that runs this task.
	 *
	 * @return true if the file was written
	 */
	public static boolean saveNow()
	{
		try
			{
			LOGGER.trace("Saving preferences");
			return GpPreferences.getSharedInstance().save();
			}
		catch (Exception exc)
			{
			LOGGER.warn("Could not save preferences: {}", exc.toString());
			// The stack trace goes to standard error only when debug logging is on; otherwise the
			// warning holds just the exception text.
			if (LOGGER.isDebugEnabled())
				exc.printStackTrace();
			return false;
			}
	}
}
