package gov.nasa.giss.time.planet;

import gov.nasa.giss.math.Point3DCartesian;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.time.ClockType;
import gov.nasa.giss.time.HourFormatter;
import gov.nasa.giss.time.JulianDate;
import gov.nasa.giss.time.TimeEvent;
import gov.nasa.giss.time.TimeListener;
import gov.nasa.giss.time.TimeUnits;

import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;
import java.text.DecimalFormat;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for computing planetary time.
 */
public abstract class AbstractPlanetTime extends JulianDate {
    /** Logging object. */
    private static final Logger LOGGER = LoggerFactory.getLogger(
            MethodHandles.lookup().lookupClass());
    
    /** For formatting numeric values with fixed decimal digits. */ 
    protected static final DecimalFormat FORMAT_05 = new DecimalFormat("0.00000");
    
    /** For formatting numeric values with fixed decimal digits. */
    private static final DecimalFormat FORMAT_06 = new DecimalFormat("0.000000");
    
    /** For formatting numeric values with a leading zero. */
    protected static final DecimalFormat FORMAT_20 = new DecimalFormat("00");
    
    /** Planetary flattening factor. */
    protected double flattening_;
    
    /** 1 - flattening. */
    protected double oneMinusFlatten_;
    
    /** Planet's semimajor axis (AU). */
    protected double semimajorAxisAU_;
    
    /** Planet's mean anomaly. */
    protected double meanAnomaly_;
    
    /** Planet's mean anomaly (radians). */
    protected double meanAnomalyRad_;
    
    /** Planet's true anomaly. */
    protected double trueAnomaly_;
    
    /** Planet's obliquity. */
    protected double obliquity_;
    
    /** Planet's orbital eccentricity. */
    protected double eccentricity_;
    
    protected double veeM_;
    
    /** Planet's solar longitude. */
    protected double ellS_;
    
    /** Planet's solar longitude (radians). */
    protected double ellSRad_;
    
    /** Planet's solar longitude cosine trig calculation. */
    protected double cosEllS_;
    
    /** Planet's solar longitude sine trig calculation. */
    protected double sinEllS_;
    
    /** Planet's solar longitude from perihelion. */
    protected double ellSP_;
    
    /** Angle of the fictitious mean sun. */
    protected double alphaFMS_;
    
    /** Planetographic longitude of sub-solar point (degrees). */
    protected double subsolarLonPG_;
    
    /** Planetographic declination of the sub-solar point (degrees). */
    protected double declinSPG_;
    
    /** Planet's Heliocentric radius r (AU). */
    protected double rHeliocentricAU_;
    
    /** Planet's Ecliptic longitude (degrees). */
    protected double lonEcliptic_;
    
    /** Planet's Ecliptic latitude (degrees). */
    protected double latEcliptic_;
    
    /** Equation of time (degrees); 1 degree = 4 minutes. */
    protected double eotDegrees_;
    
    /** Equation of time, in decimal hours. */
    protected double eotHours_;
    
    /** Mean solar time. */
    protected double mst0_;
    
    /** True solar time. */
    protected double tst0_;
    
    /** Planet's time zone suffix. */
    protected String pmTimeSuffix_ = "XT";
    
    /** Planet's rotational longitude. */
    protected double lambdaRot_;
    
    /** Planet's rotational latitude. */
    protected double betaRot_;
    
    /** Earth time helper class. */
    protected EarthTime earthTime_;
    
    /** Earth-planet distance in AU. */
    protected double distEM_;
    
    /** Planetographic longitude of sub-Earth point (degrees). */
    protected double subEarthLonPG_;
    
    /** Planetographic declination of the sub-Earth point (degrees). */
    protected double declinEPG_;
    
    /** True if the orbit parameters have been calculated. */
    protected boolean gotOrbitParams_;
    
    /** True if the Earth parameters have been calculated. */
    protected boolean gotEarthParams_;
    
    /** Listener list holder. */
    private EventListenerList listenerList_;
    
    /**
     * Constructor with specified milliseconds.
     * 
     * @param millis the milliseconds to set.
     */
    public AbstractPlanetTime (long millis) {
        // super(millis) runs before listenerList_ is assigned, so a setMillis reached from the
        // superclass constructor finds a null list; fireTimeChanged guards for that.
        super(millis);
        listenerList_ = new EventListenerList();
    }
    
    /** Default Constructor. */
    public AbstractPlanetTime () {
        this(System.currentTimeMillis());
    }
    
    @Override
    public void setMillis (long millis) {
        // Order matters: the new time is stored before calculate() reads it, and listeners are
        // told only after the derived values are recomputed.
        super.setMillis(millis);
        calculate();
        fireTimeChanged();
    }
    
