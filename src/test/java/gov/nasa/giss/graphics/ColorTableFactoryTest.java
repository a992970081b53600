/*
 * Tests ColorTableFactory's reading by extension: one tiny file of every registered type must open
 * with A first and B last and the name its contents or file give. Each table is then saved where
 * its type allows, reopened, and compared color by color, outlier colors included. Malformed files
 * and unknown extensions must be refused, through the File, URL and byte-array entry points. Files
 * go into a JUnit temporary folder; the first test names them with upper-case extensions while the
 * saved copies use lower case, so both spellings must be recognised.
 */
package gov.nasa.giss.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColorTableFactoryTest {

	/**
	 * Every channel differs from the others and from zero, so a swapped channel or a misread
	 * offset gives a different color.
	 */
	private static final Color A = new Color(200, 10, 30);
	private static final Color B = new Color(5, 120, 250);

	@TempDir
	Path dir;

	/** Planar 768-byte table (PAL family) with A at plane offset first and B at last. */
	private static byte[] planar(int first, int last) {
		// 768 bytes are three planes of 256: all reds, then all greens, then all blues; every
		// entry other than the two set here stays zero.
		byte[] b = new byte[768];
		int[] a = { A.getRed(), A.getGreen(), A.getBlue() };
		int[] z = { B.getRed(), B.getGreen(), B.getBlue() };
		for (int k = 0; k < 3; k++) {
			// For planar(1, 254): A's red goes to byte 1, green to 257 and blue to 513; B's red to
			// 254, green to 510 and blue to 766.
			b[256*k + first] = (byte)a[k];
			b[256*k + last] = (byte)z[k];
		}
		return b;
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String unit(Color c) {
		// Scales each channel to 0..1 with six decimals and appends an opacity of 1, e.g. A gives
		// "0.784314 0.039216 0.117647 1".
		return String.format("%.6f %.6f %.6f 1", c.getRed()/255.0, c.getGreen()/255.0, c.getBlue()/255.0);
	}

	/** One small file of each registered type whose first color is A and last is B. */
	private static Map<String, byte[]> files() {
		Map<String, byte[]> m = new LinkedHashMap<>();
		// The three variants put A and B at 0 and 255, 1 and 254, 2 and 253, yet the asserts below
		// want A at color 0 and B at the last color, so each reader must skip its own number of
		// entries at both ends.
		m.put("pal", planar(0, 255));
		m.put("pa1", planar(1, 254));
		m.put("pa2", planar(2, 253));
		m.put("rgb", text("ncolors=2\n# r g b\n200 10 30\n5 120 250\n"));
		// Interleaved triples at the start, unlike the planar layouts, plus three set bytes past
		// the first 768; the later count of exactly 2 colors depends on this file.
		byte[] act = new byte[772];
		act[0] = (byte)200; act[1] = 10; act[2] = 30; act[3] = 5; act[4] = 120; act[5] = (byte)250;
		act[769] = 2; act[770] = (byte)0xFF; act[771] = (byte)0xFF;
		m.put("act", act);
		// Two segments, the second with slash-separated colors, then B, F and N lines; the asserts
		// after the loop expect black and white as the low and high outlier colors.
		m.put("cpt", text("# COLOR_MODEL = RGB\n0 200 10 30 1 200 10 30 ;low\n1 5/120/250 2 5/120/250 B\n"
				+ "B 0 0 0\nF 255 255 255\nN 128 128 128\n"));
		// Tabs, labels and uneven spaces around the numbers must be tolerated, and the name check
		// expects "two" from the Name line.
		m.put("gpl", text("GIMP Palette\nName: two\nColumns: 2\n#\n200  10  30\tred\n  5 120 250\tblue\n"));
		// Two segments meeting in white at position 0.5, so the middle sample checked below must
		// be near white; the name check expects "grad".
		m.put("ggr", text("GIMP Gradient\nName: grad\n2\n0 0.25 0.5 " + unit(A) + " " + unit(Color.WHITE) + " 0 0\n"
				+ "0.5 0.75 1 " + unit(Color.WHITE) + " " + unit(B) + " 2 1\n"));
		// Stops use a plain and a percent offset, an attribute and a style, and colors in hex, by
		// name and by rgb(), meeting in white at the middle; the gradient id supplies the name
		// "ab".
		m.put("svg", text("<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\"><defs>"
				+ "<linearGradient id=\"ab\"><stop offset=\"0\" stop-color=\"#c80a1e\"/>"
				+ "<stop offset=\"50%\" style=\"stop-color:white;stop-opacity:1\"/>"
				+ "<stop offset=\"1\" stop-color=\"rgb(5,120,250)\"/></linearGradient></defs></svg>\n"));
		// The comment line and the blank line between the colors must be skipped.
		m.put("gct", text("# two colors\n200 10 30\n\n5 120 250\n"));
		// 1536 bytes with channel values two bytes apart: A in bytes 0, 2 and 4, B in 1530, 1532
		// and 1534, every other byte zero.
		byte[] cwc = new byte[1536];
		int[] a = { 200, 10, 30 }, z = { 5, 120, 250 };
		for (int k = 0; k < 3; k++) {
			cwc[2*k] = (byte)a[k];
			cwc[1530 + 2*k] = (byte)z[k];
		}
		m.put("cwc", cwc);
		return m;
	}

	@Test
	void opensEachRegisteredTypeAndSavedTablesReadBackTheSame() throws Exception {
		for (Map.Entry<String, byte[]> e : files().entrySet()) {
			File f = dir.resolve("t." + e.getKey().toUpperCase()).toFile();
			Files.write(f.toPath(), e.getValue());
			AbstractColorTable t = ColorTableFactory.open(f);
			String ext = e.getKey();
			assertEquals(A, t.getColorAt(0), ext);
			assertEquals(B, t.getColorAt(t.getColorCount() - 1), ext);
			// The rgb file gets no name check; every other type expects the name from its contents
			// or, failing that, the base name "t".
			if (!ext.equals("rgb")) {
				assertEquals(Map.of("gpl", "two", "ggr", "grad", "svg", "ab").getOrDefault(ext, "t"), t.getName(), ext);
			}
			if (ext.equals("ggr") || ext.equals("svg")) {
				Color mid = t.getColorAt(128);
				// The middle sample's channels must add to within 6 of 765, so all three are close
				// to 255, because both gradients pass through white at 0.5.
				assertEquals(255 * 3, mid.getRed() + mid.getGreen() + mid.getBlue(), 6, ext);
			}
			File g = dir.resolve("saved." + ext).toFile();
			// A type that cannot be written signals it with UnsupportedOperationException and is
			// skipped for the round trip only.
			try {
				t.saveAs(g);
			} catch (UnsupportedOperationException exc) {
				continue;
			}
			AbstractColorTable u = ColorTableFactory.open(g);
			assertEquals(t.getColorCount(), u.getColorCount(), ext);
			for (int i = 0; i < t.getColorCount(); i++) {
				assertEquals(t.getColorAt(i), u.getColorAt(i), ext + " " + i);
			}
			assertEquals(t.getMinOutlierColor(), u.getMinOutlierColor(), ext);
			assertEquals(t.getMaxOutlierColor(), u.getMaxOutlierColor(), ext);
		}
		// Reopens the CPT written in the loop to check absolute values the loop only compared
		// between original and copy: 2 colors and the black and white outliers.
		AbstractColorTable cpt = ColorTableFactory.open(dir.resolve("t.CPT").toFile());
		assertEquals(2, cpt.getColorCount());
		assertEquals(Color.BLACK, cpt.getMinOutlierColor());
		assertEquals(Color.WHITE, cpt.getMaxOutlierColor());
		assertEquals(2, ColorTableFactory.open(dir.resolve("t.ACT").toFile()).getColorCount());
		// create takes the lower-case extension and reports the type in upper case.
		assertEquals("PA2", ColorTableFactory.create("pa2").getType());
	}

	@Test
	void continuousCptIsSampledAcrossItsRange() throws Exception {
		// HSV model: red (0-1-1) to blue (240-1-1), sampled into 256 entries.
		byte[] b = text("# COLOR_MODEL = HSV\n0 0 1 1 10 0 1 1\n10 0-1-1 20 240-1-1\n");
		// Samples over the range 0..20 put entry 120 at about 9.4, still inside the first segment,
		// whose ends are both red; entry 255 reaches 20, the blue end.
		AbstractColorTable t = ColorTableFactory.open(b, "cpt");
		assertEquals(256, t.getColorCount());
		assertEquals(Color.RED, t.getColorAt(0));
		assertEquals(Color.RED, t.getColorAt(120));
		assertEquals(Color.BLUE, t.getColorAt(255));
	}

	@Test
	void damagedFilesAndUnknownExtensionsAreRefused() throws Exception {
		// Each value is malformed for its type: binary files of the wrong length, a non-numeric
		// channel, a gradient announcing 3 segments with one short line, an SVG without a
		// gradient, and a CPT line of seven numbers.
		Map<String, byte[]> bad = Map.of(
				"pal", new byte[700],
				"act", new byte[800],
				"cwc", new byte[1000],
				"gpl", text("GIMP Palette\n200 ten 30\n"),
				"ggr", text("GIMP Gradient\n3\n0 0.5 1\n"),
				"svg", text("<svg xmlns=\"http://www.w3.org/2000/svg\"><rect/></svg>"),
				"cpt", text("0 200 10 1 5 120 250\n"));
		for (Map.Entry<String, byte[]> e : bad.entrySet()) {
			File f = dir.resolve("bad." + e.getKey()).toFile();
			Files.write(f.toPath(), e.getValue());
			assertThrows(ParseException.class, () -> ColorTableFactory.open(f), e.getKey());
		}
		// An unknown extension fails as ParseException when a File or URL is read, but as
		// IllegalArgumentException when the type is passed directly to open or create.
		File unknown = dir.resolve("table.xyz").toFile();
		Files.write(unknown.toPath(), new byte[768]);
		assertThrows(ParseException.class, () -> ColorTableFactory.open(unknown));
		assertThrows(ParseException.class, () -> ColorTableFactory.open(unknown.toURI().toURL()));
		assertThrows(IllegalArgumentException.class, () -> ColorTableFactory.open(new byte[768], "xyz"));
		assertThrows(IllegalArgumentException.class, () -> ColorTableFactory.create("xyz"));
	}
}
