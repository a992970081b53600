/*
 * Holds the shared printf-style number formats for text fields and the preferences file; it has no
 * state of its own beyond these fixed constants.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.text.PrintfFormat;

/**
 * Constants shared by the application: number formats for text fields,
 * labels and the preferences file.
 */
public final class GpConstants
{
	/**
	 * Five significant digits, C-style %g; used for lon/lat text fields.
	 * For example -74.0059 gives "-74.006".
	 */
	public static final PrintfFormat PFORMAT_5G = new PrintfFormat("%.5g");

	/**
	 * Seven significant digits; used where a dragged zoom needs more precision.
	 */
	public static final PrintfFormat PFORMAT_7G = new PrintfFormat("%.7g");

	/**
	 * Ten significant digits; used to write doubles and floats to the
	 * preferences file so they read back unchanged at that precision.
	 */
	public static final PrintfFormat PFORMAT_10G = new PrintfFormat("%.10g");

	/**
	 * The private constructor keeps this constants-only class from being instantiated.
	 */
	private GpConstants() { }
}
