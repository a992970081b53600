/*
 * Names the two latitude conventions as plain constants with no data or behaviour.
 */
package gov.nasa.giss.map;

/**
 * Latitude convention of a planetary position: planetographic (geodetic, normal to the
 * ellipsoid) or planetocentric (from the planet's centre).
 */
public enum CoordinateSystem
{
	PLANETOGRAPHIC,
	PLANETOCENTRIC
}
