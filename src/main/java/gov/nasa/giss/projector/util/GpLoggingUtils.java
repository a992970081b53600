/*
 * Writes slf4j-simple settings as system properties under the org.slf4j.simpleLogger. prefix. Devo
 * mode gets debug and trace levels with timestamps, and release mode gets info without them.
 * setDefault skips any key already set, so command-line values win.
 */
package gov.nasa.giss.projector.util;

/**
 * Sets up logging. The logging backend is slf4j-simple, which reads its
 * configuration from system properties once, when the first logger is
 * created; so {@link #initLogging(boolean)} must run before anything logs.
 * A property already given on the command line (-Dorg.slf4j.simpleLogger...)
 * is left as it is.
 */
public final class GpLoggingUtils
{
	private static final String PREFIX = "org.slf4j.simpleLogger.";

	/** Logger name prefix of this project's code. */
	private static final String PROJECT_LOGGERS = "gov.nasa.giss";

	private GpLoggingUtils() { }

	/**
	 * Set the log levels and format. Normally messages of level info and
	 * above are shown; in devo mode debug messages of all code and trace
	 * messages of this project's code, with time and thread.
	 *
	 * @param devo whether this is a development build
	 */
	public static void initLogging(boolean devo)
	{
		if (devo)
			{
			setDefault("defaultLogLevel", "debug");
			// Only loggers under gov.nasa.giss are raised to trace; all other code stays at debug.
			setDefault("log." + PROJECT_LOGGERS, "trace");
			setDefault("showDateTime", "true");
			setDefault("dateTimeFormat", "HH:mm:ss.SSS");
			setDefault("showThreadName", "true");
			}
		else
			{
			setDefault("defaultLogLevel", "info");
			setDefault("showDateTime", "false");
			setDefault("showThreadName", "false");
			}
		setDefault("showShortLogName", "true");
		setDefault("levelInBrackets", "true");
	}

	private static void setDefault(String key, String value)
	{
		String pkey = PREFIX + key;
		// Only an unset property is written, so a second initLogging call keeps the first call's
		// values.
		if (System.getProperty(pkey) == null)
			System.setProperty(pkey, value);
	}
}
