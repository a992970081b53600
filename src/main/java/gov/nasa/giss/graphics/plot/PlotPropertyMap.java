package gov.nasa.giss.graphics.plot;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.text.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.event.EventListenerList;

/**
	Combination map / type-safe property array. Includes property change notification.
*/
@SuppressWarnings( "serial" )
public class PlotPropertyMap extends TreeMap<String, Object>
{
	/**
	 * Guards reads and writes of the map entries; listener notification synchronizes on this
	 * object.
	 */
	private final Object lock_ = new Object();

	private EventListenerList listenerList_;

	/**
		Constructs a PlotPropertyMap.
	*/
	public PlotPropertyMap()
	{
		listenerList_ = new EventListenerList();
	}

	/**
		Not supported; always throws. Use get(String) instead.
		@param key Unique property key.
	*/
	@Override
	public Object get( Object key )
	{
		// Blocks untyped lookups so that reads go through get(String), which takes the lock.
		throw new IllegalArgumentException( "Use get(String)" );
	}

	/**
		Returns the property value that is associated with the given property key,
		or null if the property is not used.
		@param key Unique property key.
	*/
	public Object get( String key )
	{
		Objects.requireNonNull( key, "Property key cannot be null." );

		Object value;
		synchronized( lock_ )
		{
			// Calling super.get goes straight to TreeMap's lookup and does not dispatch to the
			// throwing override.
			value = super.get( key );
		}
		return value;
	}

	/**
		Returns the value of a boolean property with the given key.
		@param key Unique property key.
	*/
	public boolean getBoolean( String key )
	{
		Object o = get( key );
		// A missing key yields null, which fails instanceof, so an absent property throws the same
		// error as a wrong type.
		if( !( o instanceof Boolean ) )
			throw new IllegalArgumentException( "'" + key + " not a boolean property." );
		try { return ( (Boolean)o ).booleanValue(); }
		catch( Exception exc ) { throw new IllegalArgumentException( "'" + key + " not a boolean property." ); }
	}

	/**
		Returns the value of a color property with the given key.
		@param key Unique property key.
	*/
	public Color getColor( String key )
	{
		Object o = get( key );
		if( !( o instanceof Color ) )
			throw new IllegalArgumentException( "'" + key + " not a color property." );
		return (Color)o;
	}

	/**
		Returns the value of a double property with the given key.
		@param key Unique property key.
	*/
	public double getDouble( String key )
	{
		Object o = get( key );
		if( !( o instanceof Double ) )
			throw new IllegalArgumentException( "'" + key + " not a double property." );
		try { return ( (Double)o ).doubleValue(); }
		catch( Exception exc ) { throw new IllegalArgumentException( "'" + key + " not a double property." ); }
	}

	/**
		Returns the value of a float property with the given key.
		@param key Unique property key.
	*/
	public float getFloat( String key )
	{
		Object o = get( key );
		if( !( o instanceof Float ) )
			throw new IllegalArgumentException( "'" + key + " not a float property." );
		try { return ( (Float)o ).floatValue(); }
		catch( Exception exc ) { throw new IllegalArgumentException( "'" + key + " not a float property." ); }
	}

	/**
		Returns the value of an int property with the given key.
		@param key Unique property key.
	*/
	public int getInt( String key )
	{
		Object o = get( key );
		if( !( o instanceof Integer ) )
			throw new IllegalArgumentException( "'" + key + " not an integer property" );
		try { return ( (Integer)o ).intValue(); }
		catch( Exception exc ) { throw new IllegalArgumentException( "'" + key + " not an integer property" ); }
	}

	/**
		Returns the value of a dimension property with the given key.
		@param key Unique property key.
	*/
	public Dimension getDimension( String key )
	{
		Object o = get( key );
		if( !( o instanceof Dimension ) )
			throw new IllegalArgumentException( "'" + key + " not a dimenzion property." );
		return (Dimension)o;
	}

	/**
		Returns the value of a rectangle property with the given key.
		@param key Unique property key.
	*/
	public Rectangle getRect( String key )
	{
		Object o = get( key );
		if( !( o instanceof Rectangle ) )
			throw new IllegalArgumentException( "'" + key + " not a rectangle property." );
		return (Rectangle)o;
	}

