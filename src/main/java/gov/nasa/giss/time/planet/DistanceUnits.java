package gov.nasa.giss.time.planet;

/**
 * Units in which a planet clock reports a distance (to the Sun or to Earth).
 * The conversion factors are applied by the planet time classes.
 */
public enum DistanceUnits
{
	/** Astronomical units. */
	AU,
	/** Kilometres. */
	KM,
	/** Light-seconds. */
	LIGHTSEC,
	/** Light-minutes. */
	LIGHTMIN
}
