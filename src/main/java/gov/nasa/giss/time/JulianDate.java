package gov.nasa.giss.time;

import java.text.DecimalFormat;
import java.time.LocalDate;

/**
 * Time base for the planet clocks: an instant in Unix milliseconds (UTC) and the Julian dates
 * derived from it, in Universal Time and in Terrestrial Time.
 * <p>
 * TT &minus; UTC is 32.184 s plus the leap-second count TAI &minus; UTC (IERS table, from
 * 1972). Before 1972, TT &minus; UT is taken from the polynomial expressions for Delta T of
 * Espenak and Meeus. This follows steps of the Mars24 algorithm (Allison and McEwen
 * 2000).
 */
public class JulianDate {
	/** Degrees to radians. */
	protected static final double DEG_RAD = Math.PI / 180.0;

	/** Radians to degrees. */
	protected static final double RAD_DEG = 180.0 / Math.PI;

	/** For formatting numeric values with fixed decimal digits. */
	protected static final DecimalFormat FORMAT_08 = new DecimalFormat("0.00000000");

	/** Julian date (UT) of the Unix epoch, 1970-01-01T00:00Z. */
	private static final double JD_UNIX_EPOCH = 2440587.5;

	/** Julian date of the J2000.0 epoch, 2000-01-01T12:00 TT. */
	private static final double JD_J2000 = 2451545.0;

	/** Milliseconds per day. */
	private static final double MS_PER_DAY = 86400000.0;

	/** TT - TAI in seconds. */
	private static final double TT_MINUS_TAI = 32.184;

	/**
	 * Leap-second table (IERS): the UTC dates from which TAI - UTC took each value. From
	 * 1972-01-01 it was 10 s, and each later date added one second.
	 */
	private static final int[] LEAP_DATES = {
		19720101, 19720701, 19730101, 19740101, 19750101, 19760101, 19770101, 19780101,
		19790101, 19800101, 19810701, 19820701, 19830701, 19850701, 19880101, 19900101,
		19910101, 19920701, 19930701, 19940701, 19960101, 19970701, 19990101, 20060101,
		20090101, 20120701, 20150701, 20170101
	};

	/** Unix milliseconds of each date in LEAP_DATES. */
	private static final long[] LEAP_MILLIS = new long[LEAP_DATES.length];

	/** TAI - UTC (s) from the first date in the table. */
	private static final int FIRST_LEAP_COUNT = 10;

	static {
		for (int i = 0; i < LEAP_DATES.length; i++) {
			int d = LEAP_DATES[i];
			LEAP_MILLIS[i] = LocalDate.of(d / 10000, (d / 100) % 100, d % 100).toEpochDay() * 86400000L;
		}
	}

	/** Milliseconds since 1970-01-01T00:00Z (UTC). */
	protected long unixMillis_;

	/** Julian date, Universal Time. */
	protected double jdUT_;

	/** Julian date, Terrestrial Time. */
	protected double jdTT_;

	/** Days since J2000.0 (TT): jdTT_ - 2451545.0. */
	protected double delta2000_;

	/** Julian centuries since J2000.0 (TT). */
	protected double jcent_;

	/** Julian millennia since J2000.0 (TT). */
	protected double jmil_;


	/**
	 * Constructor with specified milliseconds. It calls {@link #setMillis(long)}, which
	 * subclasses may override.
	 *
	 * @param unixMillis milliseconds since 1970-01-01T00:00Z
	 */
	public JulianDate(long unixMillis) {
		setMillis(unixMillis);
	}


	/**
	 * Set the instant and recompute the Julian dates.
	 *
	 * @param unixMillis milliseconds since 1970-01-01T00:00Z
	 */
	public void setMillis(long unixMillis) {
		unixMillis_ = unixMillis;
		jdUT_ = JD_UNIX_EPOCH + unixMillis / MS_PER_DAY;
		jdTT_ = jdUT_ + getTTMinusUTC(unixMillis, jdUT_) / 86400.0;
		delta2000_ = jdTT_ - JD_J2000;
		jcent_ = delta2000_ / 36525.0;
		jmil_ = delta2000_ / 365250.0;
	}


	/**
	 * @return the instant in milliseconds since 1970-01-01T00:00Z
	 */
	public long getMillis() {
		return unixMillis_;
	}


	/**
	 * @return the Julian date in Universal Time
	 */
	public double getJulianDateUT() {
		return jdUT_;
	}


	/**
	 * @return the Julian date in Terrestrial Time
	 */
	public double getJulianDateTT() {
		return jdTT_;
	}


	/**
	 * @return days since J2000.0 (TT)
	 */
	public double getDaysSinceJ2000() {
		return delta2000_;
	}


	/**
	 * TT - UTC in seconds.
	 *
	 * @param unixMillis the instant
	 * @param jdUT the same instant as a Julian date (UT)
	 * @return TT - UTC (s)
	 */
	private static double getTTMinusUTC(long unixMillis, double jdUT) {
		if (unixMillis >= LEAP_MILLIS[0]) {
			int count = FIRST_LEAP_COUNT;
			for (int i = 1; i < LEAP_MILLIS.length && unixMillis >= LEAP_MILLIS[i]; i++) {
				count++;
			}
			return TT_MINUS_TAI + count;
		}
		return getDeltaT(2000.0 + (jdUT - 2451544.5) / 365.2425);
	}


	/**
	 * Delta T = TT - UT (s) before 1972, by the polynomial expressions of Espenak and Meeus;
	 * before 1600 their long-term parabola.
	 *
	 * @param y decimal year
	 * @return Delta T (s)
	 */
	private static double getDeltaT(double y) {
		double t;
		if (y >= 1961.0) {
			t = y - 1975.0;
			return 45.45 + 1.067 * t - t * t / 260.0 - t * t * t / 718.0;
		} else if (y >= 1941.0) {
			t = y - 1950.0;
			return 29.07 + 0.407 * t - t * t / 233.0 + t * t * t / 2547.0;
		} else if (y >= 1920.0) {
			t = y - 1920.0;
			return 21.20 + t * (0.84493 + t * (-0.076100 + t * 0.0020936));
		} else if (y >= 1900.0) {
			t = y - 1900.0;
			return -2.79 + t * (1.494119 + t * (-0.0598939 + t * (0.0061966 - t * 0.000197)));
		} else if (y >= 1860.0) {
			t = y - 1860.0;
			return 7.62 + t * (0.5737 + t * (-0.251754 + t * (0.01680668
				+ t * (-0.0004473624 + t / 233174.0))));
		} else if (y >= 1800.0) {
			t = y - 1800.0;
			return 13.72 + t * (-0.332447 + t * (0.0068612 + t * (0.0041116 + t * (-0.00037436
				+ t * (0.0000121272 + t * (-0.0000001699 + t * 0.000000000875))))));
		} else if (y >= 1700.0) {
			t = y - 1700.0;
			return 8.83 + t * (0.1603 + t * (-0.0059285 + t * (0.00013336 - t / 1174000.0)));
		} else if (y >= 1600.0) {
			t = y - 1600.0;
			return 120.0 + t * (-0.9808 + t * (-0.01532 + t / 7129.0));
		}
		double u = (y - 1820.0) / 100.0;
		return -20.0 + 32.0 * u * u;
	}
}
