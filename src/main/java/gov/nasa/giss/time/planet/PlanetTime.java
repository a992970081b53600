/*
 * Models one planet's orbit and the sun's apparent motion as seen from it, for the instant held by
 * the base class. The constructor fixes the planet's size constants and then passes the time to
 * setMillis. calculate() turns the base-class time offsets jmil_ and delta2000_ into obliquity,
 * eccentricity, anomalies, sun longitude and right ascension, subsolar longitude and equation of
 * time, using series chosen per planet by repeated switches. calculateOrbitParams() reuses the
 * anomaly and eccentricity powers left by calculate() to derive heliocentric distance and ecliptic
 * coordinates, so it must follow calculate() for the same time. calculate() clears gotOrbitParams_
 * and gotEarthParams_, and calculateOrbitParams() sets the first again, marking its results as
 * current.
 */
package gov.nasa.giss.time.planet;

/**
* Calculating various planetary positions and perturbations.
*/

public class PlanetTime
	extends AbstractPlanetTime
{
	private static final double DEG_DAY = 0.9856262833675564;
	/**
	 * Amplitudes of the periodic terms added to Mars' equation of center; they are in degrees
	 * because the sum is added after the radian-to-degree conversion. calculate() reads only
	 * indices 1 to 7, and both end slots hold 0.
	 */
	private static final double[] MARS_PBS_A =
	{
		0.0,
		0.0071,
		0.0057,
		0.0039,
		0.0037,
		0.0021,
		0.002,
		0.0018,
		0.0
	};
	/**
	 * Phase in degrees of each Mars term, paired by index with MARS_PBS_A and MARS_PBS_TAU_INV.
	 */
	private static final double[] MARS_PBS_PHI =
	{
		0.0,
		49.409,
		168.173,
		191.837,
		21.736,
		15.704,
		95.528,
		49.095,
		0.0
	};
	/**
	 * Rate in degrees per unit of delta2000_; term k is A[k]·cos(TAU_INV[k]·delta2000_ + PHI[k]).
	 * This array has eight entries, so index 7 is the last one the loop may read.
	 */
	private static final double[] MARS_PBS_TAU_INV =
	{
		0.9856262833675564,
		0.4409369137778179,
		0.3578500102993706,
		0.8818343771741581,
		0.062434361000313965,
		0.4615651790613264,
		0.399135937218578,
		0.03000448360749107
	};
	/**
	 * Amplitudes in AU of the periodic corrections added to Saturn's heliocentric distance; index
	 * 0 is skipped by the loop.
	 */
	private static final double[] SATURN_PBS_A =
	{
		0.0,
		0.015,
		0.012,
		0.008,
		0.005,
		0.002,
		0.001
	};
	private static final double[] SATURN_PBS_PHI =
	{
		0.0,
		294.2,
		180.0,
		342.7,
		288.6,
		168.1,
		328.4
	};
	/**
	 * Rates in degrees per unit of jcent_. The zero at index 2 makes that term constant:
	 * 0.012·cos(180°) = −0.012 AU at every time.
	 */
	private static final double[] SATURN_PBS_N =
	{
		0.0,
		1182.43,
		0.0,
		1812.79,
		591.22,
		3913.98,
		362558.36
	};
	
	/**
	 * Powers one to six of the eccentricity are cached by calculate() for both its own series and
	 * the distance series; betaPole_ is the pole's ecliptic latitude used by
	 * calculateOrbitParams().
	 */
	private double
		alphaS_,
		betaPole_,
		e1_,
		e2_,
		e3_,
		e4_,
		e5_,
		e6_;
		
	private PlanetID
		planetID_;
	
	
	/**
	 * Uses the current system clock as the instant.
	 */
	public PlanetTime(PlanetID pid)
	{
		this(pid, System.currentTimeMillis());
	}
	
	
	/**
	 * Planet constants are assigned before setMillis is called. A null pid throws
	 * NullPointerException at the switch, and an enum value with no case throws
	 * IllegalArgumentException.
	 */
	public PlanetTime(PlanetID pid, long millis)
	{
		planetID_ = pid;
		
		switch (planetID_)
		{
			case MERCURY:
				semimajorAxisAU_ = 0.387098;
				flattening_ = 0.00000;
				break;
			case VENUS:
				semimajorAxisAU_ = 0.723330;
				flattening_ = 0.00000;
				break;
			case EARTH:
				semimajorAxisAU_ = 1.000001;
				flattening_ = 0.00000;
				break;
			case MARS:
				semimajorAxisAU_ = 1.523679;
				flattening_ = 0.0064763;
				break;
			case JUPITER:
				semimajorAxisAU_ = 5.202603;
				flattening_ = 0.06500;
				break;
			case SATURN:
				semimajorAxisAU_ = 9.554909;
				flattening_ = 0.09796;
				break;
			case URANUS:
				semimajorAxisAU_ = 19.218446;
				flattening_ = 0.02300;
				break;
			case NEPTUNE:
				semimajorAxisAU_ = 30.110387;
				flattening_ = 0.01700;
				break;
			case PLUTO:
				semimajorAxisAU_ = 39.543000;
				flattening_ = 0.00000;
				break;
			default:
				throw new IllegalArgumentException("No switch case for Planet");
		}
		
		// Since flattening f = (a − b)/a, this is the polar-to-equatorial radius ratio; for Mars 1
		// − 0.0064763 = 0.9935237.
		oneMinusFlatten_ = (1. - flattening_);
		setMillis(millis);
	}
	
	
	@Override
	protected void calculate()
	{
		// Returns without changing any output when no planet is set, so the previous values stay
		// in place.
		if (planetID_ == null)
		{
			return;
		}
		
		final double jmil2 = jmil_ * jmil_;
		
		// Axial tilt in degrees as a polynomial in jmil_; Neptune adds a periodic term. Each
		// switch in this method lists all nine planets the constructor accepts.
		switch (planetID_)
		{
			case MERCURY:
				obliquity_ = 0.011;
				break;
			case VENUS:
				obliquity_ = 2.638 + 0.045 * jmil_;
				break;
			case EARTH:
				obliquity_ = 23.4393 - 0.130 * jmil_ + 0.0006 * jmil2;
				break;
			case MARS:
				obliquity_ = 25.1919 + 0.1270 * jmil_ + 0.0060 * jmil2;
				break;
			case JUPITER:
				obliquity_ = 3.125 + 0.011 * jmil_ + 0.003 * jmil2;
				break;
			case SATURN:
				obliquity_ = 26.728 + 0.084 * jmil_ + 0.005 * jmil2;
				break;
			case URANUS:
				obliquity_ = 82.230 + 0.011 * jmil_ + 0.0004 * jmil2;
				break;
			case NEPTUNE:
				obliquity_ = 27.850 - 0.002 * jmil_ + 9.510
					* Math.cos(DEG_RAD * (336.7 + 523.16 * jmil_));
				break;
			case PLUTO:
				obliquity_ = 57.465 - 0.025 * jmil_ + 0.00001 * jmil2;
				break;				
		}
		
		final double obliquityRad = obliquity_ * DEG_RAD;
		final double cosObliquity = Math.cos(obliquityRad);
		final double sinObliquity = Math.sin(obliquityRad);
		
		switch (planetID_)
		{
			case MERCURY:
				eccentricity_ = 0.205632 + 0.00020 * jmil_;
				break;
			case VENUS:
				eccentricity_ = 0.006722 - 0.00048 * jmil_;
				break;
			case EARTH:
				eccentricity_ = 0.016709 - 0.00042 * jmil_;
				break;
			case MARS:
				eccentricity_ = 0.093401 + 0.00090 * jmil_;
				break;
			case JUPITER:
				eccentricity_ = 0.048498 + 0.00163 * jmil_;
				break;
			case SATURN:
				eccentricity_ = 0.055548 - 0.00347 * jmil_;
				break;
			case URANUS:
				eccentricity_ = 0.046381 - 0.00027 * jmil_;
				break;
			case NEPTUNE:
				eccentricity_ = 0.009456 + 0.00006 * jmil_;
				break;
			case PLUTO:
				eccentricity_ = 0.249 - 0.00002 * jmil_;
				break;
		}
		
		// Cached because both the equation-of-center series below and the distance series in
		// calculateOrbitParams() use these powers.
		e1_ = eccentricity_;
		e2_ = e1_ * e1_;
		e3_ = e1_ * e2_;
		e4_ = e1_ * e3_;
		e5_ = e1_ * e4_;
		e6_ = e1_ * e5_;
		
		// Mean anomaly in degrees, not reduced to 0–360, so trueAnomaly_ and ellS_ inherit its
		// unbounded range; only its sines and cosines are used directly.
		switch (planetID_)
		{
			case MERCURY:
				meanAnomaly_ = 174.795 + 1494725.158 * jmil_ + 0.001 * jmil2;
				break;
			case VENUS:
				meanAnomaly_ = 50.416 + 585178.108 * jmil_ + 0.139 * jmil2
					+ 0.001 * Math.cos(DEG_RAD * (297.1 + 1504.0 * jmil_));
				break;
			case EARTH:
				meanAnomaly_ = 357.529 + 359990.503 * jmil_ - 0.015 * jmil2
					+ 0.002 * Math.cos(DEG_RAD * (162.1 + 206.0 * jmil_));
				break;
			case MARS:
				meanAnomaly_ = 19.373 + 191398.554 * jmil_ + 0.018 * jmil2
					+ 0.014 * Math.cos(DEG_RAD * (339.4 + 193.7 * jmil_));
				break;
			case JUPITER:
				meanAnomaly_ = 20.020 + 30346.901 * jmil_ - 0.081 * jmil2
					+ (0.329 - 0.017 * jmil_) * Math.cos(
						DEG_RAD * (82.4 + 384.9 * jmil_));
				break;
			case SATURN:
				meanAnomaly_ = 317.020 + 12215.473 * jmil_ - 0.032 * jmil2
					+ (0.801 - 0.041 * jmil_) * Math.cos(
						DEG_RAD * (262.4 + 384.9 * jmil_));
				break;
			case URANUS:
				meanAnomaly_ = 141.050 + 4283.777 * jmil_ + 0.000 * jmil2
					+ (0.876 - 0.005 * jmil_) * Math.cos(
						DEG_RAD * (207.8 + 84.2 * jmil_));
				break;
			case NEPTUNE:
				meanAnomaly_ = 256.228 + 2184.570 * jmil_ - 0.008 * jmil2
					+ (0.583 - 0.003 * jmil_) * Math.cos(
						DEG_RAD * (27.9 + 84.2 * jmil_));
				break;
			case PLUTO:
				meanAnomaly_ = 14.885 + 1449.600 * jmil_;
				break;
		}
		
		meanAnomalyRad_ = meanAnomaly_ * DEG_RAD;
		final double sin1M = Math.sin(meanAnomalyRad_);
		final double sin2M = Math.sin(2. * meanAnomalyRad_);
		final double sin3M = Math.sin(3. * meanAnomalyRad_);
		final double sin4M = Math.sin(4. * meanAnomalyRad_);
		final double sin5M = Math.sin(5. * meanAnomalyRad_);
		final double sin6M = Math.sin(6. * meanAnomalyRad_);
		
		// Meridian rotation angle in degrees, linear in delta2000_; the negative rates make it
		// fall for Venus, Uranus and Pluto.
		switch (planetID_)
		{
			case MERCURY:
				veeM_ = 47.762 + 6.1385216 * delta2000_;
				break;
			case VENUS:
				veeM_ = 104.907 - 1.4813594 * delta2000_;
				break;
			case EARTH:
				veeM_ = 280.461 + 360.9856474 * delta2000_;
				break;
			case MARS:
				veeM_ = 313.383 + 350.8919849 * delta2000_;
				break;
			case JUPITER:
				veeM_ = 145.942 + 870.536642 * delta2000_;
				break;
			case SATURN:
				veeM_ = 174.351 + 810.7939009 * delta2000_;
				break;
			case URANUS:
				veeM_ = 29.647 - 501.1600928 * delta2000_;
				break;
			case NEPTUNE:
				veeM_ = 52.785 + 536.3128492 * delta2000_;
				break;
			case PLUTO:
				veeM_ = 57.230 - 56.3623195 * delta2000_;
				break;
		}
			
		// Perihelion longitude in the frame of ellS_; it is added to the mean anomaly below to
		// form ellS_ and the mean-sun angle alphaFMS_.
		switch (planetID_)
		{
			case MERCURY:
				ellSP_ = 325.749 + 8.860 * jmil_;
				break;
			case VENUS:
				ellSP_ = 253.751 + 3.495 * jmil_ - 0.138 * jmil2;
				break;
			case EARTH:
				ellSP_ = 282.932 + 17.195 * jmil_ + 0.046 * jmil2;
				break;
			case MARS:
				ellSP_ = 251.000 + 6.452 * jmil_ - 0.009 * jmil2;
				break;
			case JUPITER:
				ellSP_ = 57.074 + 2.245 * jmil_ + 0.080 * jmil2;
				break;
			case SATURN:
				ellSP_ = 279.457 + 5.640 * jmil_ + 0.064 * jmil2;
				break;
			case URANUS:
				ellSP_ = 185.462 + 0.891 * jmil_ - 0.009 * jmil2;
				break;
			case NEPTUNE:
				ellSP_ = 2.203 + 0.296 * jmil_ + 1.087
					* Math.cos(DEG_RAD * (67.15 + 523.16 * jmil_));
				break;
			case PLUTO:
				ellSP_ = 184.544 - 0.135 * jmil_ - 0.00002 * jmil2;
				break;
		}
		
		// periodic perturbation terms (Mars only)
		double pbs = 0.;
		// Sum of seven periodic terms in degrees for Mars; it stays 0 for every other planet.
		switch (planetID_)
		{
			case MARS:
				for (int k = 1; k < 8; k++)
				{
					pbs += MARS_PBS_A[k] * Math.cos(DEG_RAD * (
						MARS_PBS_TAU_INV[k] * delta2000_ + MARS_PBS_PHI[k]));
				}
				break;
		}
			
		// Series in e up to e⁶, in radians, then converted to degrees. For Mars, e = 0.093401
		// gives a sin M coefficient of 2e − e³/4 ≈ 0.18660 rad ≈ 10.69° and a sin 2M coefficient
		// of about 0.62°.
		final double equationOfCenter = RAD_DEG * (
			sin1M * (2. * e1_ - .25 * e3_ + 5./96. * e5_)
			+ sin2M * (1.25 * e2_ - 11./24. * e4_ + 17./192. * e6_)
			+ sin3M * (13./12. * e3_ - 43./63. * e5_)
			+ sin4M * (103./96. * e4_ - 451./480. * e6_)
			+ sin5M * (1097./960. * e5_) + sin6M * (1223./960. * e6_)
			) + pbs;
		
		trueAnomaly_ = equationOfCenter + meanAnomaly_;
		ellS_ = meanAnomaly_ + ellSP_ + equationOfCenter;
		ellSRad_ = ellS_ * DEG_RAD;
		cosEllS_ = Math.cos(ellSRad_);
		sinEllS_ = Math.sin(ellSRad_);
		// Mean-sun longitude, equal to meanAnomaly_ + ellSP_, that is ellS_ without the equation
		// of center.
		alphaFMS_ = ellS_ - equationOfCenter;
		// Converts ellS_ to right ascension through the obliquity; atan2 keeps the quadrant,
		// giving a value in (−180°, 180°].
		alphaS_ = RAD_DEG * Math.atan2(cosObliquity * sinEllS_, cosEllS_);
		final double declinSPC = RAD_DEG * Math.asin(sinObliquity * sinEllS_);
		declinSPG_ = transformLat2PG(declinSPC);
		
		// Java % keeps the dividend's sign, so this lies in (−360, 360). Dividing by 15 turns
		// degrees into hours and +12 sets noon where the sun is overhead; for example, 90° gives 6
		// + 12 = 18 h before normalize24.
		subsolarLonPG_ = (veeM_ - alphaS_) % 360.;
		tst0_ = normalize24(subsolarLonPG_ * (1. / 15.) + 12.);
		mst0_ = normalize24(((veeM_ - alphaFMS_) % 360) * (1. / 15.) + 12.);
		
		// True minus mean solar time at the reference meridian in hours; 15° per hour converts it
		// to degrees.
		eotHours_ = tst0_ - mst0_;
		eotDegrees_ = eotHours_ * 15.;
		
		// Marks the results of the later steps as stale for the new time.
		gotOrbitParams_ = false;
		gotEarthParams_ = false;
	}
	
	
	/**
	 * Reads meanAnomalyRad_, ellS_, ellSP_ and e1_–e4_ left by calculate(). Only Mercury through
	 * Uranus have cases in its switches; for other planets betaPole_, lambdaRot_ and betaRot_ keep
	 * their earlier values, and myChi and myOmega stay 0.
	 */
	@Override
	protected void calculateOrbitParams()
	{
		final double jmil2 = jmil_ * jmil_;
		final double jmil3 = jmil2 * jmil_;
		
		switch (planetID_)
		{
			case MERCURY:
				betaPole_ = 82.995 + 0.0595 * jmil_ - 0.0001 * jmil2 - 0.00004 * jmil3;
				lambdaRot_ = 318.41 - 1.2665 * jmil_ - 0.0102 * jmil2 + 0.00004 * jmil3;
				betaRot_ = 82.99 + 0.059 * jmil_ - 0.0012 * jmil2 - 0.00001 * jmil3;
				break;
			case VENUS:
				betaPole_ = 86.6053 + 0.0086 * jmil_ + 0.0032 * jmil2 - 0.000009 * jmil3;
				lambdaRot_ = 30.186;
				betaRot_ = 88.761;
				break;
			case EARTH:
				betaPole_ = 90. - 0.1305 * jmil_ + 0.0009 * jmil2 + 0.00003 * jmil3;
				lambdaRot_ = 90. - 13.9958 * jmil_ + 0.0298 * jmil2 + 0.0003 * jmil3;
				betaRot_ = 66.5607 + 0.00007 * jmil_ - 0.0014 * jmil2 + 0.0021 * jmil3;
				break;
			case MARS:
				betaPole_ = 88.1503 + 0.0815 * jmil_ + 0.0023 * jmil2 + 0.00003 * jmil3;
				lambdaRot_ = 352.9076 - 1.9631 * jmil_ - 0.0054 * jmil2 + 0.0001 * jmil3;
				betaRot_ = 63.2820 - 0.0418 * jmil_ - 0.0040 * jmil2 - 0.00008 * jmil3;
				break;
			case JUPITER:
				betaPole_ = 88.6967 + 0.0199 * jmil_ - 0.0033 * jmil2 - 0.0001 * jmil3;
				lambdaRot_ = 247.797 - 1.2607 * jmil_ - 0.0071 * jmil2 + 0.0001 * jmil3;
				betaRot_ = 87.778 + 0.0146 * jmil_ + 0.0005 * jmil2 + 0.000003 * jmil3;
				break;
			case SATURN:
				betaPole_ = 87.5111 - 0.0255 * jmil_ + 0.0049 * jmil2 - 0.00002 * jmil3;
				lambdaRot_ = 79.5275 - 0.1207 * jmil_ - 0.0002 * jmil2 + 0.0000007 * jmil3;
				betaRot_ = 61.9478 - 0.0046 * jmil_ + 0.0002 * jmil2 + 0.0000002 * jmil3;
				break;
			case URANUS:
				betaPole_ = 89.2268 + 0.0169 * jmil_ - 0.0003 * jmil2 - 0.00002 * jmil3;
				lambdaRot_ = 257.6467;
				betaRot_ = 7.7218;
				break;
		}
		
		// Example: Mars at jmil_ = 0 has betaPole_ 88.1503°, giving 1.8497°.
		final double inclination = 90. - betaPole_;
		
		// Series for r/a in e and the mean anomaly. At M = 0 it reduces exactly to 1 − e, so Earth
		// gets 1.000001 × 0.983291 ≈ 0.983292 AU; with e = 0, r equals the semimajor axis.
		rHeliocentricAU_ = semimajorAxisAU_ * (
			1. + .5 * e2_
			- (e1_ - .375 * e3_) * Math.cos(meanAnomalyRad_)
			- (.5 * e2_ - 1./3. * e4_) * Math.cos(2. * meanAnomalyRad_)
			- .375 * e3_ * Math.cos(3. * meanAnomalyRad_)
			- 1./3. * e4_ * Math.cos(4. * meanAnomalyRad_));
		
		// periodic perturbation terms of the heliocentric distance (Saturn only)
		switch (planetID_)
		{
			case SATURN:
				// Uses jcent_ rather than jmil_ as the time argument.
				for (int k = 1; k < 7; k++)
				{
					rHeliocentricAU_ += SATURN_PBS_A[k] * Math.cos(DEG_RAD
						* (SATURN_PBS_N[k] * jcent_ + SATURN_PBS_PHI[k]));
				}
				break;
		}
		
		// calculate ecliptic longitude and latitude
		double myChi = 0.;
		double myOmega = 0.;
		switch (planetID_)
		{
			case MERCURY:
				myChi = 116.633 + 6.017 * jmil_ + 6.490 * jmil2;
				myOmega = 77.456 + 1.589 * jmil_ - 0.0010 * jmil2;
				break;
			case VENUS:
				myChi = 18.874 + 0.666 * jmil_ - 0.014 * jmil2;
				myOmega = 131.564 + 0.049 * jmil_ - 0.138 * jmil2;
				break;
			case EARTH:
				myChi = 174.873 + 11.937 * jmil_ + 0.035 * jmil2;
				myOmega = 102.937 + 3.226 * jmil_ + 0.015 * jmil2;
				break;
			case MARS:
				myChi = 144.502 - 0.937 * jmil_ - 0.056 * jmil2;
				myOmega = 336.060 + 4.439 * jmil_ - 0.017 * jmil2;
				break;
			case JUPITER:
				myChi = 323.210 + 1.857 * jmil_ + 0.098 * jmil2;
				myOmega = 14.331 + 2.155 * jmil_ + 0.072 * jmil2;
				break;
			case SATURN:
				myChi = 120.067 - 2.592 * jmil_ - 0.007 * jmil2;
				myOmega = 93.057 + 5.665 * jmil_ + 0.053 * jmil2;
				break;
			case URANUS:
				myChi = 266.464 + 0.739 * jmil_ + 0.041 * jmil2;
				myOmega = 173.005 + 0.893 * jmil_ - 0.009 * jmil2;
				break;
		}
		// ellS_ − ellSP_ + myOmega re-bases the longitude on myOmega, and the tan²(i/2)·sin
		// 2(ellS_ − myChi) term projects the orbit onto the ecliptic. The latitude's magnitude is
		// largest, equal to the inclination, when ellS_ − myChi is ±90°.
		final double tanTerm = Math.tan(DEG_RAD * (inclination / 2.));
		lonEcliptic_ = ellS_ - ellSP_ + myOmega
			- RAD_DEG * tanTerm * tanTerm * Math.sin(2. * DEG_RAD * (ellS_ - myChi));
		lonEcliptic_ = normalize360(lonEcliptic_);
		latEcliptic_ = - RAD_DEG * Math.asin(Math.sin(DEG_RAD * inclination)
			* Math.sin(DEG_RAD * (ellS_ - myChi)));
		
		gotOrbitParams_ = true;
	}
	
	
	@Override
	public double getVernalEquinox()
	{
		// Adding 180° to the heliocentric longitude gives the opposite direction; subtracting the
		// solar longitude leaves the longitude where that solar longitude is zero. The result is
		// not wrapped into 0–360.
		return getHeliocentricLongitude() + 180. - getSolarLongitude();
	}
	
	
	@Override
	public double getHeliocentricLongitudeAtPerihelion(boolean vernal)
	{
		// ellSP_ is the value from the last calculate(); with vernal set it is shifted by the
		// vernal-equinox offset into heliocentric longitude, otherwise it is returned as is.
		if (vernal)
		{
			return ellSP_ + getVernalEquinox();
		}
		else
		{
			return ellSP_;
		}
	}
}
