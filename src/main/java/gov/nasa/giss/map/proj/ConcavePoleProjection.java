/*
 * Draws the outline of global projections as the two edge meridians plus the two pole lines.
 * Everything else, including the mirrored inverse array, comes from QuadSymmetricProjection; only
 * the border drawing is replaced here.
 */
package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base class of global projections whose poles are curved lines: the outline
 * is the pair of edge meridians and the two pole lines.
 */
public abstract class ConcavePoleProjection extends QuadSymmetricProjection
{
	/**
	 * @param name display name
	 * @param properties property bits
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 * @param maxXOverRS half-width of the map in units of the sphere radius
	 * @param maxYOverRS half-height of the map in units of the sphere radius
	 */
	public ConcavePoleProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
	}

	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		drawEdgeMeridians(g);
		drawPoleLines(g);
	}
}
