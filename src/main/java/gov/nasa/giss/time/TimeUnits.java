package gov.nasa.giss.time;

/**
 * The smallest unit shown when a time of day is formatted.
 *
 * @see HourFormatter
 */
public enum TimeUnits
{
	/** "HH" */
	HOURS,
	/** "HH:MM" */
	MINUTES,
	/** "HH:MM:SS" */
	SECONDS,
	/** "HH:MM:SS.mmm" */
	MILLISECONDS
}
