/*
 * Checks DayNightMap's shading: full light within the bright angle of the subsolar point, a
 * twilight band beyond it, and night keeping a share set by the darkness. Runs once over a source
 * image, which must not change, and once over the default white whole globe.
 */
package gov.nasa.giss.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class DayNightMapTest
{
	private static int red(final BufferedImage img, final int x, final int y)
	{
		return (img.getRGB(x, y) >> 16) & 0xff;
	}

	@Test
	void darkensNightSideWithinBounds()
	{
		// source covers lon 0..180, lat 90..-90; the sun is over lon 0, lat 0
		BufferedImage src = new BufferedImage(180, 90, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 90; y++) {
			for (int x = 0; x < 180; x++) {
				src.setRGB(x, y, 0xc8c8c8);
			}
		}
		// 180 by 90 pixels over 180 by 180 degrees: each pixel is one degree wide and two tall,
		// and column x centres on lon x+0.5.
		DayNightMap dn = new DayNightMap(src, new LonLatBounds(0, 90, 180, -90), 180, 90);
		dn.setDarkness(75);
		dn.setSubsolarPoint(0, 0);
		// Bright angle 85 keeps lon 80.5 at full light, while 90.5 falls inside the twilight band
		// and 100.5 is already near the night value of 50.
		dn.setBrightAngle(85);
		BufferedImage out = dn.getMap();

		assertEquals(180, out.getWidth());
		assertEquals(90, out.getHeight());
		assertEquals(200, red(out, 0, 45));     // lon 0.5: day
		assertEquals(200, red(out, 80, 45));    // lon 80.5: still fully lit
		assertEquals(50, red(out, 179, 45));    // lon 179.5: full night, 25 % kept
		int dusk = red(out, 90, 45);            // lon 90.5: in the twilight band
		assertTrue(dusk > 50 && dusk < 200);
		assertTrue(red(out, 100, 45) < 55);     // lon 100.5: beyond the band
		assertEquals(200, red(src, 179, 45));   // the source is left alone

		// without a source: a white whole globe, night on the far side
		DayNightMap white = new DayNightMap(360, 180);
		// With darkness at 100 night keeps nothing; column 270 lit and column 90 dark with the sun
		// at lon 90 means the default globe's columns start at lon -180.
		white.setDarkness(150);                  // clamped to 100
		white.setSubsolarPoint(90, 0);
		BufferedImage w = white.getMap();
		assertEquals(255, red(w, 270, 90));
		assertEquals(0, red(w, 90, 90));
	}
}
