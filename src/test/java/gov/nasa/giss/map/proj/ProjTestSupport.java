/*
 * Shared helpers for the projection tests. They provide projections at 800 by 400 with 5-pixel
 * margins, a synthetic globe image whose colour encodes each 10-degree cell, white canvases to
 * paint on, and a pixel counter that compares RGB only.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.ProjectionFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Shared fixtures: projections at a typical size and an equirectangular source
 * image whose colour tells the 10-degree cell of each point.
 */
final class ProjTestSupport
{
	static final int W = 800;
	static final int H = 400;
	static final int M = 5;

	private ProjTestSupport()
	{
	}

	static AbstractProjection create(String name)
	{
		return ProjectionFactory.create(name, W, H, M, M);
	}

	/** Colour of the 10-degree cell holding lon/lat (opaque, never white). */
	static int cellColor(double lon, double lat)
	{
		// Shifts longitude to start at -180 and wraps it into [0, 360). Adding 360 before the
		// second % covers Java's negative remainders, so lon -190 gives -10, then 350, which is
		// cell 35.
		double l = ((lon + 180.0) % 360.0 + 360.0) % 360.0;
		int i = (int) (l / 10.0);
		// Rows count down from the north pole; lat -90 would give 18, so it is clamped to the last
		// row, 17.
		int j = Math.min(17, (int) ((90.0 - lat) / 10.0));
		// Blue is fixed at 0x40, so no cell is white. For example, lon 2.5, lat 1.5 gives i 18 and
		// j 8, which means red 126 and green 112.
		return 0xff000000 | (i * 7) << 16 | (j * 14) << 8 | 0x40;
	}

	/** Whole-globe source image, one pixel per degree. */
	static BufferedImage sourceImage()
	{
		BufferedImage img = new BufferedImage(360, 180, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 180; y++)
		{
			for (int x = 0; x < 360; x++)
			{
				// Each pixel takes the colour of its centre, half a degree in from its edges.
				img.setRGB(x, y, cellColor(-180.0 + x + 0.5, 90.0 - y - 0.5));
			}
		}
		return img;
	}

	static BufferedImage blank()
	{
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.dispose();
		return img;
	}

	static BufferedImage paint(AbstractProjection p)
	{
		BufferedImage img = blank();
		Graphics2D g = img.createGraphics();
		p.paintMap(g);
		g.dispose();
		return img;
	}

	static int count(BufferedImage img, int rgb)
	{
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
		{
			for (int x = 0; x < img.getWidth(); x++)
			{
				// Alpha is masked off, so ARGB and opaque RGB values compare equal.
				if ((img.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff))
				{
					n++;
				}
			}
		}
		return n;
	}
}
