/*
 * Computes Earth's solar geometry for one instant and formats that instant as clock, zone and date
 * strings. The constructor passes the millisecond time to the base class, which supplies
 * delta2000_ and unixMillis_. calculate() then derives the Earth-Sun distance, ecliptic longitude,
 * solar longitude, declination, equation of time and subsolar longitude from one mean anomaly. The
 * formatting methods reuse the shared date_ and gregorian_ fields, reloading them from unixMillis_
 * before reading. The Earth-relative queries and getTimeHours return zero values.
 */
package gov.nasa.giss.time.planet;

import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.time.ClockType;
import gov.nasa.giss.time.HourFormatter;
import gov.nasa.giss.time.TimeUnits;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Calculate time, dates, and celestial geometry for Earth.
 */
public class EarthTime extends AbstractPlanetTime {

	/**
	 * Pads a day-of-year to three digits, so day 5 prints as 005.
	 */
	private static final DecimalFormat FORMAT_30 = new DecimalFormat("000");

	/**
	 * Earth-Sun distance, AU.
	 */
	private double rE_;

	/**
	 * Earth ecliptic longitude.
	 */
	private double lambdaE_;

	/**
	 * Date and time, Gregorian and UNIX systems
	 */
	private GregorianCalendar gregorian_ = new GregorianCalendar();

	/**
	 * Scratch objects reused by the formatting methods; each method resets them from unixMillis_
	 * before reading.
	 */
	private Date date_ = new Date();

	/**
	 * Captured once when the class loads, so a later change of the JVM default zone is not seen
	 * here.
	 */
	private static TimeZone localZone_ = TimeZone.getDefault();

	/**
	 * Zero offset with no daylight rule, so UT fields never shift.
	 */
	private static SimpleTimeZone utZone_ = new SimpleTimeZone(0, "GMT+0:00");


	/**
	 * Create an EarthTime object for current time.
	 */
	public EarthTime() {
		this(System.currentTimeMillis());
	}


	/**
	 * Time constructor.
	 * 
	 * @param systemMillis System time in milliseconds.
	 */
	public EarthTime(long systemMillis) {
		super(systemMillis);
		// Runs after the base constructor so that delta2000_ and unixMillis_ are already set.
		calculate();
	}


	@Override
	protected void calculate() {

		// Fixed Earth values, written on every calculate() call.
		semimajorAxisAU_ = 1.0;
		flattening_ = 0.0;
		obliquity_ = 23.4393;
		eccentricity_ = 0.01671;

		// Mean anomaly
		final double g = 357.528 + (0.9856003 * delta2000_);
		// g grows without bound with delta2000_. The trigonometric terms do not need it wrapped,
		// and the longitude is wrapped afterwards.
		final double g1r = g * DEG_RAD;

		// Earth-Sun distance and ecliptic longitude
		rE_ = 1.00014 - (0.01671 * Math.cos(g1r)) - (0.00014 * Math.cos(2.0 * g1r));
		// At g = 0 the distance above is 1.00014 − 0.01671 − 0.00014 = 0.98329 AU, its smallest
		// value. The longitude uses the same 1.915 and 0.02 terms as the solar longitude below,
		// with a different offset.
		lambdaE_ = 102.944 + g + (1.915 * Math.sin(g1r)) + (0.02 * Math.sin(2.0 * g1r));	// Earth ecliptic longitude
		lambdaE_ = normalize360(lambdaE_);

		// Sun for the equinox of date from the same mean anomaly (Astronomical Almanac low-precision
		// formulae): solar longitude, declination and equation of time, which the base class reports.
		final double meanL = 280.460 + (0.9856474 * delta2000_);
		// Solar longitude is the mean longitude plus the equation-of-center terms from the same g.
		ellS_ = normalize360(meanL + (1.915 * Math.sin(g1r)) + (0.020 * Math.sin(2.0 * g1r)));
		ellSRad_ = ellS_ * DEG_RAD;
		// Declination is asin(sin ε · sin λ). At λ = 90° it equals the obliquity, 23.4393°.
		declinSPG_ = RAD_DEG * Math.asin(Math.sin(obliquity_ * DEG_RAD) * Math.sin(ellSRad_));
		// Mean longitude minus right ascension (the atan2 term). normalize180 turns a mean
		// longitude of thousands of degrees into a small signed difference.
		eotDegrees_ = normalize180(meanL - RAD_DEG * Math.atan2(
				Math.cos(obliquity_ * DEG_RAD) * Math.sin(ellSRad_), Math.cos(ellSRad_)));
		// The Earth turns 15° per hour, so an equation of time of 3° is 0.2 h, or 12 minutes.
		eotHours_ = eotDegrees_ * (1.0 / 15.0);
		// Prime-meridian mean solar time is UT; the Sun is overhead where true solar time is noon.
		mst0_ = normalize24(unixMillis_ / 3600000.0);
		tst0_ = normalize24(mst0_ + eotHours_);
		// When true solar time at the prime meridian is 12, this gives 360 and wraps to 0°. At 0 h
		// it gives 180°.
		subsolarLonPG_ = normalize360(15.0 * tst0_ + 180.0);

	}


	@Override
	protected void calculateOrbitParams() {
		// Not used
	}


	@Override
	protected void calculateEarthParams() {
		// Not used
	}


	@Override
	public double getVernalEquinox() {
		// Drifts linearly by −0.000046° per day from the base epoch.
		return -0.000046 * delta2000_;
	}


	@Override
	public double getHeliocentricLongitudeAtPerihelion(boolean includeVernalEquinox) {
		if (includeVernalEquinox)
			return 282.9317 + 0.000047076 * delta2000_ + getVernalEquinox();
		else
			return 282.9317 + 0.000047076 * delta2000_;
	}


