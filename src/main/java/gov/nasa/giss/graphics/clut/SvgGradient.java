/*
 * Parses the SVG bytes into a DOM, takes the stops of the first gradient element in document order
 * that has any, and resamples them into a fixed 256-entry table. The stop loop turns each stop
 * into an offset, held in a one-element array, and a color with alpha. The sampling loop then
 * walks both lists with one cursor, because sample positions only increase. Stop properties come
 * through prop and colors through parseColor, and any runtime failure in either becomes a
 * ParseException.
 */
package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SVG gradient (.svg): the first linearGradient or radialGradient element that has stop
 * children. Each stop has an offset (0 to 1, or a percentage), a stop-color ("#rgb",
 * "#rrggbb", "rgb(r,g,b)" with numbers or percentages, or a basic CSS color name) and a
 * stop-opacity, given as attributes or in a style attribute. The gradient is sampled into
 * 256 evenly spaced entries, the first at offset 0 and the last at 1. The name is the
 * gradient's id when it has one.
 */
public class SvgGradient extends AbstractColorTable {

	private static final int SAMPLES = 256;

	/**
	 * Lookups use the lowercased color text, so "Red" and "RED" match too.
	 */
	private static final Map<String, Color> NAMES = Map.ofEntries(
			Map.entry("black", Color.BLACK), Map.entry("silver", new Color(0xC0C0C0)),
			Map.entry("gray", new Color(0x808080)), Map.entry("grey", new Color(0x808080)),
			Map.entry("white", Color.WHITE), Map.entry("maroon", new Color(0x800000)),
			Map.entry("red", Color.RED), Map.entry("purple", new Color(0x800080)),
			Map.entry("fuchsia", Color.MAGENTA), Map.entry("green", new Color(0x008000)),
			Map.entry("lime", Color.GREEN), Map.entry("olive", new Color(0x808000)),
			Map.entry("yellow", Color.YELLOW), Map.entry("navy", new Color(0x000080)),
			Map.entry("blue", Color.BLUE), Map.entry("teal", new Color(0x008080)),
			Map.entry("aqua", Color.CYAN), Map.entry("orange", new Color(0xFFA500)));

	/**
	 * Creates a 256-entry gradient from black to white.
	 */
	public SvgGradient() {
		initiateGrayRamp();
		setSource(null, "SVG");
	}

	public SvgGradient(File f) throws FileNotFoundException, IOException, ParseException {
		this(f.toURI().toURL());
	}

	public SvgGradient(URL url) throws IOException, ParseException {
		this(readBytes(url), url);
	}

	public SvgGradient(byte[] b) throws ParseException {
		this(b, null);
	}

