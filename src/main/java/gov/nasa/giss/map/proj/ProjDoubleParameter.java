/*
 * Holds a double with units, a default, and a range whose ends may each be open or closed. isValid
 * decides membership. setValue(double) refuses values outside the range and notifies listeners
 * through ProjExtraParameter only when the value changes. setValue(Object) first turns a Number or
 * text into a double, which then goes through the same checks.
 */
package gov.nasa.giss.map.proj;

/**
 * A real-valued projection parameter with units and a range.
 */
public class ProjDoubleParameter extends ProjExtraParameter
{
	private final String units_;
	private final double default_;
	private final double min_;
	private final double max_;
	private final boolean minInclusive_;
	private final boolean maxInclusive_;
	private double value_;

	/**
	 * Parameter with an inclusive range.
	 * @param description long description
	 * @param label short label
	 * @param units units label, such as a degree sign
	 * @param dflt default and initial value
	 * @param min minimum
	 * @param max maximum
	 */
	public ProjDoubleParameter(String description, String label, String units,
		double dflt, double min, double max)
	{
		// Both ends closed: min and max are themselves valid values.
		this(description, label, units, dflt, min, max, true, true);
	}

	/**
	 * @param description long description
	 * @param label short label
	 * @param units units label, such as a degree sign
	 * @param dflt default and initial value
	 * @param min minimum
	 * @param max maximum
	 * @param minInclusive whether the minimum itself is allowed
	 * @param maxInclusive whether the maximum itself is allowed
	 */
	public ProjDoubleParameter(String description, String label, String units,
		double dflt, double min, double max,
		boolean minInclusive, boolean maxInclusive)
	{
		super(description, label);
		units_ = units;
		default_ = dflt;
		min_ = min;
		max_ = max;
		minInclusive_ = minInclusive;
		maxInclusive_ = maxInclusive;
		// The default is stored as the first value directly, without going through isValid.
		value_ = dflt;
	}

	/**
	 * @return units label
	 */
	public String getUnits()
	{
		return units_;
	}

	/**
	 * @return minimum value
	 */
	public double getMinimum()
	{
		return min_;
	}

	/**
	 * @return maximum value
	 */
	public double getMaximum()
	{
		return max_;
	}

	/**
	 * @return whether the minimum itself is allowed
	 */
	public boolean isMinInclusive()
	{
		return minInclusive_;
	}

	/**
	 * @return whether the maximum itself is allowed
	 */
	public boolean isMaxInclusive()
	{
		return maxInclusive_;
	}

	/**
	 * @return default value
	 */
	public double getDefault()
	{
		return default_;
	}

	/**
	 * @return current value
	 */
	public double getValue()
	{
		return value_;
	}

	/**
	 * @param v a value
	 * @return whether v lies in the allowed range
	 */
	public boolean isValid(double v)
	{
		// NaN compares false with everything, so it would slip past the range tests below; it is
		// rejected first.
		if (Double.isNaN(v))
		{
			return false;
		}
		// Example: with range (0, 360], 0 fails here, 360 passes, and 360.5 fails on the line
		// below.
		if (v < min_ || (v == min_ && !minInclusive_))
		{
			return false;
		}
		return !(v > max_ || (v == max_ && !maxInclusive_));
	}

	/**
	 * Set the value; listeners hear of it if it changed.
	 * @param v new value
	 * @throws IllegalArgumentException if v is outside the range
	 */
	public void setValue(double v)
	{
		if (!isValid(v))
		{
			// The message gives the range in interval notation, a bracket for a closed end and a
			// parenthesis for an open one.
			throw new IllegalArgumentException(getLabel() + ": value " + v
				+ " is outside " + (minInclusive_ ? "[" : "(") + min_ + ", "
				+ max_ + (maxInclusive_ ? "]" : ")"));
		}
		// Equal values fire no event; +0.0 and -0.0 compare equal here, so switching between them
		// is silent.
		if (v == value_)
		{
			return;
		}
		value_ = v;
		fireParameterChanged();
	}

	/**
	 * Accepts a Number or its text form.
	 */
	@Override
	public void setValue(Object v)
	{
		// Text is trimmed and read by Double.parseDouble, and the result is checked like any other
		// value, so the text "NaN" is refused by isValid.
		setValue(toNumber(v, Double::parseDouble, "a number").doubleValue());
	}

	@Override
	public Object getValueObject()
	{
		return Double.valueOf(value_);
	}

	@Override
	public Object getDefaultObject()
	{
		return Double.valueOf(default_);
	}
}
