/*
 * Connects the macOS application menu and Finder events to the program through java.awt.Desktop.
 * initiate checks the platform, then installs only the handlers whose Desktop action is supported.
 * About and Preferences show the shared windows, Quit saves the preferences before quitting, and
 * each opened file goes to the menu bar's image opener.
 */
package gov.nasa.giss.projector.macos;

import gov.nasa.giss.projector.about.GpAboutFrame;
import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.prefsui.GpPreferencesFrame;
import gov.nasa.giss.projector.util.GpPrefsSaver;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * macOS application menu and Finder integration through java.awt.Desktop:
 * About, Preferences and Quit in the application menu, and files opened
 * from the Finder (or dropped on the Dock icon) shown in a map window.
 */
public final class GpMacApplication {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());

	private GpMacApplication() {
		// no instances
	}

	/**
	 * Install the application handlers. Call once, at start-up, on macOS.
	 * @throws UnsupportedOperationException if not on macOS or Desktop is not supported
	 */
	public static void initiate() throws Exception {
		if (!PlatformUtils.isMacintosh())
			throw new UnsupportedOperationException("Only for macOS");
		if (!Desktop.isDesktopSupported())
			throw new UnsupportedOperationException("java.awt.Desktop is not supported");
		Desktop desktop = Desktop.getDesktop();

		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			// Window work is passed to the Swing event thread with invokeLater rather than run on
			// whatever thread calls the handler.
			desktop.setAboutHandler(e -> EventQueue.invokeLater(
					() -> GpAboutFrame.getSharedInstance().reveal()));
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(e -> EventQueue.invokeLater(
					() -> GpPreferencesFrame.getSharedInstance().reveal()));
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			// There is no quit watcher on macOS, so this is where the preferences are written
			// last.
			desktop.setQuitHandler((e, response) -> {
				// Saving runs on the calling thread before performQuit, so the preferences are
				// written before the quit goes ahead.
				GpPrefsSaver.saveNow();
				response.performQuit();
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(e -> {
				for (File f : e.getFiles()) {
					LOGGER.debug("Open {}", f);
					// Each file is queued on its own, so files dropped together open one after
					// another on the event thread.
					EventQueue.invokeLater(() -> GpMenuBar.openImage(null, f));
				}
			});
		}
	}
}
