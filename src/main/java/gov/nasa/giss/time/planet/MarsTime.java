/*
 * Computes Mars solar time and geometry for one instant and hands out per-lander time objects
 * built on it. The constructor sets the semimajor axis, runs calculate() and then sets
 * pmTimeSuffix_. calculate() chains mean anomaly, fictitious mean sun, perturbations, equation of
 * center, solar longitude, equation of time, prime-meridian mean and true solar time, declination
 * and subsolar longitude, in that order. calculate() clears gotOrbitParams_ and gotEarthParams_.
 * calculateOrbitParams() reads meanAnomalyRad_ and ellS_ left by calculate(), so it must run
 * afterwards, and it sets gotOrbitParams_ when done. getLanderTime keeps one lander object per ID
 * in a map owned by this instance.
 */
package gov.nasa.giss.time.planet;

import gov.nasa.giss.time.mission.MarsExplorationRover;
import gov.nasa.giss.time.mission.MarsInSight;
import gov.nasa.giss.time.mission.MarsLanderID;
import gov.nasa.giss.time.mission.MarsLanderTime;
import gov.nasa.giss.time.mission.MarsPathfinder;
import gov.nasa.giss.time.mission.MarsPhoenix;
import gov.nasa.giss.time.mission.MarsScienceLaboratory;
import gov.nasa.giss.time.mission.MarsVikingLander;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Mars Event Timer class, using the 2015 calculation scheme.
 */
public class MarsTime extends AbstractPlanetTime {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Use the 2015 calculation scheme.
	 */
	private static final boolean USE_ALLISON_2015 = true;

	/**
	 * Mars rotations per day (Sols per day).
	 */
	public static final double SOLS_PER_DAY = 1.0274912517;

	/**
	 * Reciprocal of SOLS_PER_DAY: 1 / 1.0274912517 ≈ 0.97324.
	 */
	public static final double DAYS_PER_SOL = 0.9732442960905843;


	/**
	 * Amplitude in degrees of each perturbation term. The loop in calculate() reads only indices 1
	 * to 7, so the zero entries at both ends are never used.
	 */
	private static final double[] PBS_A =
		{0.0, 0.0071, 0.0057, 0.0039, 0.0037, 0.0021, 0.0020, 0.0018, 0.0};

	/**
	 * Phase in degrees of each perturbation term, read at the same indices 1 to 7.
	 */
	private static final double[] PBS_PHI =
		{0.0, 49.409, 168.173, 191.837, 21.736, 15.704, 95.528, 49.095, 0.0};

	/**
	 * Degrees per day for a 365.25-day period. It fills index 0, which the loop skips.
	 */
	private static final double DEG_DAY = 360.0 / 365.25;

	/**
	 * Rates in degrees per day. They are multiplied by delta2000_ and added to the matching
	 * PBS_PHI phase.
	 */
	private static final double[] PBS_TAU_INV =
		{DEG_DAY, 0.4409369137778179,
		0.3578500102993706, 0.8818343771741581, 0.062434361000313965,
		0.4615651790613264, 0.399135937218578, 0.03000448360749107};

	/**
	 * Constant term of the Mars sol date.
	 */
	private static final double KTERM = 0.0009626;

	/**
	 * Cache of lander time objects, one per lander ID.
	 */
	private HashMap<MarsLanderID, MarsLanderTime> landers_ = new HashMap<MarsLanderID, MarsLanderTime>();


	/**
	 * Create a MarsTime object for current time.
	 */
	public MarsTime() {
		this(System.currentTimeMillis());
	}


	/**
	 * Create a MarsTime object for specified time.
	 * 
	 * @param unixMillis System time in milliseconds.
	 */
	public MarsTime(long unixMillis) {
		super(unixMillis);

		// Set before calculate(); calculateOrbitParams() scales the heliocentric distance by it.
		semimajorAxisAU_ = 1.52367934;

		calculate();

		// Set after calculate(), which does not write this field.
		pmTimeSuffix_ = "AMT";
	}