	private SvgGradient(byte[] b, URL url) throws ParseException {
		setSource(url, "SVG");
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// These settings keep the parser from loading an external DTD and from expanding
			// entity references. A feature the parser doesn't support throws and is reported as
			// not SVG.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(b));
		} catch (Exception exc) {
			throw new ParseException("Not an SVG file: " + exc.getMessage(), 0);
		}
		// Every element in any namespace, in document order. The loop below stops at the first
		// gradient that yields a stop.
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		ArrayList<double[]> offs = new ArrayList<>();
		ArrayList<Color> cols = new ArrayList<>();
		for (int i = 0; i < all.getLength() && cols.isEmpty(); i++) {
			Element g = (Element)all.item(i);
			if (!g.getLocalName().equals("linearGradient") && !g.getLocalName().equals("radialGradient")) {
				continue;
			}
			// Matches stops at any depth below the gradient, not only direct children.
			NodeList stops = g.getElementsByTagNameNS("*", "stop");
			double last = 0;
			for (int j = 0; j < stops.getLength(); j++) {
				Element s = (Element)stops.item(j);
				try {
					String o = prop(s, "offset");
					double off = o.endsWith("%") ? Double.parseDouble(o.substring(0, o.length() - 1))/100
							: (o.isEmpty() ? 0 : Double.parseDouble(o));
					// Offsets are clamped to at most 1 and never fall below the previous stop's,
					// starting from 0. Offsets 0.6 then 0.3 become 0.6 and 0.6, and -0.2 becomes
					// 0.
					last = Math.max(last, Math.min(1, off));
					String op = prop(s, "stop-opacity");
					// Opacity is clamped to 0..1, then scaled and rounded: "0.5" gives 128 and "2"
					// gives 255. A missing opacity is fully opaque.
					int alpha = op.isEmpty() ? 255 : (int)Math.round(255*Math.max(0, Math.min(1, Double.parseDouble(op))));
					Color c = parseColor(prop(s, "stop-color"));
					offs.add(new double[] { last });
					cols.add(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
				} catch (RuntimeException exc) {
					throw new ParseException("Bad gradient stop " + j + ": " + exc.getMessage(), j);
				}
			}
			if (!cols.isEmpty() && !g.getAttribute("id").isEmpty()) {
				setName(g.getAttribute("id"));
			}
		}
		if (cols.isEmpty()) {
			throw new ParseException("No gradient with stops in SVG", 0);
		}
		initiateFixedSizeArray(SAMPLES);
		for (int i = 0, j = 0; i < SAMPLES; i++) {
			double x = i/(SAMPLES - 1.0);
			// Moves j to the first stop at or past x. Since x only increases, j never moves back.
			while (j < offs.size() && offs.get(j)[0] < x) {
				j++;
			}
			// Before the first stop the first color is used, and after the last stop the last.
			// Otherwise offs[j-1] < x <= offs[j], so x1 > x0 and the division is never by zero.
			// With stops 0 red and 1 blue, sample 128 has x = 128/255, about 0.502, which is
			// passed as the fraction between them.
			if (j == 0 || j == offs.size()) {
				setColorAt(i, cols.get(Math.min(j, offs.size() - 1)));
			} else {
				double x0 = offs.get(j - 1)[0];
				double x1 = offs.get(j)[0];
				setColorAt(i, interpolate(cols.get(j - 1), cols.get(j), (x - x0)/(x1 - x0)));
			}
		}
	}

	/**
	 * A stop property from its attribute or, failing that, from its style attribute.
	 */
	private static String prop(Element e, String name) {
		String v = e.getAttribute(name).trim();
		if (v.isEmpty()) {
			// Splits declarations like "stop-color: red; stop-opacity: 0.4". When a property is
			// declared twice the last one wins, and an empty string is returned when it is found
			// nowhere.
			for (String decl : e.getAttribute("style").split(";")) {
				int colon = decl.indexOf(':');
				if (colon > 0 && decl.substring(0, colon).trim().equals(name)) {
					v = decl.substring(colon + 1).trim();
				}
			}
		}
		return v;
	}

	private static Color parseColor(String s) {
		String c = s.toLowerCase();
		if (c.isEmpty()) {
			// A stop without a color is black.
			return Color.BLACK;
		}
		// Short hex doubles each digit: "#f80" becomes "ff8800". Forms like "#f80a" match neither
		// pattern and fall through to the name lookup, which rejects them.
		if (c.matches("#[0-9a-f]{3}")) {
			return new Color(Integer.parseInt("" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2)
					+ c.charAt(3) + c.charAt(3), 16));
		}
		if (c.matches("#[0-9a-f]{6}")) {
			return new Color(Integer.parseInt(c.substring(1), 16));
		}
		if (c.startsWith("rgb(") && c.endsWith(")")) {
			// Fewer than three comma-separated parts throws out of bounds. Each part is trimmed,
			// percentages scale by 2.55 and round ("20%" gives 51), and a value over 255 makes
			// Color throw.
			String[] p = c.substring(4, c.length() - 1).split(",");
			int[] v = new int[3];
			for (int i = 0; i < 3; i++) {
				String t = p[i].trim();
				v[i] = t.endsWith("%") ? (int)Math.round(2.55*Double.parseDouble(t.substring(0, t.length() - 1)))
						: Integer.parseInt(t);
			}
			return new Color(v[0], v[1], v[2]);
		}
		Color named = NAMES.get(c);
		if (named == null) {
			throw new IllegalArgumentException("Unknown color " + s);
		}
		return named;
	}
}
