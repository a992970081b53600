/*
 * Holds an int with a default and a closed range. setValue(int) checks the range and notifies
 * listeners through ProjExtraParameter only on a real change. setValue(Object) converts a Number
 * or text first.
 */
package gov.nasa.giss.map.proj;

/**
 * An integer projection parameter with an inclusive range.
 */
public class ProjIntegerParameter extends ProjExtraParameter
{
	private final int default_;
	private final int min_;
	private final int max_;
	private int value_;

	/**
	 * @param description long description
	 * @param label short label
	 * @param dflt default and initial value
	 * @param min minimum
	 * @param max maximum
	 */
	public ProjIntegerParameter(String description, String label, int dflt, int min, int max)
	{
		super(description, label);
		default_ = dflt;
		min_ = min;
		max_ = max;
		value_ = dflt;
	}

	/**
	 * @return minimum value
	 */
	public int getMinimum()
	{
		return min_;
	}

	/**
	 * @return maximum value
	 */
	public int getMaximum()
	{
		return max_;
	}

	/**
	 * @return current value
	 */
	public int getValue()
	{
		return value_;
	}

	/**
	 * Set the value; listeners hear of it if it changed.
	 * @param v new value
	 * @throws IllegalArgumentException if v is outside the range
	 */
	public void setValue(int v)
	{
		// Both ends are allowed: with range [1, 5], 1 and 5 pass while 0 and 6 throw.
		if (v < min_ || v > max_)
		{
			throw new IllegalArgumentException(getLabel() + ": value " + v
				+ " is outside [" + min_ + ", " + max_ + "]");
		}
		// Repeating the current value fires no event.
		if (v == value_)
		{
			return;
		}
		value_ = v;
		fireParameterChanged();
	}

	/**
	 * Accepts a whole Number or its text form.
	 */
	@Override
	public void setValue(Object v)
	{
		// Text must be a plain integer for Integer.parseInt, so "2.0" is refused, whereas a Double
		// of 2.7 given as a Number is truncated to 2 by intValue before the range check.
		setValue(toNumber(v, Integer::parseInt, "an integer").intValue());
	}

	@Override
	public Object getValueObject()
	{
		return Integer.valueOf(value_);
	}

	@Override
	public Object getDefaultObject()
	{
		return Integer.valueOf(default_);
	}
}
