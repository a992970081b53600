/*
 * Immutable value wrapping a spacing in degrees; toString gives the box's label, and equals and
 * hashCode compare by the exact double value.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.text.PrintfFormat;

/**
 * A grid (graticule) spacing in degrees, as listed in the grid spacing
 * selection box. A spacing of 0 means no grid and shows as "None";
 * spacings of a degree or more show in degrees ("15°", "2.5°"), smaller
 * ones in minutes of arc ("30′").
 */
public final class GpGridSpacing
{
	private final double value_;

	/**
	 * @param degrees spacing in degrees; 0 for no grid
	 */
	public GpGridSpacing(double degrees)
	{
		value_ = degrees;
	}

	/**
	 * @return spacing in degrees
	 */
	public double getValue()
	{
		return value_;
	}

	@Override
	public String toString()
	{
		if (value_ <= 0)
			return "None";
		if (value_ >= 1)
			return PrintfFormat.PFORMAT_4G.sprintg(value_) + "\u00b0";
		// Degrees become minutes rounded to a tenth: 0.5 gives 300/10 = 30 minutes, and 0.25 gives
		// 15.
		return PrintfFormat.PFORMAT_4G.sprintg(Math.round(value_ * 600.) / 10.) + "\u2032";
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof GpGridSpacing))
			return false;
		// Double.compare matches Double.hashCode, so 0.0 and -0.0 differ and NaN equals itself.
		return Double.compare(value_, ((GpGridSpacing)o).value_) == 0;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(value_);
	}
}
