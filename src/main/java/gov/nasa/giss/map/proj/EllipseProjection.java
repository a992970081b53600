/*
 * Supplies the border for projections whose outline is an ellipse. Scaling, the transforms and the
 * quad-symmetric inverse table all come from QuadSymmetricProjection; this class only overrides
 * drawBorderLines to trace an ellipse about the output centre.
 */
package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base class of projections whose outline is an ellipse (or a circle) with
 * semi-axes xmRS_ and ymRS_ about the centre.
 */
public abstract class EllipseProjection extends QuadSymmetricProjection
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
	public EllipseProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
	}

	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		// xmRS_ and ymRS_ are pixel half-extents, the same ones the inverse transforms compare
		// pixel offsets against, so the ellipse follows the current scale and zoom with no extra
		// arithmetic.
		ProjectionUtils.drawEllipse(g, outCenterX_, outCenterY_, xmRS_, ymRS_);
	}
}
