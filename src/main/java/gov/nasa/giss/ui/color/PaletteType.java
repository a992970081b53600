/*
 * Defines two fixed palettes as parallel name and colour arrays, where names_[i] names colors_[i].
 * getColors and getName are the only ways out of them. Colours are compared by the packed ARGB
 * value.
 */
package gov.nasa.giss.ui.color;

import java.awt.Color;

/**
Palettes of colour swatches offered by a ColorCombo.
*/
public enum PaletteType
{
	/** Black, white and the spectral hues. */
	RAINBOW(
		new String[] {
			"Black", "White", "Red", "Orange", "Yellow", "Green",
			"Cyan", "Blue", "Purple", "Magenta", "Gray"},
		new Color[] {
			Color.BLACK, Color.WHITE, new Color(255, 0, 0), new Color(255, 128, 0),
			new Color(255, 255, 0), new Color(0, 192, 0), new Color(0, 255, 255),
			new Color(0, 0, 255), new Color(128, 0, 192), new Color(255, 0, 255),
			new Color(128, 128, 128)}),

	/** Grays from white to black in steps of 32. */
	GRAYSCALE(
		new String[] {
			"White", "Gray 223", "Gray 191", "Gray 159", "Gray 127",
			"Gray 95", "Gray 63", "Gray 31", "Black"},
		new Color[] {
			new Color(255, 255, 255), new Color(223, 223, 223), new Color(191, 191, 191),
			new Color(159, 159, 159), new Color(127, 127, 127), new Color(95, 95, 95),
			new Color(63, 63, 63), new Color(31, 31, 31), new Color(0, 0, 0)});

	private final String[] names_;
	private final Color[] colors_;

	private PaletteType(String[] names, Color[] colors)
	{
		names_ = names;
		colors_ = colors;
	}

	/**
	Returns the colours of the palette.
	@return Copy of the colour array, in display order
	*/
	public Color[] getColors()
	{
		// Returning a clone stops callers from changing the shared palette array, for example when
		// it backs a combo model.
		return colors_.clone();
	}

	/**
	Returns the name of a palette colour.
	@param c Colour
	@return Name, or null if c is not in the palette
	*/
	public String getName(Color c)
	{
		if (c == null) return null;
		// The scan returns the first match, so a colour's name depends on the palette. Opaque
		// white is "White" in both palettes, while (127, 127, 127) is named only in GRAYSCALE.
		for (int i = 0; i < colors_.length; i++)
		{
			if (colors_[i].getRGB() == c.getRGB()) return names_[i];
		}
		return null;
	}
}
