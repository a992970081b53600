/*
 * Holds a complete, type-checked set of header look values keyed by ThemeKey. The constructor
 * copies one value for every key after checking its class, and the typed getters cast back to that
 * class. Because every key is checked up front, the getters never meet a missing value. A shared
 * graphite instance is built lazily under the class lock.
 */
package gov.nasa.giss.ui.table;

import java.awt.Color;
import java.awt.Font;
import java.util.EnumMap;
import java.util.Map;

/**
TableHeaderTheme holds the colours and font settings of table column and row
headers. Each state (unselected, selected, pressed) has a vertical gradient
from a top to a bottom colour, plus border line colours.
*/
public class TableHeaderTheme
{
	/**
	Keys of the theme values. Colour keys hold Colors, FONT_STYLE an int Font
	style and FONT_EMPHASIZED a boolean.
	*/
	public enum ThemeKey
	{
		UNSELECTED_TOP_COLOR,
		UNSELECTED_BOTTOM_COLOR,
		SELECTED_TOP_COLOR,
		SELECTED_BOTTOM_COLOR,
		PRESSED_UNSELECTED_TOP_COLOR,
		PRESSED_UNSELECTED_BOTTOM_COLOR,
		PRESSED_SELECTED_TOP_COLOR,
		PRESSED_SELECTED_BOTTOM_COLOR,
		BOTTOM_BORDER_COLOR,
		LEFT_UNSELECTED_BORDER_COLOR,
		LEFT_SELECTED_BORDER_COLOR,
		LEFT_PRESSED_UNSELECTED_BORDER_COLOR,
		RIGHT_UNSELECTED_BORDER_COLOR,
		RIGHT_SELECTED_BORDER_COLOR,
		FONT_STYLE,
		FONT_EMPHASIZED
	}

	/**
	 * Built on first request by getMacosGraphiteTheme and then returned to every caller.
	 */
	private static TableHeaderTheme graphiteTheme_;

	/**
	 * The theme's own map: later changes to the map passed to the constructor do not reach it.
	 */
	private final Map<ThemeKey, Object> values_ = new EnumMap<>(ThemeKey.class);

	/**
	Creates a theme from values for every key.
	@param values Colour for each colour key, Integer for FONT_STYLE and
	Boolean for FONT_EMPHASIZED
	@throws IllegalArgumentException if a key is missing or has a value of
	the wrong type
	*/
	public TableHeaderTheme(Map<ThemeKey, Object> values)
	{
		for (ThemeKey k : ThemeKey.values())
		{
			Object v = values.get(k);
			// FONT_STYLE needs an Integer, FONT_EMPHASIZED a Boolean and every other key a Color.
			// An Integer given for UNSELECTED_TOP_COLOR, for example, throws.
			Class<?> c = (k == ThemeKey.FONT_STYLE) ? Integer.class
				: (k == ThemeKey.FONT_EMPHASIZED) ? Boolean.class : Color.class;
			// isInstance is false for null, so a missing key fails the same way as a value of the
			// wrong type; Color subclasses pass.
			if (!c.isInstance(v))
				throw new IllegalArgumentException("Theme value for " + k + " must be a " + c.getSimpleName());
			values_.put(k, v);
		}
	}

	/**
	Returns the gray header theme of macOS tables.
	@return Shared theme
	*/
	public static synchronized TableHeaderTheme getMacosGraphiteTheme()
	{
		// The synchronized method makes sure only one shared theme is ever built, even when
		// threads ask at once.
		if (graphiteTheme_ == null)
		{
			Map<ThemeKey, Object> m = new EnumMap<>(ThemeKey.class);
			m.put(ThemeKey.UNSELECTED_TOP_COLOR, new Color(0xf6f6f6));
			m.put(ThemeKey.UNSELECTED_BOTTOM_COLOR, new Color(0xdcdcdc));
			m.put(ThemeKey.SELECTED_TOP_COLOR, new Color(0xc9d2dd));
			m.put(ThemeKey.SELECTED_BOTTOM_COLOR, new Color(0x9eadbf));
			m.put(ThemeKey.PRESSED_UNSELECTED_TOP_COLOR, new Color(0xd2d2d2));
			m.put(ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR, new Color(0xb9b9b9));
			m.put(ThemeKey.PRESSED_SELECTED_TOP_COLOR, new Color(0xa4b2c3));
			m.put(ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR, new Color(0x7d8fa5));
			m.put(ThemeKey.BOTTOM_BORDER_COLOR, new Color(0x979797));
			m.put(ThemeKey.LEFT_UNSELECTED_BORDER_COLOR, new Color(0xfbfbfb));
			m.put(ThemeKey.LEFT_SELECTED_BORDER_COLOR, new Color(0xd5dce5));
			m.put(ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR, new Color(0xdedede));
			m.put(ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR, new Color(0xbebebe));
			m.put(ThemeKey.RIGHT_SELECTED_BORDER_COLOR, new Color(0x8394a9));
			m.put(ThemeKey.FONT_STYLE, Integer.valueOf(Font.PLAIN));
			m.put(ThemeKey.FONT_EMPHASIZED, Boolean.TRUE);
			graphiteTheme_ = new TableHeaderTheme(m);
		}
		return graphiteTheme_;
	}

	/**
	Returns a colour value.
	@param k Colour key
	@return Colour
	@throws ClassCastException if k is not a colour key
	*/
	public Color getColor(ThemeKey k)
	{
		// Asking for a non-colour key, such as FONT_STYLE, throws ClassCastException, because its
		// stored value is an Integer.
		return (Color)values_.get(k);
	}

	/**
	Returns an int value, such as the Font style of FONT_STYLE.
	@param k Int key
	@return Value
	@throws ClassCastException if k is not an int key
	*/
	public int getInt(ThemeKey k)
	{
		// Never null, since the constructor stored an Integer for FONT_STYLE; on colour keys the
		// cast throws.
		return ((Integer)values_.get(k)).intValue();
	}

	/**
	Returns a boolean value, such as FONT_EMPHASIZED.
	@param k Boolean key
	@return Value
	@throws ClassCastException if k is not a boolean key
	*/
	public boolean getBoolean(ThemeKey k)
	{
		// Never null for FONT_EMPHASIZED, which the constructor checked; on other keys the cast
		// throws.
		return ((Boolean)values_.get(k)).booleanValue();
	}
}
