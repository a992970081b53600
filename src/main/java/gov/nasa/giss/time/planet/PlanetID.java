/*
 * Names the nine planets that PlanetTime can compute a clock for.
 */
package gov.nasa.giss.time.planet;

/**
 * The planets for which {@link PlanetTime} computes a clock.
 */
public enum PlanetID
{
	MERCURY,
	VENUS,
	EARTH,
	MARS,
	JUPITER,
	SATURN,
	URANUS,
	NEPTUNE,
	PLUTO
}