    /** Performs planetary position calculations. */
    protected abstract void calculate();
    
    /** Performs planetary orbit calculations. */
    protected abstract void calculateOrbitParams();
    
    /** Performs planetary Earth parameters calculations. */
    protected void calculateEarthParams() {
        
        // Ensure the Orbit parameters have been calculated
        if (!gotOrbitParams_) {
            calculateOrbitParams();
        }
        
        // Get heliocentric planetary coordinates
        double latEclipticRad = latEcliptic_ * DEG_RAD;
        double cosLatEcliptic = Math.cos(latEclipticRad);
        double sinLatEcliptic = Math.sin(latEclipticRad);
        
        // Get Earth coordinates 
        earthTime_ = new EarthTime(getMillis());
        double lambdaE = earthTime_.getHeliocentricLongitude();
        double rE = earthTime_.getDistanceToSun(DistanceUnits.AU);
        
        // Relative longitude in [-180, 180]; its sign later picks the side of the phase angle.
        double lambda = normalize180(lonEcliptic_ - lambdaE);
        double cosLambda = Math.cos(lambda * DEG_RAD);
        
        double rMu = rHeliocentricAU_ * cosLatEcliptic;
        double zEcliptic = rHeliocentricAU_ * sinLatEcliptic;
        
        // Pre-calculate distances squared
        double rE2 = rE * rE;
        double rM2 = rHeliocentricAU_ * rHeliocentricAU_;
        double rMu2 = rMu * rMu;
        
        // Distance between the planet and Earth in AU
        double distEM2 = rE2 + rM2 - 2.0 * rE * rHeliocentricAU_ * cosLambda * cosLatEcliptic;
        distEM_ = Math.sqrt(distEM2);
        
        // Distance with mu = orthogonal projection of r on the ecliptic
        // distEMu2 = rE^2 + rM^2*cos^2(beta) - 2*rE*r*cos(beta)*cos(lambda-lambdaE)
        double distEMu2 = rE2 + rM2 * cosLatEcliptic * cosLatEcliptic -
                        2.0 * rE * rHeliocentricAU_ * cosLambda * cosLatEcliptic;
        double distEMu = Math.sqrt(distEMu2);
        
        // Angle between Earth-planet line and the Ecliptic, along mu line
        double cosPhase = (rMu2 + distEMu2 - rE2) / (2.0 * rMu * distEMu);
        double phaseRad = Math.acos(cosPhase);
        
        // Negate the angle for a negative relative longitude
        if (lambda < 0) {
            phaseRad = -phaseRad;
        }
        
        double sinPhase = Math.sin(phaseRad);
        
        // Angle between Earth-planet line and the z-axis (as a cosine)
        double cosChi = zEcliptic / distEM_;
        // π − acos(z/d) equals acos(−z/d): the polar angle of the planet-to-Earth direction, whose
        // z is −zEcliptic because Earth sits at z = 0.
        double chiNRad = Math.PI - Math.acos(cosChi);
        double sinChiN = Math.sin(chiNRad);
        
        // Sub-Earth point
        Point3DCartesian pointE = new Point3DCartesian(sinChiN * cosPhase,
                                                       sinChiN * sinPhase,
                                                       Math.cos(chiNRad));
        
        // Sub-solar point
        Point3DCartesian pointS = new Point3DCartesian(cosLatEcliptic, 0, -sinLatEcliptic);
        
        // Rotate point around Z axis to account for planet rotation angle 
        pointE.rotateAxis(Point3DCartesian.Axis.Z, lambdaRot_ - lonEcliptic_,
                             Point3DCartesian.AngularUnits.DEGREES);
        pointS.rotateAxis(Point3DCartesian.Axis.Z, lambdaRot_ - lonEcliptic_,
                                  Point3DCartesian.AngularUnits.DEGREES);
        
        // Rotate point around Y axis to account for spin axis direction angle 
        pointE.rotateAxis(Point3DCartesian.Axis.Y, -(90.0 - betaRot_),
                             Point3DCartesian.AngularUnits.DEGREES);
        pointS.rotateAxis(Point3DCartesian.Axis.Y, -(90.0 - betaRot_),
                                  Point3DCartesian.AngularUnits.DEGREES);
        
        // Calculate declination of sub-Earth point
        double declinEPC = 90.0 - pointE.getPhi();
        declinEPG_ = transformLat2PG(declinEPC);
        
        // Longitude of the sub-Earth point relative to the sub-solar point
        subEarthLonPG_ = normalize360(pointS.getTheta() - pointE.getTheta() + subsolarLonPG_);
        
        // Remember we've been here
        gotEarthParams_ = true;
        
    }
    
    /**
     * Get the vernal equinox.
     * 
     * @return vernal equinox
     */
    public abstract double getVernalEquinox();
    
