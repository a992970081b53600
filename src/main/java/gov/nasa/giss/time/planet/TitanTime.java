/*
 * Computes Titan's clock and season for one instant. calculate solves Kepler's equation for
 * Saturn's orbit and rotates Saturn into the J2000 ecliptic. It then measures the Sun's direction
 * against Titan's fixed pole and its turning prime meridian, which gives Ls, the equation of time,
 * the sub-solar point and the solar times at the prime meridian. calculateOrbitParams later
 * derives the heliocentric and pole angles from the Saturn position that calculate left in
 * saturnX_, saturnY_ and saturnZ_, so it has to run after calculate for the same time. The vector
 * helpers work on three-element arrays that share one Cartesian frame.
 */
package gov.nasa.giss.time.planet;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Titan time. Titan's seasons follow Saturn's orbit, and Titan turns synchronously, once per
 * orbit of Saturn (15.945 days), so one Titan solar day lasts about 15.969 Earth days.
 * <p>
 * Saturn's heliocentric position comes from the JPL approximate Keplerian elements (Standish,
 * table for 1800-2050, J2000 ecliptic). Titan's north pole and prime meridian come from the IAU
 * WGCCRE 2015 report (Archinal et al. 2018): &alpha;0 = 39.4827&deg;, &delta;0 = 83.4279&deg;,
 * W = 186.5855&deg; + 22.5769768&deg; d. Longitudes are planetographic, positive west, 0&deg;
 * facing Saturn; Titan is taken as a sphere. The Sun's direction is taken from Saturn (Titan's
 * distance from Saturn shifts it by at most 0.05&deg;).
 * <p>
 * Solar longitude Ls is counted in Saturn's orbital plane from Titan's northern vernal equinox,
 * and the equation of time is the mean Sun's minus the true Sun's right ascension in Titan's
 * equator, as in the Mars24 algorithm.
 */
public class TitanTime extends AbstractPlanetTime {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Obliquity of the ecliptic at J2000 (degrees). */
	private static final double OBLIQUITY_J2000 = 23.4392911;

	/** Titan's north pole right ascension (degrees, ICRF). */
	private static final double POLE_RA = 39.4827;

	/** Titan's north pole declination (degrees, ICRF). */
	private static final double POLE_DEC = 83.4279;

	/** Titan's prime meridian angle at J2000 (degrees). */
	private static final double W0 = 186.5855;

	/** Titan's rotation rate (degrees per day). */
	private static final double W_RATE = 22.5769768;

	/** Titan's north pole, unit vector (ICRF). */
	private static final double[] POLE = {
		Math.cos(POLE_DEC * DEG_RAD) * Math.cos(POLE_RA * DEG_RAD),
		Math.cos(POLE_DEC * DEG_RAD) * Math.sin(POLE_RA * DEG_RAD),
		Math.sin(POLE_DEC * DEG_RAD)};

	/** Node of Titan's equator on the ICRF equator, unit vector; W is counted from it. */
	private static final double[] NODE = {-Math.sin(POLE_RA * DEG_RAD), Math.cos(POLE_RA * DEG_RAD), 0.0};

	/** Saturn's heliocentric position, J2000 ecliptic (AU). */
	private double saturnX_, saturnY_, saturnZ_;


	/**
	 * Create a TitanTime object for current time.
	 */
	public TitanTime() {
		this(System.currentTimeMillis());
	}


	/**
	 * Create a TitanTime object for specified time.
	 *
	 * @param unixMillis System time in milliseconds.
	 */
	public TitanTime(long unixMillis) {
		super(unixMillis);
	}


