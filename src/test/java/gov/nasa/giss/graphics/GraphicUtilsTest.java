/*
 * Checks that GraphicUtils draws a circular arc through three points, bending through the middle
 * one, in both call forms and with its ends in either order, by drawing white on a black image and
 * probing pixels near the circle.
 */
package gov.nasa.giss.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GraphicUtilsTest {

	private static boolean inked(BufferedImage img, int x, int y) {
		// Looks at a 5x5 square around the point, so a curve landing a pixel or two off still
		// counts; any pixel with a non-zero color is ink.
		for (int i = x - 2; i <= x + 2; i++) {
			for (int j = y - 2; j <= y + 2; j++) {
				if ((img.getRGB(i, j) & 0xFFFFFF) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void circularArcRunsThroughItsMiddlePoint() {
		// Circle of radius 40 about (50,50). The arc from the top through the left to the right
		// is three quarters of the circle; the top-right quarter must stay blank.
		for (boolean reversed : new boolean[] {false, true}) {
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(2f));
			Point2D.Double top = new Point2D.Double(50, 10);
			Point2D.Double right = new Point2D.Double(90, 50);
			if (reversed) {
				// The six numbers hold the same three points with the ends swapped, so the arc
				// must come out the same whichever end comes first.
				GraphicUtils.drawCircularArc(g, 90, 50, 10, 50, 50, 10);
			} else {
				GraphicUtils.drawCircularArc(g, top, new Point2D.Double(10, 50), right);
			}
			// A null end draws nothing rather than failing.
			GraphicUtils.drawLine(g, null, right);
			g.dispose();
			assertEquals(true, inked(img, 10, 50));
			assertEquals(true, inked(img, 50, 90));
			// (78,22) lies on the circle halfway between top and right, about 39.6 from the
			// centre, so an arc taking the short way round would ink it.
			assertEquals(false, inked(img, 78, 22));
		}
	}
}
