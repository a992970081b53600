/*
 * Static helpers that convert colors to text and back and invert a color's RGB channels;
 * colorToString writes only forms that parseColor accepts, so the two round-trip.
 */
package gov.nasa.giss.graphics;

import java.awt.Color;
import java.text.ParseException;

/**
 * Static color helpers: complementary colors and color to text and back.
 * <br>
 * Text forms read by {@link #parseColor(String)}: {@code #RRGGBB}, {@code #AARRGGBB} (also
 * with a {@code 0x} prefix), and decimal components {@code r,g,b} or {@code r,g,b,a}
 * (0-255, separated by commas, semicolons or blanks). {@link #colorToString(Color)} writes
 * {@code #RRGGBB}, or {@code #AARRGGBB} when the color is not opaque.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/**
	 * Returns the complementary color: each RGB component inverted, alpha kept.
	 * @param c Color
	 * @return The complementary color (WHITE gives BLACK)
	 */
	public static Color getXORColor(Color c) {
		int argb = c.getRGB();
		// XOR with 0x00FFFFFF flips each RGB bit and leaves the alpha byte; the second argument
		// keeps that alpha.
		return new Color(argb ^ 0x00FFFFFF, true);
	}

	/**
	 * Writes a color as text that {@link #parseColor(String)} reads back.
	 * @param c Color
	 * @return {@code #RRGGBB}, or {@code #AARRGGBB} when alpha is not 255
	 */
	public static String colorToString(Color c) {
		if (c.getAlpha() == 255) {
			// The mask drops the alpha byte, so an opaque red gives #FF0000.
			return String.format("#%06X", c.getRGB() & 0xFFFFFF);
		}
		// For a translucent color the full ARGB int is printed; red with alpha 128 gives
		// #80FF0000.
		return String.format("#%08X", c.getRGB());
	}

	/**
	 * Reads a color from text.
	 * @param s Text in one of the forms in the class description
	 * @return The color, or null if {@code s} is null or blank
	 * @throws ParseException If the text is not a color
	 */
	public static Color parseColor(String s) throws ParseException {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		if (t.isEmpty()) {
			return null;
		}
		String hex = null;
		if (t.startsWith("#")) {
			hex = t.substring(1);
		} else if (t.startsWith("0x") || t.startsWith("0X")) {
			hex = t.substring(2);
		}
		if (hex != null) {
			if (!hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
				throw new ParseException("Not a hex color: " + s, 0);
			}
			// Parsed as a long because eight digits such as FF000000 exceed the int range; the
			// cast keeps the low 32 bits as ARGB.
			long v = Long.parseLong(hex, 16);
			if (hex.length() == 6) {
				// The one-argument constructor ignores the high byte, so six digits always give an
				// opaque color.
				return new Color((int) v);
			}
			return new Color((int) v, true);
		}

		// Separators may have blanks around them, so 10, 20 30 splits into three components.
		String[] parts = t.split("\\s*[,;\\s]\\s*");
		if (parts.length != 3 && parts.length != 4) {
			throw new ParseException("Not a color: " + s, 0);
		}
		int[] v = new int[4];
		// Alpha defaults to opaque when only three components are given.
		v[3] = 255;
		for (int i = 0; i < parts.length; i++) {
			try {
				v[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException exc) {
				// The error offset is the component's index, not a character position.
				throw new ParseException("Not a color component: " + parts[i], i);
			}
			if (v[i] < 0 || v[i] > 255) {
				throw new ParseException("Color component out of range: " + parts[i], i);
			}
		}
		return new Color(v[0], v[1], v[2], v[3]);
	}
}
