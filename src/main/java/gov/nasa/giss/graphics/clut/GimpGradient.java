/*
 * Parses GIMP gradient text and samples it into a 256-entry table. The private constructor checks
 * the header, takes an optional name and reads the thirteen numbers of each segment, then walks
 * the segments forward and asks colorAt for the color at each sample position. colorAt maps the
 * position to a blend factor using the segment's middle point and blend type, then mixes the end
 * colors in RGB or around the HSV hue circle. Any malformed or missing line becomes a
 * ParseException naming the line reached.
 */
package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * GIMP gradient (.ggr), text: "GIMP Gradient", an optional "Name:" line, the number of
 * segments, then one line per segment: left, middle and right positions (0 to 1), left and
 * right colors as R G B A (0 to 1), the blend type (0 linear, 1 curved, 2 sine,
 * 3 sphere increasing, 4 sphere decreasing, 5 step) and the coloring type (0 RGB,
 * 1 HSV counter-clockwise, 2 HSV clockwise), optionally followed by two endpoint color
 * types, which are read as the fixed colors given. The gradient is sampled into 256
 * evenly spaced entries, the first at 0 and the last at 1.
 */
public class GimpGradient extends AbstractColorTable {

	private static final int SAMPLES = 256;
	private static final double EPS = 1e-10;

	/**
	 * Creates a 256-entry gradient from black to white.
	 */
	public GimpGradient() {
		initiateGrayRamp();
		setSource(null, "GGR");
	}

	public GimpGradient(File f) throws FileNotFoundException, IOException, ParseException {
		this(f.toURI().toURL());
	}

	public GimpGradient(URL url) throws IOException, ParseException {
		this(readBytes(url), url);
	}

	public GimpGradient(byte[] b) throws ParseException {
		this(b, null);
	}

	private GimpGradient(byte[] b, URL url) throws ParseException {
		setSource(url, "GGR");
		String[] lines = new String(b, StandardCharsets.UTF_8).split("\r?\n|\r");
		// Empty input splits into one empty line and fails here.
		if (!lines[0].trim().equals("GIMP Gradient")) {
			throw new ParseException("Not a GIMP gradient", 0);
		}
		int k = 1;
		try {
			if (lines[k].startsWith("Name:")) {
				// A Name line replaces the file-based name set by setSource.
				setName(lines[k++].substring(5).trim());
			}
			// Each row holds left, middle, right, left RGBA, right RGBA, blend type and coloring
			// type; only the first 13 numbers are read, so the endpoint color types are ignored.
			double[][] seg = new double[Integer.parseInt(lines[k++].trim())][13];
			for (int i = 0; i < seg.length; i++, k++) {
				String[] t = lines[k].trim().split("\\s+");
				for (int j = 0; j < 13; j++) {
					seg[i][j] = Double.parseDouble(t[j]);
				}
			}
			initiateFixedSizeArray(SAMPLES);
			for (int i = 0, s = 0; i < SAMPLES; i++) {
				double x = i/(SAMPLES - 1.0);
				// x grows with i, so the segment index only advances; the last segment takes every
				// x past the earlier right ends.
				while (s < seg.length - 1 && x > seg[s][2]) {
					s++;
				}
				setColorAt(i, colorAt(seg[s], x));
			}
		} catch (RuntimeException exc) {
			// k is the index of the line being read when parsing failed, reported 1-based; a short
			// file fails on the first missing line.
			throw new ParseException("Bad GIMP gradient line " + (k+1), k);
		}
	}

	/**
	 * The color of a segment at position x, as GIMP blends it.
	 */
	private static Color colorAt(double[] s, double x) {
		double len = s[2] - s[0];
		// A segment narrower than EPS is sampled at its midpoint.
		double mid = (len < EPS) ? 0.5 : (s[1] - s[0])/len;
		double pos = (len < EPS) ? 0.5 : Math.max(0, Math.min(1, (x - s[0])/len));
		// lin maps the middle position to 0.5, linearly on each side: with left 0, middle 0.25,
		// right 1 and x = 0.5, pos = 0.5 and lin = 0.5 + 0.5*0.25/0.75 = 0.667.
		double lin = (pos <= mid)
				? (mid < EPS ? 0 : 0.5*pos/mid)
				: (1 - mid < EPS ? 1 : 0.5 + 0.5*(pos - mid)/(1 - mid));
		double f;
		switch ((int)s[11]) {
			// The exponent makes pos = mid give 0.5; in the example it is ln 0.5/ln 0.25 = 0.5, so
			// f = sqrt(0.5) = 0.707.
			case 1: f = Math.pow(pos, Math.log(0.5)/Math.log(Math.max(mid, EPS))); break;
			case 2: f = (Math.sin(-Math.PI/2 + Math.PI*lin) + 1)/2; break;
			case 3: f = Math.sqrt(1 - (lin - 1)*(lin - 1)); break;
			case 4: f = 1 - Math.sqrt(1 - lin*lin); break;
			// Step blends switch abruptly to the right color at the middle point.
			case 5: f = (pos >= mid) ? 1 : 0; break;
			default: f = lin; break;
		}
		// Alpha blends linearly by f whatever the coloring type.
		float a = (float)(s[6] + f*(s[10] - s[6]));
		if ((int)s[12] == 0) {
			return rgba(s[3] + f*(s[7] - s[3]), s[4] + f*(s[8] - s[4]), s[5] + f*(s[9] - s[5]), a);
		}
		// End colors are quantized to 8 bits before conversion to hue, saturation and brightness,
		// each a fraction from 0 to 1.
		float[] l = Color.RGBtoHSB((int)Math.round(255*s[3]), (int)Math.round(255*s[4]), (int)Math.round(255*s[5]), null);
		float[] r = Color.RGBtoHSB((int)Math.round(255*s[7]), (int)Math.round(255*s[8]), (int)Math.round(255*s[9]), null);
		double h;
		if ((int)s[12] == 1) {
			// Counter-clockwise hue increases, wrapping through 1 when needed: from 0.9 to 0.1 the
			// distance is 0.2, so f = 0.5 gives 1.0, which the floor step below turns into 0.
			h = l[0] + ((l[0] < r[0]) ? r[0] - l[0] : 1 - (l[0] - r[0]))*f;
		} else {
			// Any other nonzero coloring type decreases the hue, wrapping through 0.
			h = l[0] - ((r[0] < l[0]) ? l[0] - r[0] : 1 - (r[0] - l[0]))*f;
		}
		h -= Math.floor(h);
		Color c = Color.getHSBColor((float)h, (float)(l[1] + f*(r[1] - l[1])), (float)(l[2] + f*(r[2] - l[2])));
		// getHSBColor yields an opaque color, so the blended alpha is clamped, scaled to 255 and
		// reattached.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255*Math.max(0, Math.min(1, a))));
	}

	private static Color rgba(double r, double g, double b, double a) {
		return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
	}

	private static float clamp(double v) {
		// Clamping keeps each float in 0 to 1, as the float Color constructor requires.
		return (float)Math.max(0, Math.min(1, v));
	}
}
