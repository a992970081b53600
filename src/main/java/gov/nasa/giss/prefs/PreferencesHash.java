package gov.nasa.giss.prefs;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.text.StringUtils;

import java.awt.Color;
import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	A collection of objects stored with user-friendly string keys.
 */
public class PreferencesHash {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
	// Name of this set of properties.
	// May be null.
	private String name_ = "";
	
	// Hash associating property names (String) with values (Object).
	private TreeMap<String, Object> phash_ = new TreeMap<>();

	/**	Empty constructor. */
	protected PreferencesHash() {
		// do nothing
	}
	
	//---------------------------------------------------------------------

	/** Return the "name" of this set of properties. */
	public String getName ()
	{ return name_; }
	
	//---------------------------------------------------------------------

	/** Set the "name" of this set of properties. */
	public void setName (String name)
	{ name_ = name; }
	
	//---------------------------------------------------------------------

	/** Return a set of the property keys. */
	public Set<String> keySet ()
	{ return phash_.keySet(); }
	
	//---------------------------------------------------------------------
	
	public boolean containsKey (String key)
	{ return phash_.containsKey(key); }
	
	//---------------------------------------------------------------------
	
	/** Return the pref specified by the key. Returns null if not found. */
	public Object get (String key) {
	    // A null key fails here with its own message rather than inside the TreeMap, which cannot
	    // order a null key.
	    Objects.requireNonNull(key, "Property key cannot be null.");
		
		// Property specified as key:key
		// or as key:key:key
		int divider = key.indexOf(':');
		// A key without ':' is looked up in this group only.
		if(divider < 0)  {
			return phash_.get(key);
		} else  {
			// Only the first two colons split here. The rest stays in key3 and the nested get
			// resolves it again, so "a:b:c:d" reads "c:d" from group "a:b" and then "d" from group
			// "c".
			String key1 = key.substring(0, divider);
			String key2 = key.substring(divider + 1);
			String key3 = null;
			//
			int seconddivider = key2.indexOf(':');
			if(seconddivider > -1)  {
				key3 = key2.substring(seconddivider + 1);
				key2 = key2.substring(0, seconddivider);
			}
			//
			if(key3 == null)  {
				// If the first part is missing or is not a group, getGroup throws
				// IllegalArgumentException instead of returning null.
				return getGroup(key1).get(key2);
			}
			return getGroup(key1).getGroup(key2).get(key3);
		}
	}

	//---------------------------------------------------------------------

	/** Return the group specified by the key. Throws exception if not found
	    or not PreferencesHash. */
	public PreferencesHash getGroup (String key) {
		// A missing key gives null here, and null also fails the check below, so absent and
		// wrong-typed keys throw alike.
		Object o = get(key);
		if ( !(o instanceof PreferencesHash) )
			throw new IllegalArgumentException("Not a property group: "+key);
		return (PreferencesHash)o;
	}
	
	//---------------------------------------------------------------------

	/*	Return the boolean property specified by the key. Throws exception if:
		1. not found
		2. not Boolean */
	public boolean getBoolean (String key) {
		// A missing key throws too, since null is never a Boolean.
		Object o = get(key);
		if ( !(o instanceof Boolean) )
			throw new IllegalArgumentException("Not a boolean property: "+key);
		try { return ((Boolean)o).booleanValue(); } 
		catch (Exception exc)
		{ throw new IllegalArgumentException ("Not a boolean property: "+key); }
	}
	
	//---------------------------------------------------------------------

	/** Return the Color property specified by the key. Throws exception if:
		1. not found
		2. not Color */
	public Color getColor (String key) {
		Object o = get(key);
		if ( !(o instanceof Color) )
			throw new IllegalArgumentException("Not a color property: "+key);
		try { return (Color)o; } 
		catch (Exception exc)
		{ throw new IllegalArgumentException ("Not a color property: "+key); }
	}
	
	//---------------------------------------------------------------------

	/*	Return the double property specified by the key. Throws exception if:
		1. not found
		2. not Double */
	public double getDouble (String key) {
		// Only a stored Double passes. An Integer or Float under the key throws rather than being
		// widened.
		Object o = get(key);
		if ( !(o instanceof Double) )
			throw new IllegalArgumentException("Not a double property: "+key);
		try { return ((Double)o).doubleValue(); } 
		catch (Exception exc)
		{ throw new IllegalArgumentException ("Not a double property: "+key); }
	}
	
