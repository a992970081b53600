/*
 * Provides the helper that writes an inverse-array pixel and its mirror across the central
 * meridian, so subclasses need to scan only the right half of the image.
 */
package gov.nasa.giss.map.proj;

/**
 * Base class of projections that are symmetric about the central meridian,
 * so the inverse array can be computed for the right half and mirrored.
 */
public abstract class BiSymmetricProjection extends AbstractProjection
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
	public BiSymmetricProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
	}

	/**
	 * Store a point of the right half and its mirror image in the left half.
	 * @param ix column offset from the centre, &gt;= 0
	 * @param iy row offset from the centre (upwards), any sign
	 * @param lambda longitude relative to the centre, degrees
	 * @param phi latitude, degrees
	 */
	protected void set2SymmetricPoints(int ix, int iy, double lambda, double phi)
	{
		// iy counts upward from the centre line, so iy = 0 lands on row outCenterY_ − 1 and iy =
		// −1 on row outCenterY_.
		int row = outCenterY_ - iy - 1;
		setInversePoint(outCenterX_ + ix, row, lambdaC_ + lambda, phi);
		// The mirror column is outCenterX_ − ix − 1, so ix = 0 fills columns outCenterX_ and
		// outCenterX_ − 1 and no column is written twice. Longitude is reflected about lambdaC_.
		setInversePoint(outCenterX_ - ix - 1, row, lambdaC_ - lambda, phi);
	}
}