    /*------------------------------------------------------------------------*
     * Orbit Methods
     *------------------------------------------------------------------------*/
    
    /**
     * Get the Planet's eccentricity (e).
     * 
     * @return eccentricity (e)
     */
    public double getEccentricity() {
        return eccentricity_;
    }
    
    /**
     * Get the Planet's mean anomaly (M).
     * 
     * @return mean anomaly (M)
     */
    public double getMeanAnomaly() {
        return meanAnomaly_;
    }
    
    /**
     * Get the Planet's true anomaly (v).
     * 
     * @return true anomaly (v)
     */
    public double getTrueAnomaly() {
        return trueAnomaly_;
    }
    
    /**
     * Get the Planet's heliocentric longitude (degrees).
     * 
     * @return heliocentric longitude (degrees)
     */
    public double getHeliocentricLongitude() {
        // Orbit values are computed on demand when the flag is still false.
        if (!gotOrbitParams_) {
            calculateOrbitParams();
        }
        return lonEcliptic_;
    }
    
    /**
     * Get the Planet's heliocentric longitude at perihelion, Lp (degrees).
     * 
     * @param isMarsAreocentric true if Mars areocentric
     * @return heliocentric longitude at perihelion (degrees)
     * 
     * @see #getMeanAnomaly()
     * @see #getVernalEquinox()
     * @see #getTrueAnomaly()
     * @see #getEccentricity()
     */
    public abstract double getHeliocentricLongitudeAtPerihelion(boolean isMarsAreocentric);
    
    /**
     * Get the Planet's heliocentric latitude (degrees).
     * 
     * @return heliocentric latitude (degrees)
     */
    public double getHeliocentricLatitude() {
        if (!gotOrbitParams_) {
            calculateOrbitParams();
        }
        return latEcliptic_;
    }
    
    /**
     * Get the Planet's heliocentric radial distance.
     * 
     * @param unit distance units desired
     * @return radial distance in the specified units
     */
    public double getDistanceToSun(DistanceUnits unit) {
        
        if (!gotOrbitParams_) {
            calculateOrbitParams();
        }
        
        // A null unit throws NullPointerException at the switch; default is reached only by a
        // constant not listed here. Factors: 1.495978707E08 km per AU and 499.0047838361564
        // light-seconds per AU, so 1 AU is about 8.3167 light-minutes.
        switch (unit) {
            case AU:
                return rHeliocentricAU_;
            case KM:
                return rHeliocentricAU_ * 1.495978707E08;
            case LIGHTSEC:
                return rHeliocentricAU_ * 499.0047838361564;
            case LIGHTMIN:
                return rHeliocentricAU_ * 499.0047838361564 / 60.0;
            default:
                throw new IllegalArgumentException("No switch case for DistanceUnits");
        }
        
    }
    
    /**
     * Get the Planet's heliocentric radial distance at the specified true
     * anomaly degrees.
     * 
     * @param unit distance units desired
     * @param trueAnomalyDeg the true anomaly (degrees)
     * @return radial distance in the specified units
     */
    public double getDistanceToSun(DistanceUnits unit, double trueAnomalyDeg) {
        
        // Reads eccentricity_ and semimajorAxisAU_ as they stand, without triggering
        // calculateOrbitParams. Orbit equation r = a(1 − e²)/(1 + e cos v); at v = 0 it reduces to
        // a(1 − e), e.g. a = 1.5237, e = 0.0934 gives 1.3814 AU.
        double e = getEccentricity();
        double au = semimajorAxisAU_ * (1.0 - e * e) /
                (1.0 + e * Math.cos(trueAnomalyDeg * DEG_RAD));
        
        switch (unit) {
            case AU:
                return au;
            case KM:
                return au * 1.495978707E08;
            case LIGHTSEC:
                return au * 499.0047838361564;
            case LIGHTMIN:
                return au * 499.0047838361564 / 60.0;
            default:
                throw new IllegalArgumentException("No switch case for DistanceUnits");
        }
        
    }
    
    /**
     * Get Earth's distance to the Planet.
     * 
     * @param unit distance units desired
     * @return Earth distance in the specified units
     */
    public double getEarthDistance(DistanceUnits unit) {
        
        // Earth geometry is computed on first use, which also runs the orbit calculation if
        // needed.
        if (!gotEarthParams_) {
            calculateEarthParams();
        }
        
        switch (unit) {
            case AU:
                return distEM_;
            case KM:
                return distEM_ * 1.495978707E08;
            case LIGHTSEC:
                return distEM_ * 499.0047838361564;
            case LIGHTMIN:
                return distEM_ * 499.0047838361564 / 60.0;
            default:
                throw new IllegalArgumentException("No switch case for DistanceUnits");
        }
        
    }
    
    
    /*------------------------------------------------------------------------*
     * Solar Longitude and Solar Angle Methods
     *------------------------------------------------------------------------*/
    