	/**
		Returns the value of a string property with the given key.
		@param key Unique property key.
	*/
	public String getString( String key )
	{
		Object o = get( key );
		// A missing key returns null because casting null succeeds. A non-String value throws
		// ClassCastException, which is reported as IllegalArgumentException.
		try { return (String)o; }
		catch( Exception exc ) { throw new IllegalArgumentException( "'" + key + " not a string property." ); }
	}

	/**
		Sets a property value with the given key.
		@param key Unique property key.
		@param value Property value.
		@return Property value.
	*/
	@Override
	public Object put( String key, Object value )
	{
		Objects.requireNonNull( key, "Property key cannot be null." );

		synchronized( lock_ )
		{
			super.put( key, value );
		}
		// Fires after the lock is released, on every put, even when the value is unchanged or
		// null.
		firePropertyChanged( key );

		// Returns the new value, unlike Map.put, which returns the previous one.
		return value;
	}

	/**
		Sets a property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void set( String key, Object value )
	{
		put( key, value );
	}

	/**
		Sets a boolean property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setBoolean( String key, boolean value )
	{
		put( key, Boolean.valueOf( value ) );
	}

	/**
		Sets a boolean property value with the given key.
		@param key Unique property key.
		@param svalue String showing value. "1", "T" or "true" (any case) implies true.
	*/
	public Boolean setBoolean( String key, String svalue )
	{
		Boolean bb;
		// A null or empty string stores false.
		if( svalue == null || svalue.length() == 0 )
		{
			setBoolean( key, false );
			return Boolean.FALSE;
		}
		// Only "1" and uppercase "T" match here. Boolean.valueOf then accepts "true" in any case
		// and turns anything else, including "t", into false.
		if( svalue.equals( "1" ) || svalue.equals( "T" ) )
		{
			setBoolean( key, true );
			return Boolean.TRUE;
		}

		bb = Boolean.valueOf( svalue );
		setBoolean( key, bb.booleanValue() );
		return bb;
	}

	/**
		Sets a color property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setColor( String key, Color value )
	{
		put( key, value );
	}

	/**
		Sets a color property value with the given key.
		@param key Unique property key.
		@param svalue String showing value.
		@return New value assigned to the key.
		@throws ParseException
	*/
	public Color setColor( String key, String svalue ) throws ParseException
	{
		Color cc;
		// A null string stores black. A parse failure throws before anything is stored.
		if( svalue == null )
		{
			setColor( key, Color.BLACK );
			return Color.BLACK;
		}
		cc = ColorUtils.parseColor( svalue );
		setColor( key, cc );
		return cc;
	}

	/**
		Sets a dimension property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setDimension( String key, Dimension value )
	{
		put( key, value );
	}

	/**
		Sets a double property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setDouble( String key, double value )
	{
		put( key, new Double( value ) );
	}

	/**
		Sets a double property value with the given key.
		@param key Unique property key.
		@param svalue String showing value.
		@return New value assigned to the key.
		@throws NumberFormatException
	*/
	public Double setDouble( String key, String svalue )
		throws NumberFormatException
	{
		double dd;
		// A null or empty string stores 0. A parse failure throws before anything is stored.
		if( svalue == null || svalue.length() == 0 )
		{
			setDouble( key, 0. );
			return 0.;
		}
		dd = StringUtils.parseDouble( svalue );
		setDouble( key, dd );
		return dd;
	}

	/**
		Sets a float property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setFloat( String key, float value )
	{
		put( key, new Float( value ) );
	}

	/**
		Sets a float property value with the given key.
		@param key Unique property key.
		@param svalue String showing value.
		@return New value assigned to the key.
		@throws NumberFormatException
	*/
	public Float setFloat( String key, String svalue )
		throws NumberFormatException
	{
		float ff;
		if( svalue == null || svalue.length() == 0 )
		{
			setFloat( key, 0f );
			return 0f;
		}
		ff = StringUtils.parseFloat( svalue );
		setFloat( key, ff );
		return ff;
	}

