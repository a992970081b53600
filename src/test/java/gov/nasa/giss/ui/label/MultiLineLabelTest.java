/*
 * Checks that MultiLineLabel splits its text at newlines, sizes itself to the widest line times
 * the number of lines, and paints each line in its own band of one font height. The label is
 * painted onto a white image, and inked scans pixel bands for anything that is not white.
 */
package gov.nasa.giss.ui.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MultiLineLabelTest {

	@Test
	void showsEachLineOnItsOwnRow() {
		MultiLineLabel label = new MultiLineLabel("What are the edges\nof the\ninput map?");
		FontMetrics fm = label.getFontMetrics(label.getFont());
		Dimension d = label.getPreferredSize();
		assertEquals(3 * fm.getHeight(), d.height);
		assertEquals(fm.stringWidth("What are the edges"), d.width);

		label.setSize(d);
		BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, d.width, d.height);
		label.setForeground(Color.BLACK);
		label.paint(g);
		g.dispose();
		// Every line band has ink; the second line is short, so its right part stays blank
		for (int line = 0; line < 3; line++) {
			assertTrue(inked(img, 0, img.getWidth(), line * fm.getHeight(), (line + 1) * fm.getHeight()), "line " + line);
		}
		// Scanning starts 2 pixels past the end of the second line's text.
		int shortEnd = fm.stringWidth("of the") + 2;
		assertTrue(!inked(img, shortEnd, img.getWidth(), fm.getHeight(), 2 * fm.getHeight()));
	}

	/**
	 * Scans the half-open rectangle [x0, x1) by [y0, y1); the alpha byte is masked off, so only
	 * the RGB value counts as ink.
	 */
	private static boolean inked(BufferedImage img, int x0, int x1, int y0, int y1) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) return true;
			}
		}
		return false;
	}
}
