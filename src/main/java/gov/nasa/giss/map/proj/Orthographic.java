/*
 * Implements the orthographic view on top of AzimuthalProjection, which handles the azimuthal
 * geometry and calls back here for the scale, the visibility test and the inverse radial formula.
 * prepareScaling sizes the disc from the clip angle, and finishScaling fixes the border circle and
 * cosBorder_. getKForCosZ then rejects points beyond that border, and getZRadForRho inverts rho =
 * R sin z.
 */
package gov.nasa.giss.map.proj;

/**
 * Orthographic azimuthal projection: the globe as seen from infinitely far
 * away, rho = R*sin z. The clip angle (at most 90 degrees) sets the view.
 */
public class Orthographic extends AzimuthalProjection
{
	/** Name of this projection. */
	public static final String PROJECTION_NAME = "Orthographic";

	/** Properties: azimuthal, recenterable in latitude. */
	public static final int PROPERTIES = 2097216;

	private static final double DEFAULT_CLIP_ANGLE = 90.0;
	private static final double MAX_CLIP_ANGLE = 90.0;

	/** Cosine of the angular radius of the visible disc. */
	private double cosBorder_;

	/**
	 * @param width output width in pixels
	 * @param height output height in pixels
	 */
	public Orthographic(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 */
	public Orthographic(int width, int height, int xmargin, int ymargin)
	{
		// The half-extents of 1 by 1 sphere radius cover the full hemisphere; prepareScaling
		// narrows them once the clip angle is known.
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 1, 1);
		addClipAngleParameter(DEFAULT_CLIP_ANGLE, MAX_CLIP_ANGLE, true);
		addAzimuthalFillParameter();
		// Called with null once both parameters exist, so the clip angle and fill settings take
		// effect before first use.
		parameterChanged(null);
	}

	@Override
	protected final void prepareScaling()
	{
		// The clip angle is capped at 90 degrees, past which sin would shrink the disc again, and
		// a clip of zero or less falls back to the full radius. Example: a clip of 60 degrees
		// gives a half-extent of sin 60 ≈ 0.866 R.
		double clip = Math.min(clipAngleRad_, 0.5 * Math.PI);
		setMaxXYOverRS(clip > 0 ? Math.sin(clip) : 1.0);
	}

	@Override
	protected final void finishScaling()
	{
		// With corner filling the disc shows the whole hemisphere.
		double border = fillCorners_ ? 0.5 * Math.PI : Math.min(clipAngleRad_, 0.5 * Math.PI);
		// The negated test also catches NaN, which then reverts to the full hemisphere.
		if (!(border > 0))
		{
			border = 0.5 * Math.PI;
		}
		cosBorder_ = Math.cos(border);
		rhoBorder_ = Math.sin(border) * rS_;
		rhoBorder2_ = rhoBorder_ * rhoBorder_;
	}

	@Override
	protected double getKForCosZ(double cosZ)
	{
		// A point is hidden (-1) when cos z is below cosBorder_; the 1e-12 slack keeps points
		// lying exactly on the border visible, and everything else gets 1.
		return cosZ < cosBorder_ - 1.0e-12 ? -1 : 1;
	}

	@Override
	protected double getZRadForRho(double rho)
	{
		// rho/R is clamped to 1, so a pixel a rounding error outside the disc gives z = 90 degrees
		// rather than NaN from asin.
		return Math.asin(Math.min(1.0, rho * invRS_));
	}
}
