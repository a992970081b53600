/*
 * Runs the update check in four steps. fetchLatest reads the server's Properties record on a
 * daemon thread. runCheck then posts moveOn to the event thread to advance the app:version
 * preferences, whatever the outcome. isNewer compares the record with the version table, and tell
 * shows or logs the result. isTimeForCheck reads the same preferences that moveOn writes, so
 * together they decide when the next start-up check runs.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.util.PlatformUtils;
import gov.nasa.giss.util.PropertyList;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether a newer version of the program exists. The update server's address is the
 * version table's "update-url" (GpProperties.VERSION_PROPS), unless the system property
 * {@value #URL_PROPERTY} gives another. The server answers with the latest version record in
 * java.util.Properties text form:
 * <pre>
 * version=3.1
 * build-date=2026-11-20
 * url=where to get it (optional)
 * </pre>
 * The check runs on a thread of its own. One the user asked for reports its result, also a
 * failure; the one at start-up only speaks up when there is a newer version. Either way the
 * preferences app:version.last, .next and .count move on, so the next automatic check comes
 * {@value #CHECK_INTERVAL_DAYS} days later.
 */
public final class GpVersionUtils
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** System property that overrides the update server address of the version table. */
	public static final String URL_PROPERTY = "gov.nasa.giss.projector.update-url";

	/** Days from one automatic check to the next. */
	public static final int CHECK_INTERVAL_DAYS = 14;

	private static final String URL_KEY = "update-url";
	private static final int TIMEOUT_MILLIS = 10000;
	private static final String TITLE = "Check for Updates";

	/**
	 * Holder class: the JVM creates INSTANCE exactly once, when getSharedInstance first touches
	 * it, without explicit locking.
	 */
	private static class Singleton
	{
		private static final GpVersionUtils INSTANCE = new GpVersionUtils();
	}

	/**
	 * @return the one version checker
	 */
	public static GpVersionUtils getSharedInstance()
	{
		return Singleton.INSTANCE;
	}

	private GpVersionUtils() { }

	/**
	 * @return true if automatic checks are on (app:version.enabled) and the date of the next
	 * check (app:version.next) has come
	 */
	public boolean isTimeForCheck()
	{
		GpPreferences prefs = GpPreferences.getSharedInstance();
		if (!prefs.getBoolean("app:version.enabled"))
			return false;
		LocalDate next = parseDate(prefs.getString("app:version.next"));
		// A missing or unreadable next date means check now; otherwise a check is due from that
		// day on, including the day itself.
		return (next == null) || !LocalDate.now().isBefore(next);
	}

	/**
	 * Ask the update server for the latest version and tell the user if it is newer than this
	 * one. Returns at once; the check runs on a thread of its own.
	 * @param userAsked true when the user chose Check for Updates: then the user is also told
	 * that the program is up to date, or that the check failed
	 */
	public void checkForUpdate(boolean userAsked)
	{
		Thread t = new Thread(() -> runCheck(userAsked), "update-check");
		// A daemon thread, so a slow server never keeps the JVM running at exit.
		t.setDaemon(true);
		t.start();
	}

	private void runCheck(boolean userAsked)
	{
		PropertyList vp = GpProperties.VERSION_PROPS;
		String appName = vp.getString("application-name");
		String version = vp.getString("version");
		String buildDate = vp.getString("build-date");

		Properties latest;
		try {
			latest = fetchLatest();
		} catch (Exception exc) {
			LOGGER.info("Check for updates failed: {}", exc.toString());
			// The schedule moves on even after a failure, so an unreachable server is tried again
			// only after the interval, not at every start-up.
			EventQueue.invokeLater(this::moveOn);
			if (userAsked) {
				String reason = (exc.getMessage() == null) ? exc.toString() : exc.getMessage();
				tell("The check for updates failed:\n" + reason, JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		EventQueue.invokeLater(this::moveOn);

		// fetchLatest rejected answers without a version, so this value is not null. A missing
		// build-date becomes empty text, which parseDate turns into null.
		String latestVersion = latest.getProperty("version").trim();
		String latestDate = latest.getProperty("build-date", "").trim();
		if (isNewer(latestVersion, latestDate, version, buildDate)) {
			StringBuilder sb = new StringBuilder();
			sb.append("A newer version of ").append(appName).append(" is available.\n\n");
			sb.append("Latest: ").append(latestVersion);
			if (!latestDate.isEmpty())
				sb.append(" (built ").append(latestDate).append(')');
			sb.append("\nThis copy: ").append(version).append(" (built ").append(buildDate).append(')');
			String where = latest.getProperty("url", "").trim();
			if (!where.isEmpty())
				sb.append("\n\nGet it from: ").append(where);
			tell(sb.toString(), JOptionPane.INFORMATION_MESSAGE);
		} else if (userAsked) {
			tell(appName + " " + version + " (built " + buildDate + ") is up to date.",
				JOptionPane.INFORMATION_MESSAGE);
		} else {
			// An automatic check that finds nothing new stays silent apart from this debug line.
			LOGGER.debug("{} {} is up to date", appName, version);
		}
	}

	/**
	 * @return the latest version record of the update server
	 * @throws IOException if the server cannot be reached or its answer has no version
	 */
	private static Properties fetchLatest()
		throws IOException
	{
		String address = System.getProperty(URL_PROPERTY);
		// A blank system property counts as unset. Any RuntimeException from the table lookup
		// becomes an IOException, so runCheck handles a missing address like an unreachable
		// server.
		if (address == null || address.trim().isEmpty()) {
			try {
				address = GpProperties.VERSION_PROPS.getString(URL_KEY);
			} catch (RuntimeException exc) {
				throw new IOException("No update server is set.");
			}
		}
		URLConnection conn = new URL(address.trim()).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLIS);
		conn.setReadTimeout(TIMEOUT_MILLIS);
		// Caching is off so each check sees the server's current record.
		conn.setUseCaches(false);
		if (conn instanceof HttpURLConnection) {
			// This applies to HTTP and HTTPS, since HttpsURLConnection extends HttpURLConnection;
			// other URL schemes skip the status check. getResponseCode also opens the connection.
			int code = ((HttpURLConnection) conn).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("The update server answered " + code + ".");
		}
		Properties p = new Properties();
		try (InputStream in = conn.getInputStream()) {
			// Properties.load with a UTF-8 reader accepts key=value and key: value lines and
			// ignores lines starting with # or !.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		String v = p.getProperty("version");
		if (v == null || v.trim().isEmpty())
			throw new IOException("The update server's answer holds no version.");
		return p;
	}

	/**
	 * A version is newer if its number is higher, part by part (3.10 after 3.9), or if the
	 * numbers are equal and its build date is later.
	 */
	static boolean isNewer(String version, String buildDate, String myVersion, String myBuildDate)
	{
		int c = compareVersions(version, myVersion);
		if (c != 0)
			return c > 0;
		LocalDate d = parseDate(buildDate);
		LocalDate mine = parseDate(myBuildDate);
		// When the numbers are equal, a build date that is missing or not ISO yyyy-MM-dd on either
		// side means not newer.
		return (d != null) && (mine != null) && d.isAfter(mine);
	}

	private static int compareVersions(String a, String b)
	{
		// Parts are split at runs of dots, hyphens, underscores and spaces.
		String[] pa = a.trim().split("[.\\-_ ]+");
		String[] pb = b.trim().split("[.\\-_ ]+");
		// Missing parts count as "0", so "3.1" equals "3.1.0", and "3.10" beats "3.9" because 10 >
		// 9 numerically. Parts that are not both all digits compare as text, ignoring case.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = (i < pa.length) ? pa[i] : "0";
			String sb = (i < pb.length) ? pb[i] : "0";
			int c;
			if (sa.matches("\\d+") && sb.matches("\\d+"))
				c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			else
				c = sa.compareToIgnoreCase(sb);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static LocalDate parseDate(String s)
	{
		if (s == null)
			return null;
		try {
			return LocalDate.parse(s.trim());
		} catch (DateTimeParseException exc) {
			return null;
		}
	}

	/**
	 * Record this check and set the date of the next automatic one. Runs on the event thread,
	 * like the other writers of the preferences.
	 */
	private void moveOn()
	{
		GpPreferences prefs = GpPreferences.getSharedInstance();
		LocalDate today = LocalDate.now();
		prefs.setString("app:version.last", today.toString());
		prefs.setString("app:version.next", today.plusDays(CHECK_INTERVAL_DAYS).toString());
		// Each check raises the count by one, e.g. from 4 to 5, and sets next to today plus
		// CHECK_INTERVAL_DAYS.
		prefs.setInt("app:version.count", prefs.getInt("app:version.count") + 1);
	}

	private static void tell(String message, int type)
	{
		// Without a display the message is logged at info instead of shown.
		if (PlatformUtils.isHeadless()) {
			LOGGER.info(message);
			return;
		}
		// tell is called from the worker thread, so the dialog is posted to the event thread. A
		// null active window leaves JOptionPane to use its default frame.
		EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
			message, TITLE, type));
	}
}
