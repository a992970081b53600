/*
 * Paints the shared globe image through every listed projection, and at least 106 names must be
 * listed. Each map must cover more than a tenth of the drawable area. At each sample point's
 * forward transform, the pixel must have that point's cell colour.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Every listed projection paints the source image, and the pixel at
 * the forward transform of a point shows the source colour of that point.
 */
class ProjectionPaintTest
{
	/**
	 * No coordinate is a multiple of 10, so each point lies inside a single colour cell rather
	 * than on a cell edge.
	 */
	private static final double[][] POINTS = {
		{ 2.5, 1.5 }, { -1.5, -2.5 }, { 15, 15 }, { -25, -15 }, { 35, 5 }, { -5, 35 }, { 95, -5 }, { -125, 45 }, { 155, -35 },
	};

	@Test
	void everyProjectionPaintsSourceColoursWhereItMapsPoints()
	{
		BufferedImage src = ProjTestSupport.sourceImage();
		String[] names = ProjectionFactory.getProjectionNames();
		assertTrue(names.length >= 106, "names listed: " + names.length);
		java.util.List<String> fails = new java.util.ArrayList<>();
		for (String name : names)
		{
			try
			{
			AbstractProjection p = ProjTestSupport.create(name);
			assertEquals(name, p.getName());
			p.setSourceImage(src);
			BufferedImage out = ProjTestSupport.paint(p);
			int white = ProjTestSupport.count(out, 0xffffff);
			// 790 by 390 gives 308100 drawable pixels, of which more than 30810 must be non-white.
			int area = (ProjTestSupport.W - 2 * ProjTestSupport.M) * (ProjTestSupport.H - 2 * ProjTestSupport.M);
			assertTrue(area - white > area / 10, name + ": only " + (area - white) + " source pixels");
			int checked = 0;
			for (double[] ll : POINTS)
			{
				Point2D.Double xy = p.transformLL2XY(ll[0], ll[1]);
				if (xy == null)
				{
					// Points the projection cannot show, with a null transform, are skipped, but
					// at least two must be checked.
					continue;
				}
				checked++;
				int rgb = out.getRGB((int) xy.x, (int) xy.y);
				assertEquals(Integer.toHexString(ProjTestSupport.cellColor(ll[0], ll[1])),
					Integer.toHexString(rgb), name + " at " + ll[0] + "," + ll[1]);
			}
			assertTrue(checked >= 2, name + ": only " + checked + " points on the map");
			}
			catch (AssertionError | RuntimeException e)
			{
				fails.add(e.toString());
			}
		}
		assertTrue(fails.isEmpty(), String.join("\n", fails));
	}
}
