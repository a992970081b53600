/*
 * Checks PsDocument and PsWriter output against Java2D itself. One scene is drawn through the
 * document's Graphics2D into an EPS file and directly into a BufferedImage; Ghostscript then
 * renders the EPS at 72 dpi and the two pictures are compared with a small color and position
 * tolerance. The header, bounding box, ending and ASCII-only content of the file are checked
 * first, so they run even when Ghostscript is missing; only the rendering comparison is skipped
 * then.
 */
package gov.nasa.giss.graphics.ps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PsDocumentTest {

	private static final int W = 240, H = 160;

	@TempDir
	Path dir;

	/** Lines, filled shapes, a clip, an image with a transparent column, and text. */
	private static void scene(Graphics2D g) {
		g.setColor(new Color(255, 255, 200));
		g.fillRect(0, 0, W, H);
		// The scaled drawing is done on a copy so its translate and scale of 2 do not reach later
		// drawing; the ellipse, for example, covers 10..70 by 10..50 on the page.
		Graphics2D c = (Graphics2D)g.create();
		c.translate(10, 10);
		c.scale(2, 2);
		c.setColor(Color.BLUE);
		c.fill(new Ellipse2D.Double(0, 0, 30, 20));
		c.setColor(Color.RED);
		c.fillPolygon(new Polygon(new int[] { 40, 60, 50 }, new int[] { 0, 0, 20 }, 3));
		c.setColor(new Color(0, 150, 0));
		// A 3-unit dashed stroke, 6 on and 4 off, drawn under the scale of 2, so width and dashes
		// must both grow to 6 and 12 on, 8 off on the page.
		c.setStroke(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 6, 4 }, 0));
		c.draw(new Line2D.Double(0, 30, 60, 30));
		c.dispose();
		g.setStroke(new BasicStroke(5));
		g.setColor(Color.MAGENTA);
		g.drawLine(150, 10, 230, 60);
		// The clip cuts the large fill down to the 30x30 square at (150,80); it is reset to the
		// whole page so the image and text draw in full.
		g.setClip(150, 80, 30, 30);
		g.setColor(Color.CYAN);
		g.fillRect(100, 60, 200, 200);
		g.setClip(0, 0, W, H);
		BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 30; x++) {
				// Columns 20..24 are fully transparent, the left 15 and the remaining columns take
				// two opaque colors, and the bottom 10 rows change by XOR with 0x404040, so
				// transparency and all four color blocks must come out right.
				img.setRGB(x, y, x >= 20 && x < 25 ? 0 : (x < 15 ? 0xFFFF8000 : 0xFF0080FF) ^ (y < 10 ? 0 : 0x404040));
			}
		}
		// Scaled by 2 into 60x40 at (20,90), the box the image check at the end covers: 20..80 by
		// 90..130.
		g.drawImage(img, 20, 90, 60, 40, null);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString("Ps", 100, 140);
	}

	/** Share of pixels of a inside the box that no pixel of b within one pixel matches. */
	private static double mismatch(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
		int bad = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				boolean ok = false;
				// The neighbour search stays inside the page, so edge pixels compare against fewer
				// neighbours; a pixel matches when every channel differs by less than 48.
				for (int j = Math.max(0, y - 1); j <= Math.min(H - 1, y + 1) && !ok; j++) {
					for (int i = Math.max(0, x - 1); i <= Math.min(W - 1, x + 1) && !ok; i++) {
						int p = a.getRGB(x, y), q = b.getRGB(i, j);
						ok = Math.abs((p >> 16 & 255) - (q >> 16 & 255)) < 48
								&& Math.abs((p >> 8 & 255) - (q >> 8 & 255)) < 48 && Math.abs((p & 255) - (q & 255)) < 48;
					}
				}
				bad += ok ? 0 : 1;
			}
		}
		// A fraction of the box: 0.005 over the whole 240x160 page allows 192 bad pixels.
		return bad/(double)((x1 - x0)*(y1 - y0));
	}

	private static boolean hasGhostscript() {
		try {
			// Any failure to start gs, such as it not being on the path, counts as not installed.
			return new ProcessBuilder("gs", "--version").start().waitFor() == 0;
		} catch (Exception exc) {
			return false;
		}
	}

	@Test
	void epsOfLinesShapesImageAndTextRendersAsJava2DDoes() throws Exception {
		File eps = dir.resolve("scene.eps").toFile();
		PsDocument doc = new PsDocument(W, H);
		doc.setTitle("scene");
		// Constructing the writer with the document and the file is all the test does with it; the
		// file is read back only after the document is closed.
		new PsWriter(doc, eps);
		doc.open();
		Graphics2D g = doc.createGraphics(true);
		scene(g);
		g.dispose();
		doc.close();

		String ps = Files.readString(eps.toPath());
		assertTrue(ps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		assertTrue(ps.contains("%%BoundingBox: 0 0 240 160"));
		assertTrue(ps.endsWith("showpage\n%%EOF\n"));
		// Every character must be below 128, so the file is plain ASCII throughout, image data
		// included.
		assertTrue(ps.chars().allMatch(ch -> ch < 128));

		BufferedImage ref = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D r = ref.createGraphics();
		scene(r);
		r.dispose();

		// From here on a missing Ghostscript skips the test rather than failing it.
		assumeTrue(hasGhostscript(), "Ghostscript (gs) not installed");
		File png = dir.resolve("scene.png").toFile();
		// At 72 dpi one point is one pixel, so the page renders to 240x160 like the reference;
		// -dEPSCrop crops to the bounding box, and alpha bits of 1 turn off antialiasing so edges
		// stay hard.
		Process p = new ProcessBuilder("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-dEPSCrop",
				"-sDEVICE=png16m", "-r72", "-dTextAlphaBits=1", "-dGraphicsAlphaBits=1",
				"-sOutputFile=" + png, eps.getPath()).redirectErrorStream(true).start();
		// The output is read to the end before waiting, so a full pipe cannot stall gs, and it
		// becomes the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		BufferedImage got = ImageIO.read(png);
		assertEquals(W, got.getWidth());
		assertEquals(H, got.getHeight());
		// Both ways: nothing missing and nothing extra, overall and in the text and image.
		assertTrue(mismatch(got, ref, 0, 0, W, H) < 0.005);
		assertTrue(mismatch(ref, got, 0, 0, W, H) < 0.005);
		// The text and image boxes allow 2 % but of a much smaller area, about 35 and 48 pixels,
		// so a missing glyph or image column still fails.
		assertTrue(mismatch(ref, got, 100, 110, 150, 145) < 0.02);
		assertTrue(mismatch(ref, got, 20, 90, 80, 130) < 0.02);
	}
}