	//---------------------------------------------------------------------

	/*	Return the float property specified by the key. Throws exception if:
		1. not found
		2. not Float */
	public float getFloat (String key) {
		Object o = get(key);
		if ( !(o instanceof Float) )
			throw new IllegalArgumentException("Not a float property: "+key);
		try { return ((Float)o).floatValue(); } 
		catch (Exception exc)
		{ throw new IllegalArgumentException ("Not a float property: "+key); }
	}
	
	//---------------------------------------------------------------------

	/*	Return the int property specified by the key. Throws exception if:
		1. not found
		2. not Integer */
	public int getInt (String key) {
		Object o = get(key);
		if ( !(o instanceof Integer) )
			throw new IllegalArgumentException("Not an integer property: "+key);
		try { return ((Integer)o).intValue(); } 
		catch (Exception exc)
		{ throw new IllegalArgumentException ("Not an integer property: "+key); }
	}
	
	//---------------------------------------------------------------------

	/** Set the pref specified by the key.
	Create new subgroups as necessary. */
	public void set (String key, Object value) {
	    Objects.requireNonNull(key, "Property key cannot be null.");
	    
		// Property specified as key:key
		// or as key:key:key
		int divider = key.indexOf(':');
		if(divider < 0)  {
			// There is no type check at the leaf, so any existing value is replaced, even a group.
			// A null value is stored as a mapping: containsKey then reports true while get returns
			// null.
			phash_.put(key, value);
		} else  {
			String key1 = key.substring(0, divider);
			// Only the first colon is split here. The remainder goes to the child's set, so groups
			// of any depth are created one level per call.
			String key2 = key.substring(divider + 1);
			Object o1 = get(key1);
			// A key stored with a null value is also treated as absent and replaced by a new
			// group.
			if(o1 == null)  {
				o1 = new PreferencesHash();
				((PreferencesHash)o1).setName(key1);
				// The new group is stored before the nested set, so it remains even if that call
				// throws.
				phash_.put(key1, o1);
			} else if ( !(o1 instanceof PreferencesHash) ) {
				// the property found by key1 was not found to be of type PreferencesHash
				throw new IllegalArgumentException("Not a property group: "+key1);
			}
			// at this point, since we have successfully obtained or created,
			// o1 is of type PreferencesHash
			((PreferencesHash)o1).set(key2, value);
		}
	}
	
	//---------------------------------------------------------------------

	/*	Set a group specified by the key. If no such group exists, create it.
		Overwrites an old group if its name collides. Creates new parent
		groups as necessary. */
	public void setGroup (String key, PreferencesHash group)
	{
		// Replaces whatever is under the key, of any type.
		set (key, group);
	}
	
	//---------------------------------------------------------------------

	/*	Set a boolean property specified by the key.
		Create new subgroups as necessary. */
	public void setBoolean (String key, boolean bvalue)
	{
		set (key, bvalue);
	}
	
	//---------------------------------------------------------------------

	/*	Set a boolean property specified by the key from a string.
		"1" and "T" count as true; empty or null as false.
		Create new subgroups as necessary. */
	public void setBoolean (String key, String svalue)
	{
		if (svalue == null || svalue.length() == 0) {
			setBoolean(key, false);
		} else {
			// Only the exact strings "1" and "T" short-cut to true.
			if (svalue.equals("1") || svalue.equals("T")) {
				setBoolean(key, true);
			} else {
				// Boolean.valueOf is true only for "true" in any letter case, so "t", "yes" or "0"
				// all store false.
				setBoolean(key, Boolean.valueOf(svalue).booleanValue());
			}
		}
	}
	
	//---------------------------------------------------------------------

	/** Set a Color property specified by the key. */
	public void setColor (String key, Color cvalue) {
		Objects.requireNonNull(key, "Property key cannot be null.");
		// The key must already hold a Color. A missing key also fails here, so this method never
		// creates a new color entry.
		Object oldValue = get(key);
		if (!(oldValue instanceof Color))
			throw new IllegalArgumentException("Property "+key+" not a color.");
		set (key, cvalue);
	}
	
	//---------------------------------------------------------------------

	/** Set a Color property specified by the key. */
	public void setColor (String key, String svalue) {
	    Color c = null;
	    try {
	        // A thrown parse error and a null result both end as IllegalArgumentException.
	        c = ColorUtils.parseColor(svalue);
	    } catch (Exception exc) {
	        throw new IllegalArgumentException("Could not create Color from "+svalue);
	    }
		if (c == null)
			throw new IllegalArgumentException("Could not create Color from "+svalue);
		setColor (key, c);
	}
	
