/*
 * Polls the application's windows on a timer thread. When shouldQuit finds neither a visible map
 * frame nor a showing dialog, it cancels itself, saves the preferences and exits.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.projector.map.GpMapFrame;

import java.awt.Dialog;
import java.awt.Window;
import java.lang.invoke.MethodHandles;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task that ends the program once no map window is left: it saves the
 * preferences and exits the JVM, which the non-daemon timers would
 * otherwise keep running. GProjector runs it every 5 seconds on platforms
 * other than macOS, where the application stays open without windows.
 * <p>
 * While a dialog is showing (for example the image options asked for before
 * the first map window opens) the program is not quit.
 */
public class GpQuitWatcher extends TimerTask
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public GpQuitWatcher()
	{
		super();
	}

	@Override
	public void run()
	{
		if (!shouldQuit(Window.getWindows()))
			return;
		LOGGER.debug("No map window left; quitting");
		// Cancelling first keeps the timer from running this check again while the save is in
		// progress.
		cancel();
		GpPrefsSaver.saveNow();
		System.exit(0);
	}

	/**
	 * @param windows the application's windows
	 * @return true if no map window is visible and no dialog is showing
	 */
	static boolean shouldQuit(Window[] windows)
	{
		for (Window w : windows)
			{
			// A map frame counts while it is visible; a dialog counts only while it is showing,
			// that is visible and on screen. An empty window array gives true.
			if ((w instanceof GpMapFrame) && w.isVisible())
				return false;
			if ((w instanceof Dialog) && w.isShowing())
				return false;
			}
		return true;
	}
}
