/*
 * Names the point-marker shapes, each with a display description that toString returns, and maps
 * stored text back to a constant.
 */
package gov.nasa.giss.map;

/**
 * Point-marker shapes drawn by {@link SymbolFactory}. The string form is the description; both it
 * and the constant name are stored in settings, and {@link #matching} accepts either.
 */
public enum SymbolID
{
	NONE("None"),
	DOT("Dot"),
	CROSS("Cross"),
	SALTIRE("Saltire"),
	ASTERISK("Asterisk"),
	ASTERISK8("8-Point Asterisk"),
	CIRCLE("Circle"),
	SQUARE("Square"),
	TRIANGLE("Triangle"),
	INV_TRIANGLE("Inverted Triangle"),
	DIAMOND("Diamond"),
	PENTAGON("Pentagon"),
	HEXAGON("Hexagon"),
	HEPTAGON("Heptagon"),
	OCTAGON("Octagon"),
	STAR("Star"),
	INV_STAR("Inverted Star"),
	STAR6("6-Point Star"),
	STAR7("7-Point Star"),
	STAR8("8-Point Star"),
	;

	private final String description_;

	private SymbolID(final String description)
	{
		description_ = description;
	}

	public String getDescription()
	{
		return description_;
	}

	@Override
	public String toString()
	{
		return description_;
	}

	/**
	 * Case-insensitive match on the constant name or the description, e.g. "INV_STAR" or
	 * "inverted star".
	 * @param text name or description
	 * @return matching symbol; NONE for null or unknown text
	 */
	public static SymbolID matching(final String text)
	{
		// equalsIgnoreCase is false for null, so null falls through to NONE; the first constant in
		// declaration order that matches wins.
		for (SymbolID item : values()) {
			if (item.name().equalsIgnoreCase(text) || item.description_.equalsIgnoreCase(text)) {
				return item;
			}
		}
		return NONE;
	}
}