	@Override
	public double getHeliocentricLongitude() {
		return lambdaE_;
	}


	@Override
	public double getHeliocentricLatitude() {
		return 0.0;
	}


	@Override
	public double getDistanceToSun(DistanceUnits units) {
		switch (units) {
		// Earth-Sun Distance, AU
		case AU:
			return rE_;

		// Earth-Sun Distance, km
		case KM:
			// Kilometres per astronomical unit.
			return rE_ * 1.495978707E08;

		// Earth-Sun distance, seconds
		case LIGHTSEC:
			// Light-travel seconds per astronomical unit. The minutes case divides by 60, giving
			// about 8.3 minutes at 1 AU.
			return rE_ * 499.0047838361564;

		// Earth-Sun distance, minutes
		case LIGHTMIN:
			return rE_ * 499.0047838361564 / 60.0;

		default:
			// Reached only by a DistanceUnits value not listed above.
			throw new IllegalArgumentException("No switch case for DistanceUnits");
		}
	}


	@Override
	public double getEarthDistance(DistanceUnits units) {
		// The observer is on Earth, so the distance is zero.
		return 0.0;
	}


	@Override
	public PointLL getSubEarthPoint() {
		return new PointLL(0.0, 0.0);
	}


	@Override
	public Point2D.Double getEarthAngleAt(double lonEast, double latNorth) {
		return new Point2D.Double(0.0, 0.0);
	}


	@Override
	public double getTimeHours(double lonEastDeg, ClockType ctype) {
		return 0.0;
	}


	public String getTimeString(double lonEastDeg, ClockType ctype, boolean appendSuffix) {
		return "";
	}


	public String getTimeStringMinutes(boolean local) {

		// date_ must be loaded before gregorian_ copies it. The zone is set afterwards, and the
		// calendar keeps the instant while recomputing its fields in that zone.
		date_.setTime(unixMillis_);
		gregorian_.setTime(date_);

		String tzSuffix;

		if (local) {

			gregorian_.setTimeZone(localZone_);
			// The daylight flag is chosen for this instant, so the abbreviation switches between
			// standard and summer names.
			tzSuffix = localZone_.getDisplayName(localZone_.inDaylightTime(date_), TimeZone.SHORT);

		} else {

			gregorian_.setTimeZone(utZone_);
			tzSuffix = "UT";
		}

		// Seconds are passed as 0, and TimeUnits.MINUTES limits the output to hours and minutes.
		return HourFormatter.format(gregorian_.get(Calendar.HOUR_OF_DAY),
				gregorian_.get(Calendar.MINUTE), 0, 0, TimeUnits.MINUTES, null, tzSuffix);
	}


	public String getTimeStringSeconds(boolean local) {
		// Appends the zone suffix by default.
		return getTimeStringSeconds(local, true);
	}


	public String getTimeStringSeconds(boolean local, boolean appendSuffix) {
		date_.setTime(unixMillis_);
		gregorian_.setTime(date_);

		if (local)
			gregorian_.setTimeZone(localZone_);
		else
			gregorian_.setTimeZone(utZone_);

		// Stays null when appendSuffix is false, so no zone label is added.
		String tzSuffix = null;

		if (appendSuffix) {
			if (local)
				tzSuffix = localZone_.getDisplayName(localZone_.inDaylightTime(date_), TimeZone.SHORT);
			else
				tzSuffix = "UT";
		}

		return HourFormatter.format(gregorian_.get(Calendar.HOUR_OF_DAY),
				gregorian_.get(Calendar.MINUTE), gregorian_.get(Calendar.SECOND),
				0, TimeUnits.SECONDS, null, tzSuffix);
	}


	public String getZoneString(boolean local) {

		// Only date_ is needed here, for the daylight check.
		date_.setTime(unixMillis_);

		if (local)
			return localZone_.getDisplayName(localZone_.inDaylightTime(date_), TimeZone.SHORT);
		else
			return "UT";
	}


	public String getZoneDescription(boolean local) {

		if (local) {
			date_.setTime(unixMillis_);
			// The offset includes daylight saving at this instant. For −18000000 ms the sign
			// becomes "-", giving 18000 s, 300 min and 5.0 h.
			int offset = localZone_.getOffset(unixMillis_);
			String sign = "+";

			if (offset < 0) {
				offset = -offset;
				sign = "-";
			}

			// Integer division drops any leftover seconds of the offset.
			int secs = offset / 1000;
			int mins = secs / 60;
			double hours = (double) mins / 60.0;
			String s = HourFormatter.format(hours, TimeUnits.MINUTES, null, null);

			return localZone_.getDisplayName(localZone_.inDaylightTime(date_), TimeZone.SHORT) +
					" (UT" + sign + s + ")";

		} else
			return "UT";
	}


	public String getDateString(boolean local, boolean asDOY) {

		date_.setTime(unixMillis_);
		gregorian_.setTime(date_);

		if (local)
			gregorian_.setTimeZone(localZone_);
		else
			gregorian_.setTimeZone(utZone_);

		StringBuilder sb = new StringBuilder();
		sb.append(gregorian_.get(Calendar.YEAR)).append("-");

		if (asDOY)
			sb.append(FORMAT_30.format(gregorian_.get(Calendar.DAY_OF_YEAR)));
		else {
			// Calendar.MONTH counts from 0, so 1 is added. FORMAT_20 comes from the base class.
			sb.append(FORMAT_20.format(gregorian_.get(Calendar.MONTH) + 1)).
					append('-').append(FORMAT_20.format(gregorian_.get(Calendar.DAY_OF_MONTH)));
		}

		return sb.toString();
	}

}
