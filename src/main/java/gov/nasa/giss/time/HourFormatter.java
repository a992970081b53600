/*
 * Turns decimal hours into whole milliseconds once, splits them into hour, minute, second and
 * millisecond parts, and builds the text from those parts, so both public methods share one
 * layout. Parts finer than the chosen unit are dropped, never rounded up.
 */
package gov.nasa.giss.time;

/**
 * Formats a time of day as "HH", "HH:MM", "HH:MM:SS" or "HH:MM:SS.mmm", truncated (not
 * rounded) to the smallest unit asked for, with an optional prefix and suffix.
 */
public final class HourFormatter
{
	/** Milliseconds per hour. */
	private static final double MS_PER_HOUR = 3600000.0;

	/** Guard (ms) so that rounding error, e.g. 5.99999999999 h meaning 06:00, does not lose a unit. */
	private static final double EPSILON_MS = 1.0e-3;


	private HourFormatter()
	{
	}


	/**
	 * Format decimal hours.
	 *
	 * @param hours the time in decimal hours, normally [0, 24); must not be negative
	 * @param smallest the smallest unit shown; smaller units are truncated
	 * @param prefix text put before the time and a space; null for none
	 * @param suffix text put after the time and a space; null for none
	 * @return the formatted time, e.g. format(5.5, MINUTES, null, "UT") gives "05:30 UT"
	 */
	public static String format(double hours, TimeUnits smallest, String prefix, String suffix)
	{
		if (hours < 0.0 || Double.isNaN(hours) || Double.isInfinite(hours))
		{
			throw new IllegalArgumentException("Hours must be finite and not negative: " + hours);
		}

		// The floor truncates, and the tiny guard lifts values that fall just short of a whole
		// millisecond. For example, 1.2345 h is 4444200 ms, which splits into 1 h, 14 min, 4 s and
		// 200 ms.
		long ms = (long) Math.floor(hours * MS_PER_HOUR + EPSILON_MS);

		// Hours are not wrapped at 24, so 25.0 gives "25".
		int h = (int) (ms / 3600000L);
		int m = (int) ((ms / 60000L) % 60L);
		int s = (int) ((ms / 1000L) % 60L);
		int milli = (int) (ms % 1000L);

		return format(h, m, s, milli, smallest, prefix, suffix);
	}


	/**
	 * Format a time given in parts.
	 *
	 * @param h hours
	 * @param m minutes [0, 59]
	 * @param s seconds [0, 59]
	 * @param ms milliseconds [0, 999]
	 * @param smallest the smallest unit shown; smaller parts are dropped
	 * @param prefix text put before the time and a space; null for none
	 * @param suffix text put after the time and a space; null for none
	 * @return the formatted time, e.g. "14:05:09 UT"
	 */
	public static String format(int h, int m, int s, int ms, TimeUnits smallest,
		String prefix, String suffix)
	{
		StringBuilder sb = new StringBuilder(24);

		if (prefix != null)
		{
			sb.append(prefix).append(' ');
		}

		appendTwo(sb, h);

		switch (smallest)
		{
			case HOURS:
				break;
			case MINUTES:
				appendTwo(sb.append(':'), m);
				break;
			case SECONDS:
				appendTwo(sb.append(':'), m);
				appendTwo(sb.append(':'), s);
				break;
			case MILLISECONDS:
				appendTwo(sb.append(':'), m);
				appendTwo(sb.append(':'), s);
				sb.append('.');
				// Milliseconds need three digits: the extra '0' here plus appendTwo's own padding
				// turn 7 into "007" and 45 into "045".
				if (ms < 100)
				{
					sb.append('0');
				}
				appendTwo(sb, ms);
				break;
			default:
				throw new IllegalArgumentException("No switch case for TimeUnits");
		}

		if (suffix != null)
		{
			sb.append(' ').append(suffix);
		}

		return sb.toString();
	}


	/**
	 * Append a value with at least two digits.
	 */
	private static void appendTwo(StringBuilder sb, int value)
	{
		// Values of 100 or more are written in full, so hours above 99 take three digits.
		if (value < 10)
		{
			sb.append('0');
		}
		sb.append(value);
	}
}
