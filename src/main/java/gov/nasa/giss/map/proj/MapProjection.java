package gov.nasa.giss.map.proj;

/**
 * Constants shared by all map projections. AbstractProjection implements this
 * interface, so projections use these names unqualified.
 */
public interface MapProjection
{
	/** pi */
	double PI = Math.PI;

	/** pi/2 */
	double HALF_PI = 0.5 * Math.PI;

	/** pi/2, under the older name. */
	double PI_OVER_2 = 0.5 * Math.PI;

	/** 2*pi */
	double TWO_PI = 2.0 * Math.PI;

	/** 1/pi */
	double INV_PI = 1.0 / Math.PI;
}