	//---------------------------------------------------------------------

	protected static Color createColor (String s) {
		try {
		    // Unlike setColor(String), a null result from the parser is returned to the caller
		    // unchanged.
		    return ColorUtils.parseColor(s);
		} catch (Exception exc)
		{ throw new IllegalArgumentException("Could not create Color from "+s); }
	}
	
	//---------------------------------------------------------------------

	/*	Set a double property specified by the key.
		Throws error if key not created before or created with a different type. */
	public void setDouble (String key, double dvalue)
	{
		// A missing key and a wrong type give different messages. Both leave the stored value
		// unchanged.
		Object oldValue = get(key);
		if (oldValue == null)
			throw new IllegalArgumentException("No property key "+key);
		if (!(oldValue instanceof Double))
			throw new IllegalArgumentException("Property "+key+" not a double.");
		set (key, new Double (dvalue));
	}
	
	//---------------------------------------------------------------------

	/*	Set a double property specified by the key from a string.
		Logs a warning if the value could not be set. */
	public void setDouble (String key, String svalue)
	{
		try {
			// Any failure, including a missing key or wrong type, is only logged, and the stored
			// value is left as it was.
			setDouble (key, StringUtils.parseDouble(svalue));
		} catch (Exception exc)
		{ LOGGER.warn ("Could not set double {} using string {}", key, svalue); }
	}
	
	//---------------------------------------------------------------------

	/*	Set a float property specified by the key.
		Throws error if key not created before or created with a different type. */
	public void setFloat (String key, float fvalue)
	{
		Object oldValue = get(key);
		if (oldValue == null)
			throw new IllegalArgumentException("No property key "+key);
		if (!(oldValue instanceof Float))
			throw new IllegalArgumentException("Property "+key+" not a float.");
		set (key, new Float (fvalue));
	}
	
	//---------------------------------------------------------------------

	/*	Set a float property specified by the key from a string.
		Logs a warning if the value could not be set. */
	public void setFloat (String key, String svalue)
	{
		try {
			// The text is parsed as a double and then narrowed, so "0.1" stores the nearest float
			// and values beyond float range become infinity.
			setFloat (key, (float)StringUtils.parseDouble(svalue));
		} catch (Exception exc)
		{ LOGGER.warn ("Could not set float {} using string {}", key, svalue); }
	}
	
	//---------------------------------------------------------------------

	/*	Set an int property specified by the key.
		Throws error if key not created before or created with a different type. */
	public void setInt (String key, int ivalue)
	{
		Object oldValue = get(key);
		if (oldValue == null)
			throw new IllegalArgumentException("No property key "+key);
		if (!(oldValue instanceof Integer))
			throw new IllegalArgumentException("Property "+key+" not an integer.");
		set (key, new Integer (ivalue));
	}
	
	//---------------------------------------------------------------------

	/*	Set an int property specified by the key from a string.
		Logs a warning if the value could not be set. */
	public void setInt (String key, String svalue)
	{
		try {
			// Only decimal integers parse. "3.0" or "2147483648" throw NumberFormatException and
			// are only logged.
			setInt (key, new Integer(svalue).intValue());
		} catch (Exception exc)
		{ LOGGER.warn ("Could not set int {} using string {}", key, svalue); }
	}
		
	//---------------------------------------------------------------------

	/*	Return the property specified by the key as a string.
		Returns null if not found. */
	public String getString (String key) {
		Object o = get(key);
		if (o == null) return null;
		// Any stored value is accepted through its toString, including numbers and groups.
		try { return o.toString(); } 
		catch (Exception exc)
		{ throw new IllegalArgumentException ("Not a string property: "+key); }
	}
	
	//---------------------------------------------------------------------

	/*	Set a string property specified by the key.
		Throws error if key not created before or created with a different type. */
	public void setString (String key, String svalue)
	{
		Object oldValue = get(key);
		if (oldValue == null)  {
			throw new IllegalArgumentException ("No property key "+key);
		}
		if (!(oldValue instanceof String))  {
			// The message names the stored value's class to show which type the key holds.
			throw new IllegalArgumentException (
				"Property "+key+" not a string - expecting "+oldValue.getClass()
			);
		}
		set (key, svalue);
	}

}