    /**
     * Get the Planet's angle of fictional mean sun.
     * 
     * @return Planet's angle of fictional mean sun (alpha-FMS)
     */
    public double getAlphaFMS() {
        return alphaFMS_;
    }
    
    /**
     * Get the Planet's solar longitude, L-sub-S.
     * 
     * @return planet's solar longitude (degrees)
     * 
     */
    public double getSolarLongitude() {
        // Callers always get the value wrapped to [0, 360).
        return normalize360(ellS_);
    }
    
    /**
     * Get the Planet's solar longitude at perihelion, L-sub-S-prime.
     * 
     * @return planet's solar longitude (degrees)
     * 
     */
    public double getSolarLongitudeAtPerihelion() {
        return normalize360(ellSP_);
    }
    
    /**
     * Get the solar sub-point.
     * 
     * @return PointLL
     */
    public PointLL getSubsolarPoint() {
        // Longitude first, then the solar declination as latitude.
        return new PointLL(getSubsolarLongitude(), getSolarDeclination());
    }
    
    /**
     * Get the Planet's solar declination at the sub-solar point (degrees).
     * 
     * @return declination (degrees)
     */
    public double getSolarDeclination() {
        return declinSPG_;
    }
    
    /**
     * Get the Planet's longitude of the sub-solar point (degrees).
     * 
     * @return sub-solar longitude (degrees)
     */
    public double getSubsolarLongitude() {
        return subsolarLonPG_;
    }
    
    /**
     * Get the Planet's sub-solar angle.
     * 
     * @param lon the planetographic coordinates (degrees)
     * @param lat the planetographic coordinates (degrees)
     * 
     * @return sub-solar point (azimuth angle, zenith angle)
     */
    public Point2D.Double getSolarAngleAt(double lon, double lat) {
        return new Point2D.Double(getSolarAzimuthAngle(lon, lat),
                                  getSolarZenithAngle(lon, lat));
    }
    
    /**
     * Get the Planet's sub-solar zenith angle.
     * 
     * @param lon the planetographic coordinates (degrees)
     * @param lat the planetographic coordinates (degrees)
     * 
     * @return zenith angle (degrees)
     */
    public double getSolarZenithAngle(double lon, double lat) {
        
        // Precalculate trig values
        double cosDeclination = Math.cos(declinSPG_ * DEG_RAD);
        double sinDeclination = Math.sin(declinSPG_ * DEG_RAD);
        
        // Hour angle: H-angle = 0 at Local Solar Noon
        double hourAngle = lon - subsolarLonPG_;
        
        // Hour angle is left unwrapped; cosine is periodic, so wrapping would not change it.
        // Spherical law of cosines: cos z = sin δ sin φ + cos δ cos φ cos H, and RAD_DEG
        // is 180/π. Example: φ = δ and H = 0 give z = 0, the Sun overhead.
        double cosHourAngle = Math.cos(hourAngle * DEG_RAD);
        
        // Zenith angle: degrees measured away from directly overhead (zenith)
        double zenithAngle = RAD_DEG * 
                Math.acos(sinDeclination * Math.sin(lat * DEG_RAD) +
                          cosDeclination * Math.cos(lat * DEG_RAD) *
                          cosHourAngle);
        
        // The guard skips building the log strings when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.trace("xxx: hourAngle         = " + FORMAT_05.format(hourAngle));
            LOGGER.trace("D-5: solarZenithAngle  = " + FORMAT_05.format(zenithAngle));
            LOGGER.trace("D-5: solarElevation    = " + FORMAT_05.format(90.0 - zenithAngle));
        }
        
