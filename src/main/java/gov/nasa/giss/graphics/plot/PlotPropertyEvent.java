/*
 * Carries the source map and one key string. Group changes are packed into that string and split
 * apart again on request.
 */
package gov.nasa.giss.graphics.plot;

import java.util.EventObject;

/**
	Tells that properties of a PlotPropertyMap have changed. The key is one property key, or
	several joined by commas when a group was set at once.
*/
@SuppressWarnings( "serial" )
public class PlotPropertyEvent extends EventObject
{
	private final String key_;

	/**
		Constructs an event.
		@param source The map whose property changed.
		@param key The changed key, or comma-joined keys.
	*/
	public PlotPropertyEvent( Object source, String key )
	{
		super( source );
		key_ = key;
	}

	/**
		Returns the changed key, or the comma-joined keys of a group change.
	*/
	public String getKey()
	{
		return key_;
	}

	/**
		Returns the changed keys, one per element.
	*/
	public String[] getKeys()
	{
		// No trimming is done: "color,width" gives {"color", "width"}, and a single key gives a
		// one-element array.
		return key_.split( "," );
	}
}
