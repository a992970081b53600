/*
 * Keeps the parameter text for each projection in a map from projection name to a map from
 * parameter index to value, both sorted by key. Every method is synchronized on the shared
 * instance, so threads see consistent values. getNames returns a copy, so a caller can iterate
 * over it without holding the lock.
 */
package gov.nasa.giss.projector.prefs;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stored values of the projections' extra parameters, by projection name
 * and parameter index, as text. A projection without a stored value uses
 * its own default. GpPreferences writes them to the preferences file as
 * &lt;projection name=".." param0=".." .../&gt; in group "projections".
 * <p>
 * This is built while GpPreferences builds its defaults, so it must not ask
 * for GpPreferences itself.
 */
public final class GpProjectionPrefs
{
	/** Holder idiom: built on the first getSharedInstance call. */
	private static class Singleton
		{
		/**
		 * Class loading of this holder builds the instance once, without any locking in
		 * getSharedInstance.
		 */
		private static final GpProjectionPrefs INSTANCE = new GpProjectionPrefs();
		}

	/** Parameter values by projection name, then by index. */
	private final Map<String, TreeMap<Integer, String>> params_ = new TreeMap<>();

	/**
	 * @return the shared instance
	 */
	public static GpProjectionPrefs getSharedInstance()
	{
		return Singleton.INSTANCE;
	}

	private GpProjectionPrefs()
	{
		// The built-in settings are the projections' own parameter defaults, so
		// nothing is stored at first.
	}

	/**
	 * @param projName projection name
	 * @param idx parameter index, from 0
	 * @return the stored value, or null if none is stored
	 */
	public synchronized String getParam(String projName, int idx)
	{
		if (projName == null)
			return null;
		TreeMap<Integer, String> p = params_.get(projName);
		// Example: with only index 1 stored for "A", getParam("A", 0) and getParam("B", 1) both
		// return null.
		return (p == null) ? null : p.get(idx);
	}

	/**
	 * Store a value; a null value removes the stored one.
	 *
	 * @param projName projection name
	 * @param idx parameter index, from 0
	 * @param value value as text
	 */
	public synchronized void setParam(String projName, int idx, String value)
	{
		if (projName == null)
			throw new IllegalArgumentException("Projection name cannot be null.");
		if (idx < 0)
			throw new IllegalArgumentException("Bad parameter index " + idx);
		if (value == null)
			{
			TreeMap<Integer, String> p = params_.get(projName);
			// Removing a projection's last index drops its entry, so getNames lists only
			// projections that still have a value.
			if (p != null)
				{
				p.remove(idx);
				if (p.isEmpty())
					params_.remove(projName);
				}
			return;
			}
		// The inner map is created with a name's first value; a later value at the same index
		// replaces the earlier one.
		params_.computeIfAbsent(projName, k -> new TreeMap<>()).put(idx, value);
	}

	/**
	 * @return a copy of the names of the projections with stored values, sorted
	 */
	public synchronized Set<String> getNames()
	{
		return new TreeSet<>(params_.keySet());
	}
}
