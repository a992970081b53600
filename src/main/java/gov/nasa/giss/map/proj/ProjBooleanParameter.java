/*
 * Holds an on/off value with a fixed default and reports changes through the listener mechanism of
 * ProjExtraParameter. setSelected fires only on a real change, and setValue(Object) routes Boolean
 * or text input into it.
 */
package gov.nasa.giss.map.proj;

/**
 * An on/off projection parameter.
 */
public class ProjBooleanParameter extends ProjExtraParameter
{
	private final boolean default_;
	private boolean value_;

	/**
	 * @param description long description
	 * @param label short label
	 * @param dflt default and initial value
	 */
	public ProjBooleanParameter(String description, String label, boolean dflt)
	{
		super(description, label);
		default_ = dflt;
		value_ = dflt;
	}

	/**
	 * @return current value
	 */
	public boolean isSelected()
	{
		return value_;
	}

	/**
	 * Set the value; listeners hear of it if it changed.
	 * @param b new value
	 */
	public void setSelected(boolean b)
	{
		// Setting the current value again returns early, so listeners are not called for a change
		// that did not happen.
		if (b == value_)
		{
			return;
		}
		value_ = b;
		fireParameterChanged();
	}

	/**
	 * Accepts a Boolean or its text form ("true" or "false").
	 */
	@Override
	public void setValue(Object v)
	{
		if (v instanceof Boolean)
		{
			setSelected(((Boolean) v).booleanValue());
		}
		else if (v instanceof String)
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case and false for any
			// other text, so a mistyped word turns the option off rather than throwing.
			setSelected(Boolean.parseBoolean(((String) v).trim()));
		}
		else
		{
			throw new IllegalArgumentException(getLabel() + ": cannot use value " + v);
		}
	}

	@Override
	public Object getValueObject()
	{
		return Boolean.valueOf(value_);
	}

	@Override
	public Object getDefaultObject()
	{
		return Boolean.valueOf(default_);
	}
}