	/**
		Sets an integer property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setInt( String key, int value )
	{
		put( key, new Integer( value ) );
	}

	/**
		Sets an integer property value with the given key.
		@param key Unique property key.
		@param svalue String showing value.
		@return New value assigned to the key.
		@throws NumberFormatException
	*/
	public Integer setInt( String key, String svalue )
		throws NumberFormatException
	{
		int ii;
		if( svalue == null || svalue.length() == 0 )
		{
			setInt( key, 0 );
			return 0;
		}
		// Accepts decimal integers only; "1.5" throws NumberFormatException and nothing is stored.
		ii = Integer.valueOf( svalue ).intValue();
		setInt( key, ii );
		return ii;
	}

	/**
		Sets a rectangle property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setRect( String key, Rectangle value )
	{
		put( key, value );
	}

	/**
		Sets a string property value with the given key.
		@param key Unique property key.
		@param value Property value.
	*/
	public void setString( String key, String value )
	{
		put( key, value );
	}

	/**
		Sets a group of property values. Sends a single PlotPropertyEvent naming all changed keys.
		@param keyValuePairs Key-value pairs for properties to change.
		@return Always null.
	*/
	public Object setGroup( Object[]... keyValuePairs )
	{
		Objects.requireNonNull( keyValuePairs, "Key-value array cannot be null." );
		// Every pair is checked before any is stored, so a short pair or null key leaves the map
		// unchanged.
		for( int i = 0; i < keyValuePairs.length; i++ )
		{
			if( keyValuePairs[i].length != 2 )
				throw new IllegalArgumentException( "Key-value pair " + i + " must be two items" );
			if( keyValuePairs[i][0] == null )
				throw new IllegalArgumentException( "Property key " + i + " is null." );
		}

		// All pairs go in under one lock hold, so get sees either none or all of the group.
		synchronized( lock_ )
		{
			for( int i = 0; i < keyValuePairs.length; i++ )
			{
				super.put( (String)keyValuePairs[i][0], keyValuePairs[i][1] );
			}
		}

		// One event carries the keys joined by commas, for example "a,b". A key that itself
		// contains a comma cannot be told apart.
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < keyValuePairs.length; i++ )
		{
			if( i > 0 )
				sb.append(',');
			sb.append( (String)keyValuePairs[i][0] );
		}
		firePropertyChanged( sb.toString() );

		return null;
	}

	/**
		Adds a PlotPropertyListener.
		@param ll PlotPropertyListener to add.
	*/
	public void addPlotPropertyListener( PlotPropertyListener ll )
	{
		// Add and remove lock the list itself, while firing and removing all listeners lock this
		// object.
		synchronized( listenerList_ )
		{
			listenerList_.add( PlotPropertyListener.class, ll );
		}
	}

	/**
		Removes a PlotPropertyListener.
		@param ll PlotPropertyListener to remove.
	*/
	public void removePlotPropertyListener( PlotPropertyListener ll )
	{
		synchronized( listenerList_ )
		{
			listenerList_.remove( PlotPropertyListener.class, ll );
		}
	}

	/**
		Removes all PlotPropertyListeners.
	*/
	public synchronized void removePlotPropertyListeners()
	{
		// getListeners returns an array copy, so removing listeners inside the loop does not
		// disturb the iteration.
		for( PlotPropertyListener listener : listenerList_.getListeners( PlotPropertyListener.class ) )
		{
			removePlotPropertyListener( listener );
		}
	}

	/**
		Fires an event to notify listeners that a property has changed.
		@param key Unique property key.
	*/
	protected synchronized void firePropertyChanged( String key )
	{
		// One event object is shared by all listeners. An exception from one listener stops the
		// rest from being called.
		PlotPropertyEvent e = new PlotPropertyEvent( this, key );
		for( PlotPropertyListener listener : listenerList_.getListeners( PlotPropertyListener.class ) )
		{
			listener.plotPropertyChanged( e );
		}
	}

	/**
		Returns the list of event listeners. For use by extended classes.
	*/
	protected EventListenerList getListenerList()
	{
		return listenerList_;
	}
}
