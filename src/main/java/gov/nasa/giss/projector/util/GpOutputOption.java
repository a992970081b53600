package gov.nasa.giss.projector.util;

/**
 * Keys of the option table handed to the image writers.
 */
public enum GpOutputOption
{
	/** Output size without margins, a java.awt.Dimension. */
	SIZE,
	/** Whether to add the small margin around the map, a Boolean. */
	MARGIN,
	/** JPEG quality, an Integer from 0 (lowest) to 10 (highest). */
	QUALITY,
}
