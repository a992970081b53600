/*
 * Checks the update check end to end: Help > Check for Updates against a local server run as a
 * separate Java process, and the quiet check at start against a port where nothing listens. The
 * menu test rewrites the server's record file between checks and reads the message window each
 * check shows; the start test reads the three preferences the check writes. A third test covers
 * the version comparison alone.
 */
package gov.nasa.giss.projector.util;

import static gov.nasa.giss.projector.GpTestSupport.JAVA;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.ui.GpFrame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import java.awt.Window;

import org.junit.jupiter.api.Test;

/**
 * Check for Updates against the stand-in update server (stubs/VersionServer.java), and the
 * quiet check at start. Needs a display.
 */
class GpVersionUtilsTest {

	@Test
	void userIsToldOfNewerVersionOfCurrentVersionAndOfFailure() throws Exception {
		Path record = Files.createTempFile("latest", ".txt");
		// Started with port 0 and the record file's path; its first output line announces the URL
		// it serves, read next, and stderr is merged into the same stream.
		Process server = new ProcessBuilder(JAVA, "stubs/VersionServer.java", "0", record.toString())
			.redirectErrorStream(true).start();
		try {
			String url = new BufferedReader(new InputStreamReader(server.getInputStream()))
				.readLine().replaceFirst("^listening on ", "");
			// Set before the frame and menu are built, so every check below goes to this server.
			System.setProperty(GpVersionUtils.URL_PROPERTY, url);
			GpFrame frame = new GpFrame("test");
			SwingUtilities.invokeAndWait(() -> frame.setGpMenuBar(new GpMenuBar(frame)));

			// Rewriting the record file sets what the server answers at the next check.
			Files.writeString(record, "version=99.0\nbuild-date=2027-01-01\n");
			String told = checkFromMenu(frame);
			assertTrue(told.contains("newer version") && told.contains("99.0"), told);

			// The record echoes the program's own version and build date, which counts as up to
			// date.
			Files.writeString(record, "version=" + GpProperties.VERSION_PROPS.getString("version")
				+ "\nbuild-date=" + GpProperties.VERSION_PROPS.getString("build-date") + "\n");
			told = checkFromMenu(frame);
			assertTrue(told.contains("up to date"), told);

			// With the server gone the check cannot connect, and from the menu the user is told of
			// the failure.
			server.destroy();
			server.waitFor();
			told = checkFromMenu(frame);
			assertTrue(told.contains("failed"), told);
			SwingUtilities.invokeAndWait(frame::dispose);
		} finally {
			// Repeated in finally so the server process is ended even when an assertion fails
			// first.
			server.destroy();
		}
	}

	@Test
	void dueCheckAtStartIsQuietAndMovesTheNextCheckOn() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a port that was free, where nothing
		// answers.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Nothing answers there, and at start that is no news for the user.
		System.setProperty(GpVersionUtils.URL_PROPERTY, "http://127.0.0.1:" + port + "/latest-version");
		GpPreferences prefs = GpPreferences.getSharedInstance();
		String yesterday = LocalDate.now().minusDays(1).toString();
		GpVersionUtils vc = GpVersionUtils.getSharedInstance();
		SwingUtilities.invokeAndWait(() -> {
			prefs.setBoolean("app:version.enabled", false);
			prefs.setString("app:version.next", yesterday);
		});
		// Disabled, a check is not due even though the next-check date has passed.
		assertFalse(vc.isTimeForCheck());
		SwingUtilities.invokeAndWait(() -> prefs.setBoolean("app:version.enabled", true));
		int count = prefs.getInt("app:version.count");

		// As GProjector does at start.
		SwingUtilities.invokeAndWait(() -> {
			if (vc.isTimeForCheck())
				vc.checkForUpdate(false);
		});
		// The count is the last of the three values the check writes.
		for (int i = 0; i < 600 && prefs.getInt("app:version.count") == count; i++)
			Thread.sleep(50);
		// Even after a failed check, next moves to today plus the interval, last becomes today and
		// count grows by one; the wait above polls up to 600 times at 50 ms, 30 seconds in all.
		assertEquals(LocalDate.now().plusDays(GpVersionUtils.CHECK_INTERVAL_DAYS).toString(),
			prefs.getString("app:version.next"));
		assertEquals(LocalDate.now().toString(), prefs.getString("app:version.last"));
		assertEquals(count + 1, prefs.getInt("app:version.count"));
		assertFalse(vc.isTimeForCheck());
		// No message window is showing, so the failure at start was not reported.
		assertNull(message());
	}

	@Test
	void newerMeansHigherVersionPartByPartOrLaterBuildOfTheSameVersion() {
		// Version parts compare as numbers, so 3.10 is newer than 3.9, and the empty build date
		// does not matter.
		assertTrue(GpVersionUtils.isNewer("3.10", "", "3.9", "2026-08-01"));
		// A version that is a shorter prefix of the current one is not newer, even with a later
		// build date.
		assertFalse(GpVersionUtils.isNewer("3.1", "2027-01-01", "3.1.2", "2026-08-01"));
		// With equal versions the build date decides, in either direction.
		assertTrue(GpVersionUtils.isNewer("3.0", "2026-09-01", "3.0", "2026-08-01"));
		assertFalse(GpVersionUtils.isNewer("3.0", "2026-07-01", "3.0", "2026-08-01"));
	}

	/** Choose Help > Check for Updates and return what the user is told, closing the message. */
	private static String checkFromMenu(GpFrame frame) throws Exception {
		SwingUtilities.invokeAndWait(() -> menuItem(frame, "check-for-updates").doClick());
		// Polls 300 times at 50 ms, up to 15 seconds; "(nothing)" replaces null so a failed
		// assertion prints something readable.
		for (int i = 0; i < 300; i++) {
			String s = message();
			if (s != null)
				return s;
			Thread.sleep(50);
		}
		return "(nothing)";
	}

	/** The text of a message window that is showing, which is then closed; or null. */
	private static String message() throws Exception {
		AtomicReference<String> r = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				// A dialog whose first content component is a JOptionPane is taken as a message
				// window. Each match is disposed so it is not read again; if several show, the
				// last one's text is kept.
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					r.set(String.valueOf(
						((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
					w.dispose();
				}
			}
		});
		return r.get();
	}
}
