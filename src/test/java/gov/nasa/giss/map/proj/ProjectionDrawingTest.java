/*
 * Draws an overlay, a graticule and a border with each projection onto a white canvas, in pure
 * green, red and blue. It then counts pixels of each colour to show that each part was drawn.
 * Further tests check grid labels and point symbols, that the bottom border of a full-height map
 * is continuous, and that zoomed lobed maps still get a grid. A last test checks that a grid
 * spacing of 0 draws no lines.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.overlay.OutlineArea;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.overlay.OutlineSegment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Graticule (with labels), border and overlay paths with point symbols
 * are drawn; a grid spacing of 0 draws nothing.
 */
class ProjectionDrawingTest
{
	private static final int GRID = 0xff0000;
	private static final int BORDER = 0x0000ff;
	private static final int PATH = 0x00ff00;

	/**
	 * Holds two line segments and, because the third argument is true, a one-point point set at
	 * lon 20, lat -10.
	 */
	private static OutlineOverlay overlay()
	{
		OutlineOverlay o = new OutlineOverlay(new File("test.cno"));
		OutlineArea area = new OutlineArea();
		area.addSegment(new OutlineSegment(new double[] { -30, -10, 10, 30 },
			new double[] { 10, 20, 15, 25 }));
		area.addSegment(new OutlineSegment(new double[] { -3, 0, 3 }, new double[] { -2, 1, 2 }));
		area.addSegment(new OutlineSegment(new double[] { 20 }, new double[] { -10 }, true));
		o.addArea(area);
		return o;
	}

	/**
	 * No source image is set, so only the drawn features differ from white. The border is drawn
	 * last and so overwrites anything it overlaps.
	 */
	private static BufferedImage draw(AbstractProjection p, double spacing, boolean labels)
	{
		BufferedImage img = ProjTestSupport.blank();
		Graphics2D g = img.createGraphics();
		p.setPathStroke(new BasicStroke(1f));
		p.setPathColor(new Color(PATH));
		p.setPointSymbol(SymbolID.SQUARE, 8f);
		p.drawPath(g, overlay());
		p.setGridSpacing(spacing, spacing);
		p.setGridColor(new Color(GRID));
		p.setGridStroke(new BasicStroke(1f));
		p.setGridFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		p.setGridLabeled(labels);
		p.setGridLabelStep(1);
		p.drawGrid(g);
		p.setBorderColor(new Color(BORDER));
		p.setBorderStroke(new BasicStroke(1f));
		p.drawBorder(g);
		g.dispose();
		return img;
	}

	@Test
	void gridBorderAndOverlayAreDrawnForEveryProjection()
	{
		List<String> fails = new ArrayList<>();
		for (String name : ProjectionFactory.getProjectionNames())
		{
			AbstractProjection p = ProjTestSupport.create(name);
			BufferedImage img = draw(p, 30, true);
			if (ProjTestSupport.count(img, GRID) == 0 || ProjTestSupport.count(img, BORDER) == 0
				|| ProjTestSupport.count(img, PATH) == 0)
			{
				fails.add(name + ": grid " + ProjTestSupport.count(img, GRID) + ", border "
					+ ProjTestSupport.count(img, BORDER) + ", path " + ProjTestSupport.count(img, PATH));
			}
		}
		assertTrue(fails.isEmpty(), String.join("\n", fails));
	}

	@Test
	void labelsAndPointSymbolsAreDrawn()
	{
		AbstractProjection p = ProjTestSupport.create("Equirectangular");
		assertTrue(p.canLabelGrid());
		// Labels must add more than 50 grid-coloured pixels beyond the same grid drawn without
		// them.
		int plain = ProjTestSupport.count(draw(p, 30, false), GRID);
		BufferedImage img = draw(p, 30, true);
		assertTrue(ProjTestSupport.count(img, GRID) > plain + 50, "labels add grid-coloured text");
		// The single point of the point set carries a symbol about it.
		Point2D.Double xy = p.transformLL2XY(20, -10);
		int n = 0;
		// Scans an 11 by 11 window centred on the point, where the 8-pixel square symbol must
		// leave at least 8 path-coloured pixels.
		for (int y = (int) xy.y - 5; y <= (int) xy.y + 5; y++)
		{
			for (int x = (int) xy.x - 5; x <= (int) xy.x + 5; x++)
			{
				if ((img.getRGB(x, y) & 0xffffff) == PATH)
				{
					n++;
				}
			}
		}
		assertTrue(n >= 8, "symbol pixels: " + n);
	}

	@Test
	void borderOfAMapThatFillsTheAreaIsWhole()
	{
		// A 2:1 map at 800x400 with 5-pixel margins runs from row 5 to row 395, on the bottom
		// edge of the drawable area.
		AbstractProjection p = ProjTestSupport.create("Equirectangular");
		BufferedImage img = draw(p, 0, false);
		Point2D.Double sw = p.transformLL2XY(-150, -90);
		int bottom = 0;
		// Columns 100 to 699 make 600 columns. The break counts each column once if any of the
		// three rows around the south edge is border-coloured, so every column must be.
		for (int x = 100; x < 700; x++)
		{
			for (int y = (int) sw.y - 1; y <= (int) sw.y + 1; y++)
			{
				if ((img.getRGB(x, y) & 0xffffff) == BORDER)
				{
					bottom++;
					break;
				}
			}
		}
		assertEquals(600, bottom, "bottom edge pixels");
	}

	@Test
	void gridOfAZoomedLobedMapIsDrawn()
	{
		for (String name : new String[] { "Bartholomew Tetrahedral", "Hexafoliate Equidistant" })
		{
			AbstractProjection p = ProjTestSupport.create(name);
			// Zoomed in by 2, some grid lines must still land on the canvas.
			p.setZoom(2);
			assertTrue(ProjTestSupport.count(draw(p, 30, false), GRID) > 0, name);
		}
	}

	@Test
	void zeroGridSpacingDrawsNoLines()
	{
		AbstractProjection p = ProjTestSupport.create("Mollweide");
		// The preemptive timeout fails the test if drawing with spacing 0 does not return within 5
		// seconds.
		BufferedImage img = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> draw(p, 0, true));
		assertEquals(0, ProjTestSupport.count(img, GRID));
		assertTrue(ProjTestSupport.count(img, BORDER) > 0);
	}
}
