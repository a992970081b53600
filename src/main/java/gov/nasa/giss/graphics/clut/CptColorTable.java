/*
 * Parses GMT color palette text into a table. The private constructor walks the lines once,
 * tracking the color model from comment lines, storing outlier colors from B and F lines, and
 * collecting each slice's two z values and two colors while noting whether every slice is a single
 * color; color turns the tokens of one color into a Color. After the scan it either copies one
 * color per slice or samples the slices at 256 evenly spaced z values with the inherited
 * interpolate. Any malformed line becomes a ParseException carrying its line number.
 */
package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.CMYKColor;
import gov.nasa.giss.graphics.HSVColor;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

/**
 * GMT color palette table (.cpt), text. Lines are "z0 color0 z1 color1 [L|U|B] [;label]";
 * '#' starts a comment, and "# COLOR_MODEL = RGB|HSV|CMYK" sets how three or four
 * blank-separated numbers are read. A color is "R G B" or "R/G/B" (0 to 255), "H S V" or
 * "H-S-V" (hue 0 to 360, saturation and value 0 to 1), "C/M/Y/K" (percent), a gray level,
 * a basic X11 color name or "-" (not painted, transparent). "B", "F" and "N" lines give the
 * colors below and above the range (the outlier colors) and for NaN (ignored).
 * <br>
 * A table whose slices each have one color gets one entry per slice; otherwise the slices
 * are sampled into 256 entries evenly spaced from the first z to the last, interpolated
 * in RGB.
 */
public class CptColorTable extends AbstractColorTable {

	private static final int SAMPLES = 256;

	private static final Map<String, Color> NAMES = Map.ofEntries(
			Map.entry("black", Color.BLACK), Map.entry("white", Color.WHITE),
			Map.entry("red", Color.RED), Map.entry("green", Color.GREEN),
			Map.entry("blue", Color.BLUE), Map.entry("cyan", Color.CYAN),
			Map.entry("magenta", Color.MAGENTA), Map.entry("yellow", Color.YELLOW),
			Map.entry("gray", new Color(190, 190, 190)), Map.entry("grey", new Color(190, 190, 190)),
			Map.entry("orange", new Color(255, 165, 0)), Map.entry("brown", new Color(165, 42, 42)),
			Map.entry("purple", new Color(160, 32, 240)), Map.entry("pink", new Color(255, 192, 203)));

	/**
	 * Creates a 256-entry table from black to white.
	 */
	public CptColorTable() {
		initiateGrayRamp();
		// Passing no URL makes the name untitled, and the type is given as CPT.
		setSource(null, "CPT");
	}

	public CptColorTable(File f) throws FileNotFoundException, IOException, ParseException {
		this(f.toURI().toURL());
	}

	public CptColorTable(URL url) throws IOException, ParseException {
		this(readBytes(url), url);
	}

	public CptColorTable(byte[] b) throws ParseException {
		this(b, null);
	}

