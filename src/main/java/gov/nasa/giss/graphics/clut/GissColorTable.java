/*
 * Turns each data line of a .gct file into one color of a fixed-size table, keeping file order,
 * and writes the table back in the same form. Colors are gathered in a list and the array is sized
 * once after the last line. The no-argument constructor fills a gray ramp instead.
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
 * GISS color table (.gct). Nothing in this library fixes the layout, so the plainest form
 * its text neighbours (the NCAR .rgb and GIMP .gpl tables) suggest is taken: plain text,
 * one color per line as three integers "R G B" from 0 to 255 separated by blanks; blank
 * lines and lines starting with '#' are skipped. Any number of colors.
 */
public class GissColorTable extends AbstractColorTable {

	/**
	 * Creates a 256-entry table from black to white.
	 */
	public GissColorTable() {
		initiateGrayRamp();
		setSource(null, "GCT");
	}

	public GissColorTable(File f) throws FileNotFoundException, IOException, ParseException {
		this(f.toURI().toURL());
	}

	public GissColorTable(URL url) throws IOException, ParseException {
		this(readBytes(url), url);
	}

	public GissColorTable(byte[] b) throws ParseException {
		this(b, null);
	}

	private GissColorTable(byte[] b, URL url) throws ParseException {
		setSource(url, "GCT");
		// Accepts \r\n, \n or \r line endings. An input with no data lines gives a table of zero
		// colors.
		String[] lines = new String(b, StandardCharsets.UTF_8).split("\r?\n|\r");
		ArrayList<Color> colors = new ArrayList<>(256);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] t = line.split("\\s+");
			try {
				// Exactly three tokens are required, so a trailing name or a fourth value is
				// rejected rather than ignored.
				if (t.length != 3) {
					throw new IllegalArgumentException();
				}
				colors.add(new Color(Integer.parseInt(t[0]), Integer.parseInt(t[1]),
						Integer.parseInt(t[2])));
			} catch (RuntimeException exc) {
				// Covers the token count, non-integers and values outside 0 to 255. The offset is
				// the zero-based line index.
				throw new ParseException("Bad color table line: " + line, i);
			}
		}
		initiateFixedSizeArray(colors.size());
		for (int i = 0; i < colors.size(); i++) {
			setColorAt(i, colors.get(i));
		}
	}

	@Override
	public boolean saveAs(File f) throws IOException, FileNotFoundException {
		// The name goes on a '#' line, which reading skips, so a saved file read back keeps its
		// colors but not its name.
		StringBuilder sb = new StringBuilder("# ").append(getName()).append('\n');
		for (int i = 0; i < getColorCount(); i++) {
			Color c = getColorAt(i);
			sb.append(c.getRed()).append(' ').append(c.getGreen()).append(' ').append(c.getBlue()).append('\n');
		}
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}
}
