/*
 * Holds a parameter's description, label and change listeners. Subclasses keep the value itself,
 * call fireParameterChanged after changing it, and use toNumber to accept a Number or text in
 * setValue(Object). Listeners are called in registration order, so that order decides who sees a
 * change first.
 */
package gov.nasa.giss.map.proj;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Base class of a projection-specific ("extra") parameter, such as a standard
 * parallel or an interruption scheme. A parameter holds its value and tells its
 * listeners when the value changes. The projection that owns it registers
 * first, so it has applied a change before any user-interface listener hears
 * of it.
 */
public abstract class ProjExtraParameter
{
	private final String description_;
	private final String label_;
	/**
	 * A copy-on-write list lets a listener add or remove listeners during notification; the loop
	 * in fireParameterChanged runs over a snapshot, so it neither fails nor sees the change in
	 * that round.
	 */
	private final List<ProjParameterListener> listeners_ =
		new CopyOnWriteArrayList<>();

	/**
	 * @param description long description, used as a tooltip
	 * @param label short label for the user interface
	 */
	protected ProjExtraParameter(String description, String label)
	{
		description_ = description;
		label_ = label;
	}

	/**
	 * @return long description
	 */
	public String getDescription()
	{
		return description_;
	}

	/**
	 * @return short label
	 */
	public String getLabel()
	{
		return label_;
	}

	/**
	 * @return current value as an object (Double, Boolean, Integer or String)
	 */
	public abstract Object getValueObject();

	/**
	 * @return default value as an object (Double, Boolean, Integer or String)
	 */
	public abstract Object getDefaultObject();

	/**
	 * Set the value from an object of the parameter's own type or from its
	 * text form. Listeners hear of it only if the value changes.
	 * @param v new value
	 * @throws IllegalArgumentException if the value is invalid or out of range
	 */
	public abstract void setValue(Object v);

	/**
	 * The number a numeric parameter's setValue(Object) is given: a Number
	 * itself, or its text form read with the parser.
	 * @param v a Number or a String
	 * @param parser reads the (trimmed) text form
	 * @param kind what the text must be, such as "a number", for the message
	 * @return the number
	 * @throws IllegalArgumentException if v is neither or the text cannot be read
	 */
	protected Number toNumber(Object v, Function<String, Number> parser, String kind)
	{
		if (v instanceof Number)
		{
			// A Number is returned as it is and the caller narrows it, so a Double given to an
			// integer parameter is truncated by intValue.
			return (Number) v;
		}
		if (v instanceof String)
		{
			try
			{
				// Only NumberFormatException is rewrapped here, adding the label to the message;
				// it is itself an IllegalArgumentException, so callers see one exception type
				// either way.
				return parser.apply(((String) v).trim());
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException(getLabel() + ": not " + kind + ": " + v, e);
			}
		}
		// Anything else, null included, is refused, and null prints as "null" in the message.
		throw new IllegalArgumentException(getLabel() + ": cannot use value " + v);
	}

	/**
	 * @param l listener to add
	 */
	public void addParameterListener(ProjParameterListener l)
	{
		// null and duplicates are ignored, so each listener is called at most once per change.
		if (l != null && !listeners_.contains(l))
		{
			listeners_.add(l);
		}
	}

	/**
	 * @param l listener to remove
	 */
	public void removeParameterListener(ProjParameterListener l)
	{
		listeners_.remove(l);
	}

	/**
	 * Tell all listeners, in the order they were added, that the value changed.
	 */
	protected void fireParameterChanged()
	{
		// One event, built from this parameter, is shared by all listeners.
		ProjParameterEvent e = new ProjParameterEvent(this);
		for (ProjParameterListener l : listeners_)
		{
			l.parameterChanged(e);
		}
	}

	@Override
	public String toString()
	{
		return label_ + "=" + getValueObject();
	}
}
