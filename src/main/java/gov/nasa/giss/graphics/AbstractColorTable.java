/*
 * Holds the state every color table shares and the helpers its format subclasses build on. A
 * subclass first sizes the entry array with initiateFixedSizeArray or initiateGrayRamp, then fills
 * it through setColorAt, and records its origin with setSource, which derives the name and type
 * from the URL. copy rebuilds a table through the subclass's public no-argument constructor and
 * then overwrites every field. saveAs refuses unless a subclass overrides it. interpolate and
 * readBytes serve the parsers that sample gradients or read whole files.
 */
package gov.nasa.giss.graphics;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The base of all color tables: a fixed-size array of colors with a name, a type
 * (the format's usual extension, upper-cased, such as "PAL" or "CPT"), the URL it was
 * read from, and the colors for values below and above the table's range (outliers).
 * Subclasses read and write one file format each and offer public constructors taking
 * nothing, a File, a URL or a byte array, as ColorTableFactory needs.
 */
public abstract class AbstractColorTable {

	/**
	 * Starts as an empty array, so getColorCount is 0 until a subclass sizes the table; entries
	 * may be null until set.
	 */
	private Color[] colors_ = new Color[0];
	private String name_;
	private String type_;
	private URL url_;
	private Color minOutlier_;
	private Color maxOutlier_;

	/**
	 * Constructs an empty table.
	 */
	protected AbstractColorTable() {
	}

	/**
	 * Replaces the entries with n empty (null) entries.
	 * @param n Number of entries, 0 or more
	 */
	protected void initiateFixedSizeArray(int n) {
		// Earlier entries are dropped, not kept; callers must set every index afterwards or
		// getColorAt returns null there.
		colors_ = new Color[n];
	}

	/**
	 * Replaces the entries with 256 grays from black to white, the table a format's
	 * no-argument constructor starts from.
	 */
	protected void initiateGrayRamp() {
		initiateFixedSizeArray(256);
		// Entry i is (i, i, i), so entry 0 is black and entry 255 white.
		for (int i = 0; i < 256; i++) {
			setColorAt(i, new Color(i, i, i));
		}
	}

	/**
	 * @return The number of entries
	 */
	public int getColorCount() {
		return colors_.length;
	}

	/**
	 * @param i Index, 0 to getColorCount()-1
	 * @return The color at that index
	 */
	public Color getColorAt(int i) {
		// Indexes outside the array throw ArrayIndexOutOfBoundsException; the table never grows
		// here or in setColorAt.
		return colors_[i];
	}

	/**
	 * @param i Index, 0 to getColorCount()-1
	 * @param c The color for that index
	 */
	public void setColorAt(int i, Color c) {
		colors_[i] = c;
	}

	public String getName() {
		return name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	/**
	 * @return The format type, such as "PAL", "PA1", "RGB" or "CPT"
	 */
	public String getType() {
		return type_;
	}

	public void setType(String type) {
		type_ = type;
	}

	/**
	 * @return The location this table was read from, or null
	 */
	public URL getURL() {
		return url_;
	}

	public void setURL(URL url) {
		url_ = url;
	}

	public Color getMinOutlierColor() {
		return minOutlier_;
	}

	public void setMinOutlierColor(Color c) {
		minOutlier_ = c;
	}

	public Color getMaxOutlierColor() {
		return maxOutlier_;
	}

	public void setMaxOutlierColor(Color c) {
		maxOutlier_ = c;
	}

	/**
	 * A deep copy of this color table that can be safely modified without modifying the
	 * original, named "Copy of" this table's name. Needs a public no-argument constructor.
	 * @return A copy of this table
	 * @throws IOException If the copy could not be made
	 */
	public AbstractColorTable copy() throws IOException {
		AbstractColorTable c;
		try {
			// The new instance runs its own constructor first (for the formats shown, a gray
			// ramp), and every field set below replaces what that constructor set.
			c = getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException exc) {
			throw new IOException("Cannot copy " + getClass().getSimpleName(), exc);
		}
		// Only the array is new; the Color and URL objects are shared, which is harmless because
		// both types are immutable.
		c.colors_ = Arrays.copyOf(colors_, colors_.length);
		c.type_ = type_;
		c.url_ = url_;
		c.minOutlier_ = minOutlier_;
		c.maxOutlier_ = maxOutlier_;
		c.name_ = "Copy of " + name_;
		return c;
	}

	/**
	 * Saves this color table in its format. Formats that can only be read refuse.
	 * @param f The file to write
	 * @return true if the table was saved
	 * @throws IOException If writing fails
	 * @throws FileNotFoundException If the file cannot be created
	 * @throws UnsupportedOperationException If this format cannot be written
	 */
	public boolean saveAs(File f) throws IOException, FileNotFoundException {
		// Always throws; the boolean return has meaning only in overriding formats.
		throw new UnsupportedOperationException("Saving is not supported for " + type_ + " color tables");
	}

	/**
	 * Records where a table was read from: sets the URL, the name (the file name without
	 * its extension, or "untitled" when there is no URL) and the type (the given one, or
	 * else the file's extension upper-cased).
	 * @param url Source, or null
	 * @param type Type, or null to take the extension
	 */
	protected void setSource(URL url, String type) {
		setURL(url);
		String fname = "untitled";
		String ext = "";
		if (url != null) {
			String path = url.getPath();
			// A plus sign is escaped before decoding because URLDecoder would turn it into a
			// space; for a path ending in my+map%20v2.cpt the name becomes my+map v2 and the type
			// CPT.
			fname = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B"),
					StandardCharsets.UTF_8);
			int dot = fname.lastIndexOf('.');
			// Requiring dot > 0 keeps a leading dot: .pal stays the whole name with no extension,
			// so the type comes out empty unless one is given.
			if (dot > 0) {
				ext = fname.substring(dot + 1);
				fname = fname.substring(0, dot);
			}
		}
		setName(fname);
		setType(type != null ? type : ext.toUpperCase());
	}

	/**
	 * Interpolates linearly between two colors, alpha included.
	 * @param a Color at f = 0
	 * @param b Color at f = 1
	 * @param f Fraction, 0 to 1
	 * @return The color between
	 */
	protected static Color interpolate(Color a, Color b, double f) {
		// Each channel moves by the fraction f of its difference and is rounded; black to white at
		// f = 0.5 gives 127.5, rounded to 128. An f outside 0 to 1 can push a channel outside 0 to
		// 255, and the Color constructor then throws IllegalArgumentException.
		return new Color(
				(int)Math.round(a.getRed() + f*(b.getRed() - a.getRed())),
				(int)Math.round(a.getGreen() + f*(b.getGreen() - a.getGreen())),
				(int)Math.round(a.getBlue() + f*(b.getBlue() - a.getBlue())),
				(int)Math.round(a.getAlpha() + f*(b.getAlpha() - a.getAlpha())));
	}

	/**
	 * Reads all bytes from a URL.
	 * @param url Source
	 * @return The bytes
	 * @throws IOException If reading fails
	 */
	protected static byte[] readBytes(URL url) throws IOException {
		// The stream is closed by try-with-resources even when reading fails; the whole content is
		// held in memory.
		try (InputStream is = url.openStream()) {
			return is.readAllBytes();
		}
	}
}