	@Override
	protected void calculate() {

		flattening_ = 0.00647630;
		oneMinusFlatten_ = 1.0 - flattening_;

		// Obliquity and eccentricity drift linearly with jcent_.
		obliquity_ = 25.19182 + (0.01213 * jcent_);
		final double seps = Math.sin(obliquity_ * DEG_RAD);

		// Eccentricity
		eccentricity_ = 0.093401 + (0.00009048 * jcent_);

		// Mean anomaly
		meanAnomaly_ = 19.3871 + (0.52402073 * delta2000_);
		meanAnomalyRad_ = meanAnomaly_ * DEG_RAD;
		// Sines of the first five harmonics of the mean anomaly feed the equation of center below.
		final double sma1 = Math.sin(meanAnomalyRad_);
		final double sma2 = Math.sin(2.0 * meanAnomalyRad_);
		final double sma3 = Math.sin(3.0 * meanAnomalyRad_);
		final double sma4 = Math.sin(4.0 * meanAnomalyRad_);
		final double sma5 = Math.sin(5.0 * meanAnomalyRad_);

		// Angle of fictitious mean sun
		alphaFMS_ = 270.3871 + (0.524038496 * delta2000_);

		// Planetary perturbations
		double pbs = 0.0;
		// Sums seven periodic terms, each amplitude × cos(rate × delta2000_ + phase).
		for (int k = 1; k < 8; k++) {
			final double sma = PBS_A[k];
			final double w_k_time = (PBS_TAU_INV[k] * delta2000_) + PBS_PHI[k];
			pbs += sma * Math.cos(w_k_time * DEG_RAD);
		}

		// Equation of center: true anomaly minus mean anomaly. At M = 90° the harmonic sines are
		// 1, 0, −1, 0, 1, giving about 10.691 − 0.050 + 0.0005 = 10.6415° plus pbs.
		final double C_nu = ((10.691 + (3.0E-7 * delta2000_)) * sma1) +
			(0.623 * sma2) + (0.050 * sma3) + (0.005 * sma4) + (0.0005 * sma5) +
			pbs;

		// Left unwrapped. Only its sine and cosine are used, and the trace log wraps it for
		// display.
		ellS_ = alphaFMS_ + C_nu;
		ellSRad_ = ellS_ * DEG_RAD;
		cosEllS_ = Math.cos(ellSRad_);
		sinEllS_ = Math.sin(ellSRad_);

		trueAnomaly_ = C_nu + meanAnomaly_;

		// Equation of time

		ellSP_ = ellS_ - trueAnomaly_;
		eotDegrees_ = (2.861 * Math.sin(2.0 * ellSRad_)) -
			(0.071 * Math.sin(4.0 * ellSRad_)) +
			(0.002 * Math.sin(6.0 * ellSRad_)) -
			C_nu;

		// Mars turns through 1° in about 4 minutes, so degrees × 4 / 60 gives hours; 3° becomes
		// 0.2 h.
		eotHours_ = eotDegrees_ * (4.0 / 60.0);

		// Midnight mean solar time at Prime Meridian
		mst0_ = 24.0 * (((jdTT_ - 2451549.5) * DAYS_PER_SOL) + 44796.0 - KTERM);
		// The unwrapped value is kept only for the trace log below.
		final double mst0Unwrapped = mst0_;
		mst0_ = normalize24(mst0_);

		// Midnight true solar time at Prime Meridian.
		tst0_ = normalize24(mst0_ + eotHours_);

		// Solar subpoint latitude
		declinSPG_ = RAD_DEG * Math.asin(seps * sinEllS_) + (0.25 * sinEllS_);

		// Same mapping as on Earth: true solar time 12 h at the prime meridian gives subsolar
		// longitude 0°, and 0 h gives 180°.
		subsolarLonPG_ = normalize360(15.0 * tst0_ + 180.0);

		// Cleared so that values depending on the previous instant are recomputed on demand.
		gotOrbitParams_ = false;
		gotEarthParams_ = false;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.trace("B-1: meanAnomaly      = {} = {}",
					FORMAT_08.format(meanAnomaly_), FORMAT_08.format(normalize360(meanAnomaly_)));
			LOGGER.trace("B-2: alphaFMS         = {} = {}",
					FORMAT_08.format(alphaFMS_), FORMAT_08.format(normalize360(alphaFMS_)));
			LOGGER.trace("B-3: pbs              = {}",
					FORMAT_08.format(pbs));
			LOGGER.trace("B-4: equationOfCenter = {}",
					FORMAT_08.format(C_nu));
			LOGGER.trace("B-5: ellS             = {} = {}",
					FORMAT_08.format(ellS_), FORMAT_08.format(normalize360(ellS_)));
			LOGGER.trace("C-1: eotDegrees       = {}",
					FORMAT_08.format(eotDegrees_));
			LOGGER.trace("C-1: eotHours         = {} = {}",
					FORMAT_08.format(eotHours_), FORMAT_08.format(normalize24(eotHours_)));
			LOGGER.trace("--a                   = {}",
					FORMAT_08.format(jdTT_ - 2451549.5));
			LOGGER.trace("--b                   = {}",
					FORMAT_08.format((jdTT_ - 2451549.5) * DAYS_PER_SOL));
			LOGGER.trace("--d                   = {}",
					FORMAT_08.format((((jdTT_ - 2451549.5) * DAYS_PER_SOL) + 44796.0 - KTERM)));
			LOGGER.trace("--e                   = {}",
					FORMAT_08.format(24.0 * (((jdTT_ - 2451549.5) * DAYS_PER_SOL) + 44796.0 - KTERM)));
			LOGGER.trace("C-2: mst0             = {} = {}",
					FORMAT_08.format(mst0Unwrapped), FORMAT_08.format(normalize24(mst0_)));
			LOGGER.trace("xxx: tst0             = {} = {}",
					FORMAT_08.format(tst0_), FORMAT_08.format(normalize24(tst0_)));
			LOGGER.trace("C-5: subsolarLonPG    = {}",
					FORMAT_08.format(subsolarLonPG_));
			LOGGER.trace("D-1: declinSPG        = {}",
					FORMAT_08.format(declinSPG_));
		}
	}


	@Override
	protected void calculateOrbitParams() {

		// Mars-Sun Distance, AU
		rHeliocentricAU_ = semimajorAxisAU_ *
			(1.00436 - (0.09309 * Math.cos(meanAnomalyRad_)) -
			(0.004336 * Math.cos(2.0 * meanAnomalyRad_)) -
			(0.00031 * Math.cos(3.0 * meanAnomalyRad_)) -
			(0.00003 * Math.cos(4.0 * meanAnomalyRad_)));

		// Solar ecliptic longitude
		lonEcliptic_ = ellS_ + 85.061 - (0.000005500 * delta2000_) -
			0.015 * Math.sin((2.0 * ellS_ + 71.0) * DEG_RAD);

		// Wrapped because ellS_ and the constant offset can exceed 360°.
		lonEcliptic_ = normalize360(lonEcliptic_);

		// Mars orbital latitude
		latEcliptic_ = -(1.8497 - (0.0000223 * delta2000_)) *
			Math.sin((ellS_ - 144.5 + (0.00000257 * delta2000_)) * DEG_RAD);

		// The pole polynomials below use delta2000_ divided by 365250 as their variable.
		final double jdmil = delta2000_ / 365250;
		final double jdmil2 = jdmil * jdmil;
		final double jdmil3 = jdmil2 * jdmil;

		// North polar axis.  North pole of Mars, ecliptic longitude
		lambdaRot_ = 352.9076 - (1.9631 * jdmil) - (0.0054 * jdmil2) + (0.0001 * jdmil3);

		// North pole of Mars, ecliptic latitude
		betaRot_ = 63.282 - (0.0418 * jdmil) - (0.0040 * jdmil2) - (0.00008 * jdmil3);

		if (LOGGER.isDebugEnabled()) {
			veeM_ = normalize360(313.3848 + (350.891985099 * delta2000_));
			LOGGER.trace("D-2: rHeliocentricAU = {}", FORMAT_05.format(rHeliocentricAU_));
			LOGGER.trace("D-3: lonEcliptic     = {}", FORMAT_05.format(lonEcliptic_));
			LOGGER.trace("D-4: latEcliptic     = {}", FORMAT_05.format(latEcliptic_));
			LOGGER.trace("D-X: veeM_           = {}", FORMAT_05.format(veeM_));
		}

		// Marks the orbit values as matching the current calculate() results.
		gotOrbitParams_ = true;
	}


	@Override
	public double getVernalEquinox() {
		// Derived from the current heliocentric and solar longitudes. The getters may depend on
		// orbit values filled by calculateOrbitParams().
		return getHeliocentricLongitude() +180.0 - getSolarLongitude();
	}


	@Override
	public double getHeliocentricLongitudeAtPerihelion(boolean includeVernalEquinox) {
		if (includeVernalEquinox)
			return 250.999 + (delta2000_ * 0.00001765) + getVernalEquinox();
		else
			return 250.999 + (delta2000_ * 0.00001765);
	}


	public double getSolDate() {
		// 2400000.5 + 51549.0 = 2451549.5, so this is the expression inside mst0_ before the
		// factor of 24. Its fractional part × 24 is the prime-meridian mean solar time.
		return (((jdTT_ - 2400000.5 - 51549.0) * DAYS_PER_SOL) + 44796.0 - KTERM);
	}


	public MarsLanderTime getLanderTime(MarsLanderID landerID) {
		// The cache belongs to this MarsTime, so the returned object is always bound to this
		// instance.
		MarsLanderTime ltime = landers_.get(landerID);

		// Built on the first request for an ID and reused afterwards.
		if (ltime == null) {

			switch (landerID) {

			// Viking Lander
			case VL1:
			case VL2:
				// One class serves both landers, so the ID is passed through to it.
				ltime = new MarsVikingLander(landerID, this);
				break;

			// Mars Pathfinder
			case MPF:
				ltime = new MarsPathfinder(this);
				break;

			// Mars Exploration Rover
			case MERA:
			case MERB:
				ltime = new MarsExplorationRover(landerID, this);
				break;

			// Mars Phoenix
			case PHX:
				ltime = new MarsPhoenix(this);
				break;

			// Mars Science Laboratory
			case MSL:
				ltime = new MarsScienceLaboratory(this);
				break;

			// InSight Lander
			case NSYT:
				ltime = new MarsInSight(this);
				break;

			default:
				// Thrown for an unlisted ID, and nothing is cached in that case.
				throw new IllegalArgumentException("No case for that lander ID");
			}

			landers_.put(landerID, ltime);
		}

		return ltime;
	}

}