	@Override
	protected void calculate() {

		// Titan is treated as a sphere, so flattening is zero and oneMinusFlatten_ is exactly 1.
		flattening_ = 0.0;
		oneMinusFlatten_ = 1.0;

		// Saturn's orbital elements (JPL, J2000 ecliptic and equinox), T in Julian centuries
		final double t = jcent_;
		// Each element is its J2000 value plus a rate times jcent_. At t = 0 the semimajor axis is
		// 9.53667594 AU and e is 0.05386179, so the perihelion distance a(1 - e) is about 9.0230
		// AU.
		semimajorAxisAU_ = 9.53667594 - (0.00125060 * t);
		eccentricity_ = 0.05386179 - (0.00050991 * t);
		final double incl = (2.48599187 + (0.00193609 * t)) * DEG_RAD;
		final double meanLon = 49.95424423 + (1222.49362201 * t);
		final double lonPeri = 92.59887831 - (0.41897216 * t);
		final double node = (113.66242448 - (0.28867794 * t)) * DEG_RAD;
		// The longitude of perihelion is node plus the argument of perihelion, so subtracting the
		// node (both in radians) gives the argument of perihelion.
		final double argPeri = lonPeri * DEG_RAD - node;

		// Kepler's equation by Newton's method
		meanAnomaly_ = normalize360(meanLon - lonPeri);
		meanAnomalyRad_ = meanAnomaly_ * DEG_RAD;
		final double e = eccentricity_;
		// The start guess E = M + e sin M is already close for e of about 0.054. The Newton steps
		// that follow then settle E well within ten passes.
		double bigE = meanAnomalyRad_ + e * Math.sin(meanAnomalyRad_);
		for (int i = 0; i < 10; i++) {
			bigE -= (bigE - e * Math.sin(bigE) - meanAnomalyRad_) / (1.0 - e * Math.cos(bigE));
		}
		// xp and yp are Saturn's position in its orbital plane, with x toward perihelion. When E =
		// 0, xp = a(1 - e) and yp = 0, so the true anomaly is 0.
		final double xp = semimajorAxisAU_ * (Math.cos(bigE) - e);
		final double yp = semimajorAxisAU_ * Math.sqrt(1.0 - e * e) * Math.sin(bigE);
		trueAnomaly_ = normalize360(RAD_DEG * Math.atan2(yp, xp));

		// Orbital plane to J2000 ecliptic
		final double cw = Math.cos(argPeri), sw = Math.sin(argPeri);
		final double cn = Math.cos(node), sn = Math.sin(node);
		final double ci = Math.cos(incl), si = Math.sin(incl);
		// These rows rotate the in-plane point by the argument of perihelion, then the
		// inclination, then the node, into J2000 ecliptic axes.
		saturnX_ = (cw * cn - sw * sn * ci) * xp + (-sw * cn - cw * sn * ci) * yp;
		saturnY_ = (cw * sn + sw * cn * ci) * xp + (-sw * sn + cw * cn * ci) * yp;
		saturnZ_ = (sw * si) * xp + (cw * si) * yp;

		// Sun seen from Saturn and Saturn's orbit normal, in ICRF (equatorial) coordinates
		final double r = Math.sqrt(saturnX_ * saturnX_ + saturnY_ * saturnY_ + saturnZ_ * saturnZ_);
		// The Sun as seen from Saturn is the negated heliocentric unit vector. Dividing by r keeps
		// it unit length, which the asin in the declination step relies on.
		final double[] sun = eclipticToEquatorial(-saturnX_ / r, -saturnY_ / r, -saturnZ_ / r);
		// The orbit normal in ecliptic axes is (sin i sin node, -sin i cos node, cos i). The
		// obliquity is the angle between it and POLE. Their cross product lies in both Titan's
		// equator and Saturn's orbital plane, so the normalized result is the equinox line.
		final double[] normal = eclipticToEquatorial(si * sn, -si * cn, ci);

		// Titan's obliquity to Saturn's orbit
		obliquity_ = RAD_DEG * Math.acos(dot(POLE, normal));

		// Northern vernal equinox: where the Sun crosses Titan's equator going north
		final double[] vernal = unit(cross(POLE, normal));

		// Solar longitude, counted along the orbit from the vernal equinox
		ellS_ = normalize360(RAD_DEG * Math.atan2(dot(sun, cross(normal, vernal)), dot(sun, vernal)));
		// The Ls above is the Sun's angle from the vernal direction about the orbit normal. normal
		// × vernal is the in-plane axis 90 degrees ahead, so atan2 of the two projections gives
		// the angle, which normalize360 maps into 0–360.
		ellSRad_ = ellS_ * DEG_RAD;
		cosEllS_ = Math.cos(ellSRad_);
		sinEllS_ = Math.sin(ellSRad_);
		// Ls and the true anomaly grow together along the orbit, so their difference is the Ls at
		// perihelion, where the true anomaly is 0.
		ellSP_ = ellS_ - trueAnomaly_;

		// Mean Sun (Ls less the equation of center) and true Sun right ascension in Titan's equator
		final double equationOfCenter = normalize180(trueAnomaly_ - meanAnomaly_);
		// normalize180 keeps the equation of center small across the wrap. For example, a true
		// anomaly of 1 and a mean anomaly of 359 give 2 rather than -358.
		alphaFMS_ = normalize360(ellS_ - equationOfCenter);
		// This is the true Sun's right ascension in Titan's equator, measured from the vernal
		// direction. POLE × vernal is the in-equator axis 90 degrees ahead.
		final double alphaS = RAD_DEG * Math.atan2(dot(sun, cross(POLE, vernal)), dot(sun, vernal));
		eotDegrees_ = normalize180(alphaFMS_ - alphaS);
		// 15 degrees of right ascension make one hour, so an equation of time of 30 degrees is 2
		// hours.
		eotHours_ = eotDegrees_ * (1.0 / 15.0);

		// Sub-solar point: the prime meridian lies W degrees east of the node
		final double w = normalize360(W0 + W_RATE * delta2000_) * DEG_RAD;
		final double[] east = cross(POLE, NODE);
		final double[] meridian = {
			Math.cos(w) * NODE[0] + Math.sin(w) * east[0],
			Math.cos(w) * NODE[1] + Math.sin(w) * east[1],
			Math.cos(w) * NODE[2] + Math.sin(w) * east[2]};
		final double lonEast = RAD_DEG * Math.atan2(dot(sun, cross(POLE, meridian)), dot(sun, meridian));
		// atan2 gives the Sun's east longitude about the pole from the prime meridian. Negating it
		// gives the positive-west planetographic longitude.
		subsolarLonPG_ = normalize360(-lonEast);
		declinSPG_ = RAD_DEG * Math.asin(dot(sun, POLE));

		// Solar times at the prime meridian; noon where the Sun is overhead
		tst0_ = normalize24((subsolarLonPG_ - 180.0) * (1.0 / 15.0));
		mst0_ = normalize24(tst0_ - eotHours_);

		// Clearing these flags marks the values from calculateOrbitParams and the Earth values as
		// not yet computed for the new time. calculateOrbitParams sets its flag again.
		gotOrbitParams_ = false;
		gotEarthParams_ = false;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.trace("meanAnomaly   = {}", FORMAT_08.format(meanAnomaly_));
			LOGGER.trace("trueAnomaly   = {}", FORMAT_08.format(trueAnomaly_));
			LOGGER.trace("ellS          = {}", FORMAT_08.format(ellS_));
			LOGGER.trace("eotHours      = {}", FORMAT_08.format(eotHours_));
			LOGGER.trace("subsolarLonPG = {}", FORMAT_08.format(subsolarLonPG_));
			LOGGER.trace("declinSPG     = {}", FORMAT_08.format(declinSPG_));
		}
	}


	@Override
	protected void calculateOrbitParams() {

		// Saturn-Sun distance and heliocentric ecliptic coordinates
		rHeliocentricAU_ = Math.sqrt(saturnX_ * saturnX_ + saturnY_ * saturnY_ + saturnZ_ * saturnZ_);
		lonEcliptic_ = normalize360(RAD_DEG * Math.atan2(saturnY_, saturnX_));
		latEcliptic_ = RAD_DEG * Math.asin(saturnZ_ / rHeliocentricAU_);

		// Titan's north pole, ecliptic longitude and latitude
		final double eps = OBLIQUITY_J2000 * DEG_RAD;
		final double py = POLE[1] * Math.cos(eps) + POLE[2] * Math.sin(eps);
		final double pz = -POLE[1] * Math.sin(eps) + POLE[2] * Math.cos(eps);
		lambdaRot_ = normalize360(RAD_DEG * Math.atan2(py, POLE[0]));
		betaRot_ = RAD_DEG * Math.asin(pz);

		gotOrbitParams_ = true;
	}


	@Override
	public double getVernalEquinox() {
		// Seen from Saturn, the Sun's ecliptic longitude is the heliocentric longitude plus 180.
		// Subtracting Ls leaves the ecliptic longitude of the equinox direction. For example, a
		// heliocentric longitude of 100 and an Ls of 30 give 250.
		return getHeliocentricLongitude() + 180.0 - getSolarLongitude();
	}


	@Override
	public double getHeliocentricLongitudeAtPerihelion(boolean includeVernalEquinox) {
		// ellSP_ is counted from Titan's vernal equinox. Adding getVernalEquinox converts it to an
		// ecliptic longitude.
		if (includeVernalEquinox)
			return ellSP_ + getVernalEquinox();
		else
			return ellSP_;
	}


	/**
	 * Rotate a J2000 ecliptic vector to ICRF (equatorial) coordinates.
	 */
	private static double[] eclipticToEquatorial(double x, double y, double z) {
		// This is a turn by +obliquity about the shared x axis: y and z mix, and x is unchanged.
		final double eps = OBLIQUITY_J2000 * DEG_RAD;
		return new double[] {x, y * Math.cos(eps) - z * Math.sin(eps), y * Math.sin(eps) + z * Math.cos(eps)};
	}


	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}


	private static double[] cross(double[] a, double[] b) {
		return new double[] {
			a[1] * b[2] - a[2] * b[1],
			a[2] * b[0] - a[0] * b[2],
			a[0] * b[1] - a[1] * b[0]};
	}


	/**
	 * The cross product of POLE and the orbit normal has length sin(obliquity). This divides it
	 * down to unit length.
	 */
	private static double[] unit(double[] a) {
		final double n = Math.sqrt(dot(a, a));
		return new double[] {a[0] / n, a[1] / n, a[2] / n};
	}
}