	private CptColorTable(byte[] b, URL url) throws ParseException {
		// Set first so the name comes from the URL and the type is CPT whatever the file's
		// extension.
		setSource(url, "CPT");
		String model = "RGB";
		ArrayList<double[]> zs = new ArrayList<>();
		ArrayList<Color[]> cs = new ArrayList<>();
		boolean constant = true;
		// Any of the three line-ending styles splits the text.
		String[] lines = new String(b, StandardCharsets.UTF_8).split("\r?\n|\r");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("#")) {
				// Blanks are removed and case folded, so # color_model = +hsv yields HSV once the
				// plus sign is dropped.
				String c = line.substring(1).replace(" ", "").toUpperCase();
				if (c.startsWith("COLOR_MODEL=")) {
					// 12 is the length of COLOR_MODEL=.
					model = c.substring(12).replace("+", "");
				}
				continue;
			}
			int semi = line.indexOf(';');
			String[] t = (semi < 0 ? line : line.substring(0, semi)).trim().split("\\s+");
			// A blank line splits into one empty token and is skipped.
			if (t[0].isEmpty()) {
				continue;
			}
			try {
				if (t[0].equals("B") || t[0].equals("F") || t[0].equals("N")) {
					// The color uses every token after the key letter; N lines are still parsed,
					// so a malformed one is an error, but their color is discarded.
					Color c = color(t, 1, t.length - 1, model);
					if (t[0].equals("B")) setMinOutlierColor(c);
					if (t[0].equals("F")) setMaxOutlierColor(c);
					continue;
				}
				// A trailing L, U or B annotation is dropped only when the token count is odd.
				int n = (t.length % 2 == 1 && t[t.length - 1].matches("[LUB]")) ? t.length - 1 : t.length;
				// k is the number of tokens per color: 4 tokens give k = 1, 8 give k = 3 and 10
				// give k = 4; any other count is rejected.
				int k = n/2 - 1;
				if (n % 2 != 0 || (k != 1 && k != 3 && k != 4)) {
					throw new IllegalArgumentException("bad token count");
				}
				Color c0 = color(t, 1, k, model);
				Color c1 = color(t, 2 + k, k, model);
				zs.add(new double[] { Double.parseDouble(t[0]), Double.parseDouble(t[1 + k]) });
				cs.add(new Color[] { c0, c1 });
				constant &= c0.equals(c1);
			} catch (RuntimeException exc) {
				throw new ParseException("Bad CPT line " + (i+1) + ": " + line, i);
			}
		}
		if (zs.isEmpty()) {
			throw new ParseException("No color slices in CPT", 0);
		}
		// Three single-color slices give three entries; any slice with two different colors gives
		// 256.
		int count = constant ? zs.size() : SAMPLES;
		initiateFixedSizeArray(count);
		// The range runs from the first slice's lower z to the last slice's upper z, so slices are
		// expected in ascending order; the slice scan below only moves forward.
		double zmin = zs.get(0)[0];
		double zmax = zs.get(zs.size() - 1)[1];
		for (int i = 0, j = 0; i < count; i++) {
			if (constant) {
				setColorAt(i, cs.get(i)[0]);
				continue;
			}
			double z = zmin + i*(zmax - zmin)/(count - 1);
			// Advances to the first slice whose upper z is at least z; the last slice takes
			// anything beyond.
			while (j < zs.size() - 1 && z > zs.get(j)[1]) {
				j++;
			}
			double[] s = zs.get(j);
			// f is clamped, so a z in a gap between slices takes the nearest end color, and a
			// zero-width slice uses its lower color. With slices 0 to 10 black to white and 10 to
			// 20 white to red, entry 51 has z = 4, f = 0.4 and gray 102.
			double f = (s[1] == s[0]) ? 0 : Math.max(0, Math.min(1, (z - s[0])/(s[1] - s[0])));
			setColorAt(i, interpolate(cs.get(j)[0], cs.get(j)[1], f));
		}
	}

	/**
	 * Reads a color written in k tokens from t[from].
	 */
	private static Color color(String[] t, int from, int k, String model) {
		String[] v;
		String m = model;
		if (k == 1) {
			String s = t[from];
			// A dash gives fully transparent black; interpolating toward it fades the alpha.
			if (s.equals("-")) {
				return new Color(0, 0, 0, 0);
			}
			// A bare number is a gray level, rounded, so 127.6 gives 128.
			if (s.matches("\\d+(\\.\\d*)?")) {
				int g = (int)Math.round(Double.parseDouble(s));
				return new Color(g, g, g);
			}
			if (NAMES.containsKey(s.toLowerCase())) {
				return NAMES.get(s.toLowerCase());
			}
			// Slash-separated tokens give RGB for three parts and CMYK for four, whatever the
			// COLOR_MODEL line says.
			if (s.contains("/")) {
				v = s.split("/");
				m = (v.length == 4) ? "CMYK" : "RGB";
			} else {
				// Any other single token is read as hue, saturation and value joined by dashes.
				v = s.split("-");
				m = "HSV";
			}
		} else {
			v = new String[k];
			System.arraycopy(t, from, v, 0, k);
			// Four separate tokens are always CMYK; three follow the COLOR_MODEL line.
			if (k == 4) {
				m = "CMYK";
			}
		}
		float[] f = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			f[i] = Float.parseFloat(v[i]);
		}
		if (m.equals("CMYK") && f.length == 4) {
			// CMYK components are percentages, scaled to 0 to 1.
			return new CMYKColor(f[0]/100f, f[1]/100f, f[2]/100f, f[3]/100f).toRGBColor();
		}
		if (f.length != 3) {
			throw new IllegalArgumentException("Bad color " + String.join(" ", v));
		}
		if (m.equals("HSV")) {
			// Hue in degrees is scaled to a fraction of a turn, so 180 becomes 0.5.
			return new HSVColor(f[0]/360f, f[1], f[2]).toRGBColor();
		}
		// RGB components are rounded; values outside 0 to 255 make the Color constructor throw,
		// which the caller reports as a bad line.
		return new Color(Math.round(f[0]), Math.round(f[1]), Math.round(f[2]));
	}
}
