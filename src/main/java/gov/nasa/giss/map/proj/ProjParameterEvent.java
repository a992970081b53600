/*
 * Carries a changed projection parameter to ProjParameterListener objects, with the parameter kept
 * as the event source.
 */
package gov.nasa.giss.map.proj;

import java.util.EventObject;

/**
 * Event fired when the value of a projection's extra parameter changes.
 * The source is the parameter.
 */
public class ProjParameterEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param source the parameter whose value changed
	 */
	public ProjParameterEvent(ProjExtraParameter source)
	{
		super(source);
	}

	/**
	 * @return the parameter whose value changed
	 */
	public ProjExtraParameter getParameter()
	{
		// The only constructor stores a ProjExtraParameter as the source, and this cast relies on
		// that.
		return (ProjExtraParameter) getSource();
	}
}
