package gov.nasa.giss.time;

/**
 * The kinds of local clock a planet time can report.
 */
public enum ClockType
{
	/** Local mean solar time (LMST) at a longitude. */
	MEAN_SOLAR,
	/** Local true solar time (LTST) at a longitude. */
	TRUE_SOLAR,
	/** Mean solar time at the prime meridian, e.g. Airy Mean Time on Mars. */
	PLANETARY,
	/** Prime-meridian mean time shifted by the whole-hour zone of a longitude. */
	MEAN_ZONAL
}
