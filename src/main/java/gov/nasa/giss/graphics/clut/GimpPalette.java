/*
 * Reads a .gpl text palette into the table's fixed-size color array and writes one back. Parsing
 * gathers entries into a list first, because the count is only known after the last line, then
 * sizes the array once and copies the colors in order. The no-argument constructor fills a gray
 * ramp instead.
 */
package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * GIMP palette (.gpl), text: a "GIMP Palette" first line, optional "Name:" and "Columns:"
 * lines, '#' comments, then one "R G B [color name]" line per entry with values 0 to 255.
 */
public class GimpPalette extends AbstractColorTable {

	/**
	 * Creates a 256-entry palette from black to white.
	 */
	public GimpPalette() {
		initiateGrayRamp();
		setSource(null, "GPL");
	}

	public GimpPalette(File f) throws FileNotFoundException, IOException, ParseException {
		this(f.toURI().toURL());
	}

	public GimpPalette(URL url) throws IOException, ParseException {
		this(readBytes(url), url);
	}

	public GimpPalette(byte[] b) throws ParseException {
		this(b, null);
	}

	private GimpPalette(byte[] b, URL url) throws ParseException {
		setSource(url, "GPL");
		// Splits on any line ending, so \r\n, \n and \r files all parse. An empty input yields one
		// empty line and fails the header check.
		String[] lines = new String(b, StandardCharsets.UTF_8).split("\r?\n|\r");
		if (!lines[0].trim().equals("GIMP Palette")) {
			throw new ParseException("Not a GIMP palette", 0);
		}
		ArrayList<Color> colors = new ArrayList<>(256);
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			// A later "Name:" line replaces an earlier one. The name is the rest of the line,
			// trimmed.
			if (line.startsWith("Name:")) {
				setName(line.substring(5).trim());
			} else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("Columns:")) {
				// Tokens after the third are the optional color name and are ignored.
				String[] t = line.split("\\s+");
				try {
					// Any of these makes this throw a runtime exception: fewer than three tokens,
					// a non-integer, or a value outside 0 to 255. It is reported as a
					// ParseException whose offset is the zero-based line index.
					colors.add(new Color(Integer.parseInt(t[0]), Integer.parseInt(t[1]),
							Integer.parseInt(t[2])));
				} catch (RuntimeException exc) {
					throw new ParseException("Bad palette entry: " + line, i);
				}
			}
		}
		initiateFixedSizeArray(colors.size());
		for (int i = 0; i < colors.size(); i++) {
			setColorAt(i, colors.get(i));
		}
	}

	@Override
	public boolean saveAs(File f) throws IOException, FileNotFoundException {
		// The header, the name and a lone '#' line come first, so the constructor accepts the file
		// and restores the name. Entries are right-aligned in width 3, e.g. "  0 128 255".
		StringBuilder sb = new StringBuilder("GIMP Palette\nName: ").append(getName()).append("\n#\n");
		for (int i = 0; i < getColorCount(); i++) {
			Color c = getColorAt(i);
			sb.append(String.format("%3d %3d %3d%n", c.getRed(), c.getGreen(), c.getBlue()));
		}
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}
}
