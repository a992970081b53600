/*
 * Lets projections with mirror symmetry about the central meridian and the equator fill the
 * inverse array from one quadrant. A subclass computes lon/lat for a pixel offset to the right of
 * and above the output centre. set4SymmetricPoints then writes that point and its three
 * reflections through setInversePoint. The class also skips drawing the meridian 180 degrees from
 * the centre, leaving that line to the border.
 */
package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base class of projections that are symmetric about both the central
 * meridian and the equator, so the inverse array can be computed for one
 * quadrant and mirrored into the other three.
 */
public abstract class QuadSymmetricProjection extends AbstractProjection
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
	public QuadSymmetricProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
	}

	/**
	 * Store a point of the upper-right quadrant and its mirror images in the
	 * other three quadrants. Pixels outside the image are dropped one by one.
	 * @param ix column offset from the centre, &gt;= 0
	 * @param iy row offset from the centre (upwards), &gt;= 0
	 * @param lambda longitude relative to the centre, degrees
	 * @param phi latitude, degrees
	 */
	protected void set4SymmetricPoints(int ix, int iy, double lambda, double phi)
	{
		int colE = outCenterX_ + ix;
		// The west column and the north row sit one pixel further off (minus ix minus 1), so the
		// four quadrants tile without overlap. With outCenterX_ 100 and ix 0, east is column 100
		// and west is column 99.
		int colW = outCenterX_ - ix - 1;
		int rowN = outCenterY_ - iy - 1;
		int rowS = outCenterY_ + iy;
		setInversePoint(colE, rowN, lambdaC_ + lambda, phi);
		setInversePoint(colW, rowN, lambdaC_ - lambda, phi);
		setInversePoint(colE, rowS, lambdaC_ + lambda, -phi);
		setInversePoint(colW, rowS, lambdaC_ - lambda, -phi);
	}

	/**
	 * The meridian opposite the centre is the map edge, drawn by the border.
	 */
	@Override
	protected void drawMeridian(Graphics2D g, double lon, String label)
	{
		// The 179.99999 threshold treats a meridian within rounding of the antimeridian as that
		// meridian, so it is not drawn over the border.
		if (Math.abs(lonToLambda(lon)) > 179.99999)
		{
			return;
		}
		super.drawMeridian(g, lon, label);
	}
}