        return zenithAngle;
        
    }
    
    /**
     * Get the Planet's sub-solar azimuth angle in degrees from north.
     * 
     * @param lon the planetographic coordinates (degrees)
     * @param lat the planetographic coordinates (degrees)
     * 
     * @return azimuth angle (degrees)
     */
    public double getSolarAzimuthAngle(double lon, double lat) {
        
        // Precalculate trig values
        double tanDec = Math.tan(declinSPG_ * DEG_RAD);
        
        // Hour angle: H-sub-h = 0 at Local Solar Noon
        double hourAngle = normalize180(lon - subsolarLonPG_);
        double sinH = Math.sin(hourAngle * DEG_RAD);
        double cosH = Math.cos(hourAngle * DEG_RAD);
        
        // Azimuth: degrees east of north
        double cosLat = Math.cos(lat * DEG_RAD);
        double sinLat = Math.sin(lat * DEG_RAD);
        // atan2(sin H, cos φ tan δ − sin φ cos H) keeps the quadrant; normalize360 maps its (−180,
        // 180] result to [0, 360).
        double denominator = cosLat * tanDec - sinLat * cosH;
        
        double azimuthAngle = normalize360(RAD_DEG *
                                           Math.atan2(sinH, denominator));
                
        if (LOGGER.isDebugEnabled()) {
            LOGGER.trace("xxx: hourAngle         = " + FORMAT_05.format(hourAngle));
            LOGGER.trace("xxx: sinH              = " + FORMAT_05.format(sinH));
            LOGGER.trace("xxx: cosH              = " + FORMAT_05.format(cosH));
            LOGGER.trace("xxx: tanDec            = " + FORMAT_05.format(tanDec));
            LOGGER.trace("xxx: cosLat            = " + FORMAT_05.format(cosLat));
            LOGGER.trace("xxx: sinLat            = " + FORMAT_05.format(sinLat));
            LOGGER.trace("xxx: denominator       = " + FORMAT_05.format(denominator));
            LOGGER.trace("D-6: solarAzimuthAngle = " + FORMAT_05.format(azimuthAngle));
        }
        
        return azimuthAngle; 
    }
    
    
    /*------------------------------------------------------------------------*
     * Planet View Methods
     *------------------------------------------------------------------------*/
    
    /**
     * Get the sub-Earth point.
     * 
     * @return PointLL
     */
    public PointLL getSubEarthPoint() {
        
        // The first call runs calculateEarthParams; later calls reuse its results.
        if (!gotEarthParams_) {
            calculateEarthParams();
        }
        
        return new PointLL(subEarthLonPG_, declinEPG_);
        
    }
    
    /**
     * Get the sub-Earth angle.
     * 
     * @param lon the planetographic coordinates (degrees)
     * @param lat the planetographic coordinates (degrees)
     * 
     * @return azimuth and zenith angles to Earth (degrees)
     */
    public Point2D.Double getEarthAngleAt(double lon, double lat) {
        
        // Get the sub-Earth point 
        PointLL earthAngle = getSubEarthPoint();
        
        double subLon = earthAngle.getLon();
        double subLatRad = earthAngle.getLat() * DEG_RAD;
        
        // Precalculate trig values
        double cosDeclination = Math.cos(subLatRad);
        double sinDeclination = Math.sin(subLatRad);
        // Same azimuth and zenith formulas as the solar methods, with the sub-Earth point in place
        // of the sub-solar point; tan is taken as sin/cos to reuse both values.
        double tanDeclination = sinDeclination / cosDeclination;
        
        // Hour angle relative to the sub-Earth longitude
        double hourAngle = normalize180(lon - subLon);
        
        // Azimuth: degrees east of north
        double cosLat = Math.cos(lat * DEG_RAD);
        double sinLat = Math.sin(lat * DEG_RAD);
        double cosHourAngle = Math.cos(hourAngle * DEG_RAD);
        double sinHourAngle = Math.sin(hourAngle * DEG_RAD);
        
        double azimuthAngle = normalize360(RAD_DEG *
                Math.atan2(sinHourAngle, cosLat * tanDeclination - sinLat * cosHourAngle));
        
        double zenithAngle = RAD_DEG *
                Math.acos(sinDeclination * sinLat +
                          cosDeclination * cosLat * cosHourAngle);
        
        return new Point2D.Double(azimuthAngle, zenithAngle);
        
    }
    
    
    /*------------------------------------------------------------------------*
     * Time and Brightness Methods
     *------------------------------------------------------------------------*/
    
    /**
     * Get the local time at planetographic longitude on the planet with the
     * specified clock as a fraction of the sol [0, 1.0).
     * 
     * @param lonPG longitude planetographic longitude in degrees
     * @param ctype ClockType representing the desired time
     * @return the solar fraction time [0, 1.0)
     * 
     * @see #getTimeHours(double, ClockType)
     */
    public double getTimeSolFraction(double lonPG, ClockType ctype) {
        double hours = getTimeHours(lonPG, ctype);
        return hours / 24.0;
    }
    
    /**
     * Get the time at planetographic longitude on the planet with the specified
     * clock.
     * 
     * @param lonPG longitude planetographic longitude in degrees
     * @param ctype ClockType representing the desired time:
     *  <ul>
     *  <li>Used for MEAN_SOLAR and TRUE_SOLAR clocks</li>
     *  <li>Used for MEAN_ZONAL to calculate TZ offset (hours)</li>
     *  <li>Returns Prime Meridian time for PLANETARY</li>
     *  </ul> 
     * @return the time [0, 24) (hours)
     */
    public double getTimeHours(double lonPG, ClockType ctype) {
        
        // These shortcuts return mst0_ or tst0_ as stored, skipping normalize24.
        if ((ctype == ClockType.MEAN_SOLAR && lonPG == 0.0) ||
                ctype == ClockType.PLANETARY) {
            // Zero longitude returns the prime meridian time.
            // Planetary returns the prime meridian time.
            return mst0_;
        } else if ((ctype == ClockType.TRUE_SOLAR) && (lonPG == 0.0)) {
            // Zero longitude returns the prime meridian time.
            return tst0_;
        }
        
        // Longitude-dependent calculations:
        double xst = 0.0;
        
        // A ctype matching no branch, including null, leaves xst at 0.0 and returns 0. Longitude
        // is positive west, so solar clocks subtract lonPG/15 hours: mst0_ = 12 and lonPG = 90
        // give 6. The zonal clock uses a whole-hour offset instead.
        if (ctype == ClockType.MEAN_ZONAL) {
            
            // Shift time by zone
            xst = mst0_ + getTimezoneOffset(lonPG);
            
        } else if (ctype == ClockType.MEAN_SOLAR) {
            
            // 15 degrees of longitude per hour
            xst = mst0_ - lonPG * (1.0 / 15.0);
            
        } else if (ctype == ClockType.TRUE_SOLAR) {
            
            // 15 degrees of longitude per hour
            xst = tst0_ - lonPG * (1.0 / 15.0);
            
        }
        
        // Normalize the local time to [0-24)
        xst = normalize24(xst);
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.trace("xxx: mst0              = " + FORMAT_06.format(mst0_));
            LOGGER.trace("xxx: tst0              = " + FORMAT_06.format(tst0_));
            LOGGER.trace("xxx: lonPG time offset = " + FORMAT_06.format(lonPG * (1.0 / 15.0)));
            LOGGER.trace("C-3: lmst              = " + FORMAT_06.format(mst0_ - lonPG * (1.0 / 15.0)));
            LOGGER.trace("C-4: ltst              = " + FORMAT_06.format(tst0_ - lonPG * (1.0 / 15.0)));
        }
        
        return xst;
        
    }
    
    /**
     * Get formatted time string truncated to the minutes for the specified
     * longitude, with an optional time zone flag. 
     * 
     * @param lonPG holds the longitude in planetographic positive west degrees
     * @param ctype ClockType representation desired 
     * @param appendSuffix if true append time zone representation; else no suffix
     * @return formatted time string
     * 
     * @see #getTimeString(double, ClockType, TimeUnits, boolean)
     */
    public String getTimeStringMinutes (double lonPG, ClockType ctype,
                                        boolean appendSuffix) {
        return getTimeString(lonPG, ctype, TimeUnits.MINUTES, appendSuffix);
    }
    
    /**
     * Get formatted time string truncated to the seconds for the specified
     * longitude, with an optional time zone flag. 
     * 
     * @param lonPG holds the longitude in planetographic positive west degrees
     * @param ctype ClockType representation desired 
     * @param appendSuffix if true append time zone representation; else no suffix
     * @return formatted time string
     * 
     * @see #getTimeString(double, ClockType, TimeUnits, boolean)
     */
    public String getTimeStringSeconds (double lonPG, ClockType ctype,
                                        boolean appendSuffix) {
        return getTimeString(lonPG, ctype, TimeUnits.SECONDS, appendSuffix);
    }
    
    /**
     * Get formatted time string truncated to the specified smallest time unit
     * for the specified longitude, with an optional time zone flag.
     * 
     * @param lonPG holds the longitude in planetographic positive west degrees
     * @param ctype ClockType representation desired 
     * @param smallest indicates the smallest time unit to display
     * @param appendSuffix if true append time zone representation; else no suffix
     * 
     * @return formatted time string
     * 
     * @see #getTimeHours(double, ClockType)
     * @see #getTimezoneOffset(double)
     * @see gov.nasa.giss.time.HourFormatter
     */
    public String getTimeString (double lonPG, ClockType ctype,
                                 TimeUnits smallest, boolean appendSuffix) {
        
        double hours = getTimeHours(lonPG, ctype);

        // Format the appropriate time suffix
        if (!appendSuffix) {
            return HourFormatter.format(hours, smallest, null, null);
        } else {
            switch (ctype) {
                case MEAN_SOLAR:
                    return HourFormatter.format(hours, smallest, null, "LMST");
                case TRUE_SOLAR:
                    return HourFormatter.format(hours, smallest, null, "LTST");
                case PLANETARY:
                    return HourFormatter.format(hours, smallest, null,
                                                pmTimeSuffix_);
                case MEAN_ZONAL:
                    // Offset lies in [-12, 12]; a negative value prints its own minus, so only
                    // zero and positive values get "+", e.g. "XT-7" or "XT+0" with the default
                    // suffix.
                    int tz = getTimezoneOffset(lonPG);
                    if (tz < 0) {
                        return HourFormatter.format(hours, smallest, null,
                                                    pmTimeSuffix_ + tz);
                    } else {
                        return HourFormatter.format(hours, smallest, null,
                                                    pmTimeSuffix_ + "+" + tz);
                    }
                default:
                    throw new IllegalArgumentException("No switch case for ClockType");
            }
        }
        
    }
    
    /**
     * Get the current equation of time.
     * 
     * @return equation of time (hours)
     */
    public double getEOTHours() {
        return eotHours_;
    }
    
    /**
     * Get the time zone for the specified longitude.
     * 
     * @param lonPG holds the longitude in planetographic positive west degrees
     * @return time zone offset (whole hours)
     */
    public static int getTimezoneOffset (double lonPG) {
        // Positive-west longitude is negated so zones east of the prime meridian are ahead.
        // Math.round rounds halves up: lonPG = 100 gives −6.67 → −7; 7.5 gives −0.5 → 0; −7.5
        // gives 0.5 → 1.
        return (int) Math.round(normalize180(-lonPG) * (1.0 / 15.0));
    }
    
    /**
     * Get the current season for the specified hemisphere.
     * 
     * @param inNorth if true assume Northern Hemisphere; else compute Southern
     *  Hemisphere seasons                     
     * @return descriptive season
     */
    public String getSeason (boolean inNorth) {
        
        StringBuilder theSeason = new StringBuilder(24);
        
        // Check for equinox/solstice times first
        double ellS = normalize360(ellS_);
        // Within 0.5° of 0, 90, 180 or 270 a fixed equinox or solstice label is returned with no
        // Early/Mid/Late qualifier. The southern branch maps the same solar longitude to the
        // opposite season.
        if (inNorth) {
            
            if ((ellS >= 0.0 && ellS <= 0.5)
                    || (ellS >= 359.5 && ellS <= 360.0)) {

                // Spring
                return "NH Vernal Equinox";
                
            } else if (ellS >= 89.5 && ellS <= 90.5) {
                
                // Summer
                return "NH Summer Solstice";
                
            } else if (ellS >= 179.5 && ellS <= 180.5) {
                
                // Autumn
                return "NH Autumnal Equinox";
                
            } else if (ellS >= 269.5 && ellS <= 270.5) {
                
                // Winter
                return "NH Winter Solstice";
                
            } else {
                
                // Use spring/summer/fall/winter quartiles
                int seasonNo = (int) (ellS / 90.0);
                // For finite input ellS is in [0, 360) after normalize360, so seasonNo is 0 to 3.
                switch (seasonNo) {
                    case 0:
                        theSeason.append("NH Spring");
                        break;
                    case 1:
                        theSeason.append("NH Summer");
                        break;
                    case 2:
                        theSeason.append("NH Autumn");
                        break;
                    case 3:
                        theSeason.append("NH Winter");
                        break;
                    default:
                        break;
                }
                
            }
            
        } else {

            if ((ellS >= 0.0 && ellS <= 0.5)
                || (ellS >= 359.5 && ellS <= 360.0)) {

                // Autumn
                return "SH Autumnal Equinox";

            } else if (ellS >= 89.5 && ellS <= 90.5) {

                // Winter
                return "SH Winter Solstice";

            } else if (ellS >= 179.5 && ellS <= 180.5) {

                // Spring
                return "SH Vernal Equinox";

            } else if (ellS >= 269.5 && ellS <= 270.5) {

                // Summer
                return "SH Summer Solstice";

            } else {

                // Use spring/summer/fall/winter quartiles
                int seasonNo = (int) (ellS / 90.0);
                switch (seasonNo) {
                    case 0:
                        theSeason.append("SH Autumn");
                        break;
                    case 1:
                        theSeason.append("SH Winter");
                        break;
                    case 2:
                        theSeason.append("SH Spring");
                        break;
                    case 3:
                        theSeason.append("SH Summer");
                        break;
                    default:
                        break;
                }

            }
            
        }
        
        // Calculate qualifier
        double section = ellS % 90.0;
        
        // Each 90° season is split into thirds by the remainder: ellS = 100 leaves 10, giving
        // "Early NH Summer"; 150 leaves 60, giving "Late NH Summer".
        if (section < 30.0) {
            theSeason.insert(0, "Early ");
        } else if (section < 60.0){
            theSeason.insert(0, "Mid ");
        } else {
            theSeason.insert(0, "Late ");
        }
        
        return theSeason.toString();
        
    }
    
    
    /*------------------------------------------------------------------------*
     * Longitude/Latitude Conversion Methods
     *------------------------------------------------------------------------*/
    
    /**
     * Converts a planetocentric latitude (PC) to a planetographic latitude (PG)
     * based on the planetary flattening factor.
     * 
     * @param latPC angle in planetocentric degrees
     * @return angle in planetographic degrees
     */
    public double transformLat2PG (double latPC) {
        // Accepts [-90, 90]; outside it throws. Zero flattening, 0 and ±90 return the input
        // unchanged, keeping exact values where tan is 0 or near-infinite.
        if (latPC > 90.0 || latPC < -90.0) {
            throw new IllegalArgumentException("Latitude out of range.");
        }
        // Return specified latitude for "level" planets:
        if (flattening_ == 0.0 || latPC == 0.0 ||
                latPC == 90.0 || latPC == -90.0) {
            return latPC;
        }
        // tan(PG) = tan(PC)/(1 − f)². Example: f = 0.1 and PC 45° give atan(1/0.81) ≈ 51.0°.
        return RAD_DEG * Math.atan(Math.tan(DEG_RAD * latPC)
                                             / (oneMinusFlatten_ * oneMinusFlatten_));
    }
    
    /**
     * Converts a planetographic latitude (PG) to a planetocentric latitude (PC)
     * based on the planetary flattening factor.
     * 
     * @param latPG angle in degrees
     * @return angle in planetocentric degrees
     */
    public double transformLat2PC (double latPG) {
        if (latPG > 90.0 || latPG < -90.0) {
            throw new IllegalArgumentException("Latitude out of range.");
        }
        // Return specified latitude for "level" planets:
        if (flattening_ == 0.0 || latPG == 0.0 ||
                latPG == 90.0 || latPG == -90.0) {
            return latPG;
        }
        // Inverse of transformLat2PG, multiplying by (1 − f)²: f = 0.1 and PG 45° give atan(0.81)
        // ≈ 39.0°.
        return RAD_DEG * Math.atan(Math.tan(DEG_RAD * latPG) *
                                             oneMinusFlatten_ * oneMinusFlatten_);
    }
    
    /**
     * Normalize time.
     * 
     * @param d time (hours)
     * @return [0-24) time
     */
    protected static double normalize24 (double d) {
        while (d < 0.0)    d += 24.0;
        while (d >= 24.0)  d -= 24.0;
        // Result in [0, 24): −1 becomes 23 and 24 becomes 0.
        return d;
    }

    /**
     * Normalize angle.
     * 
     * @param d angle (degrees)
     * @return [-180, 180] angle
     */
    protected static double normalize180 (double d) {
        while (d < -180.0)  d += 360.0;
        while (d > 180.0)   d -= 360.0;
        // Both ends are kept: −180 and 180 return unchanged, while 190 becomes −170.
        return d;
    }

    /**
     * Normalize angle.
     * 
     * @param d angle (degrees)
     * @return [0-360) angle
     */
    protected static double normalize360 (double d) {
        while (d < 0.0)     d += 360.0;
        while (d >= 360.0)  d -= 360.0;
        // Result in [0, 360): −10 becomes 350 and 360 becomes 0.
        return d;
    }
    
    
    /*------------------------------------------------------------------------*
     * Event Listener Methods
     *------------------------------------------------------------------------*/
    
    /**
     * Add TimeListener.
     * 
     * @param l the TimeListener to add
     */
    public void addTimeListener (TimeListener l) {
        // Add and remove lock listenerList_ itself, while removeTimeListeners and fireTimeChanged
        // lock this object.
        synchronized (listenerList_) {
            listenerList_.add(TimeListener.class, l);
        }
    }
    
    /**
     * Remove TimeListener.
     * 
     * @param l the TimeListener to remove
     */
    public void removeTimeListener (TimeListener l) {
        synchronized (listenerList_) {
            listenerList_.remove(TimeListener.class, l);
        }
    }
    
    /** Removes all TimeListeners. */
    public synchronized void removeTimeListeners() {
        // getListeners returns a new array, so removing listeners while looping over it does not
        // disturb the loop.
        TimeListener[] listeners = listenerList_.getListeners(TimeListener.class);
        for (int i = listeners.length - 1; i >= 0; i--) {
            removeTimeListener(listeners[i]);
        }
    }
    
    /** Notifies all TimeListeners; the list may not exist yet during construction. */
    private synchronized void fireTimeChanged() {
        // listenerList_ is null only while super(millis) in the constructor is still running.
        if (listenerList_ == null) {
            return;
        }
        // One event object is shared by all listeners; a listener that throws stops the later ones
        // and the exception leaves setMillis.
        TimeEvent e = new TimeEvent(this);
        TimeListener[] listeners = listenerList_.getListeners(TimeListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].timeChanged(e);
        }
    }

}
