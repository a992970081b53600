/*
 * Maps latitude and longitude to pixels and back for azimuthal projections centred at any
 * latitude, while the subclass supplies only the radial law. The forward path gets cos z from the
 * centre by the spherical law of cosines, asks getKForCosZ for k, and scales the result by rS_.
 * The inverse path in inverseLambdaPhi turns a pixel offset into rho, asks getZRadForRho for z,
 * and solves for latitude and relative longitude. transformXY2LL and the mirrored fill of the
 * inverse array both use it. rhoBorder2_ must be kept equal to the square of rhoBorder_, because
 * the inverse tests only the square.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Base class of azimuthal projections in any (oblique) aspect. A subclass
 * gives the radial law through {@link #getKForCosZ(double)}, with rho/R = k*sin z
 * for a point at angular distance z from the centre, and its inverse
 * {@link #getZRadForRho(double)}. The visible map is the disc of radius
 * rhoBorder_ pixels (set by the subclass in finishScaling).
 * <p>
 * Optional parameters: the clip angle (angular radius of the view) and the
 * corner fill (the scale still follows the clip angle, but the disc grows to
 * fill the corners of the view).
 */
public abstract class AzimuthalProjection extends BiSymmetricProjection
{
	/** Smallest clip angle, degrees. */
	private static final double MIN_CLIP_ANGLE = 1.0;

	/** Clip angle, degrees. */
	protected double clipAngle_;
	/** Clip angle, radians. */
	protected double clipAngleRad_;
	/** Whether the corners of the view are filled. */
	protected boolean fillCorners_;
	/** Radius of the visible disc in pixels. */
	protected double rhoBorder_;
	/** rhoBorder_ squared. */
	protected double rhoBorder2_;

	private ProjDoubleParameter clipParam_;
	private ProjBooleanParameter fillParam_;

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
	public AzimuthalProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		super(name, properties, width, height, xmargin, ymargin, maxXOverRS, maxYOverRS);
		// The view defaults to a hemisphere (90°, which is π/2 radians) unless a non-zero clip
		// angle was already set while the superclass constructor ran.
		if (clipAngle_ == 0)
		{
			clipAngle_ = 90.0;
			clipAngleRad_ = 0.5 * Math.PI;
		}
	}

	/**
	 * @param cosZ cosine of the angular distance from the centre
	 * @return k with rho/R = k*sin z, or -1 if the point is not shown
	 */
	protected abstract double getKForCosZ(double cosZ);

	/**
	 * @param rho distance from the centre in pixels
	 * @return angular distance from the centre in radians (NaN if none)
	 */
	protected abstract double getZRadForRho(double rho);

	/**
	 * Add the clip angle parameter (degrees).
	 * @param dflt default clip angle
	 * @param max largest clip angle
	 * @param maxInclusive whether the largest angle itself is allowed
	 */
	protected void addClipAngleParameter(double dflt, double max, boolean maxInclusive)
	{
		// The lower bound is min(1, dflt), so a default below one degree still lies in its own
		// range; a dflt of 0.5 gives the range [0.5, max].
		clipParam_ = new ProjDoubleParameter(
			"Angular radius of the view about the center", "Clip angle", "\u00b0",
			dflt, Math.min(MIN_CLIP_ANGLE, dflt), max, true, maxInclusive);
		addParameter(clipParam_);
		// The fields are set directly with no autoscale, so they match the parameter's initial
		// value.
		clipAngle_ = dflt;
		clipAngleRad_ = Math.toRadians(dflt);
	}

	/**
	 * Add the corner fill parameter (off by default).
	 */
	protected void addAzimuthalFillParameter()
	{
		fillParam_ = new ProjBooleanParameter(
			"Fill the corners of the view beyond the clip angle", "Fill corners", false);
		addParameter(fillParam_);
	}

	/**
	 * @return the clip angle parameter, or null if the projection has none
	 */
	public ProjDoubleParameter getClipAngleParameter()
	{
		return clipParam_;
	}

	/**
	 * @param angle clip angle in degrees
	 */
	public void setClipAngle(double angle)
	{
		clipAngle_ = angle;
		// Degrees and radians are kept in step, so code that reads either field sees the same
		// angle.
		clipAngleRad_ = Math.toRadians(angle);
		autoscale();
	}

	/**
	 * @param fill whether to fill the corners of the view
	 */
	public void setAzimuthalFill(boolean fill)
	{
		fillCorners_ = fill;
		autoscale();
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		// A null event or a null source refreshes both parameters. Each setter already calls
		// autoscale, so the last call rescales even when the event came from some other parameter.
		Object p = e == null ? null : e.getSource();
		if (clipParam_ != null && (p == null || p == clipParam_))
		{
			setClipAngle(clipParam_.getValue());
		}
		if (fillParam_ != null && (p == null || p == fillParam_))
		{
			setAzimuthalFill(fillParam_.isSelected());
		}
		autoscale();
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0].");
		}
		double lambda = lonToLambdaRad(lon);
		double phi = Math.toRadians(lat);
		double sinPhiC = Math.sin(phiCRad_);
		double cosPhiC = Math.cos(phiCRad_);
		double sinPhi = Math.sin(phi);
		double cosPhi = Math.cos(phi);
		double cosLambda = Math.cos(lambda);
		// cos z is the cosine of the great-circle distance from the centre. With the centre on the
		// equator and a point on the equator 90° east, cosZ = 0, so z = 90°.
		double cosZ = sinPhiC * sinPhi + cosPhiC * cosPhi * cosLambda;
		// The centre itself, or rounding slightly above 1, has sin z = 0. There k may be
		// undefined, so the centre pixel is returned directly.
		if (cosZ >= 1.0)
		{
			return new Point2D.Double(outCenterX_, outCenterY_);
		}
		double k = getKForCosZ(cosZ);
		// The negated test also rejects NaN, so -1, NaN and infinity all mean the point is off the
		// map.
		if (!(k >= 0) || Double.isInfinite(k))
		{
			return null;
		}
		double x = k * cosPhi * Math.sin(lambda);
		double y = k * (cosPhiC * sinPhi - sinPhiC * cosPhi * cosLambda);
		// x and y are in sphere radii. They are scaled by rS_, and y is subtracted because pixel
		// rows grow downward.
		return new Point2D.Double(outCenterX_ + x * rS_, outCenterY_ - y * rS_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		// Flips to an upward y, as inverseLambdaPhi expects.
		double y = outCenterY_ - yy;
		double[] ll = inverseLambdaPhi(x, y);
		if (ll == null)
		{
			return null;
		}
		// The centre longitude is added back here; the sum is not wrapped to any range.
		return new PointLL(lambdaC_ + ll[0], ll[1]);
	}

	/**
	 * @param x pixel offset from the centre, right
	 * @param y pixel offset from the centre, up
	 * @return {lambda, phi} in degrees (lambda relative to the centre), or null
	 */
	private double[] inverseLambdaPhi(double x, double y)
	{
		double rho2 = x * x + y * y;
		// Comparing squares rejects points outside the disc without a square root.
		if (rho2 > rhoBorder2_)
		{
			return null;
		}
		// At the centre, rho is 0 and the formulas below divide by it, so the centre latitude is
		// returned directly.
		if (rho2 == 0)
		{
			return new double[] { 0.0, phiC_ };
		}
		double rho = Math.sqrt(rho2);
		double z = getZRadForRho(rho);
		if (Double.isNaN(z))
		{
			return null;
		}
		double sinZ = Math.sin(z);
		double cosZ = Math.cos(z);
		double sinPhiC = Math.sin(phiCRad_);
		double cosPhiC = Math.cos(phiCRad_);
		double s = cosZ * sinPhiC + y * sinZ * cosPhiC / rho;
		// The clamp keeps asin from returning NaN when rounding pushes s just past ±1. With the
		// centre at the north pole (sinPhiC = 1, cosPhiC = 0), s = cos z, so phi = 90° − z.
		double phi = Math.asin(Math.max(-1.0, Math.min(1.0, s)));
		// With the centre at the pole, this reduces to atan2(x, −y), so a point straight below the
		// centre gets lambda 0.
		double lambda = Math.atan2(x * sinZ, rho * cosPhiC * cosZ - y * sinPhiC * sinZ);
		return new double[] { Math.toDegrees(lambda), Math.toDegrees(phi) };
	}

	/**
	 * Computes the right half of the visible disc and mirrors it about the
	 * central meridian.
	 */
	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// The scan radius is capped by the larger image dimension, so a huge disc at a small
			// clip angle does not loop far past the image.
			int r = (int) Math.min(Math.ceil(rhoBorder_), Math.max(outWidth_, outHeight_));
			if (r <= 0)
			{
				return;
			}
			// Limits are the columns to the right of the centre, the rows above it (iyMax) and the
			// rows below it (iyMin, negative). The scan only visits pixels inside the image.
			int ixMax = Math.min(r, outWidth_ - outCenterX_);
			int iyMax = Math.min(r, outCenterY_);
			int iyMin = -Math.min(r, outHeight_ - outCenterY_);
			for (int iy = iyMin; iy < iyMax; iy++)
			{
				// Each pixel is sampled at its centre, half a pixel from its integer offset.
				double y = iy + 0.5;
				for (int ix = 0; ix < ixMax; ix++)
				{
					// Only the right half is computed. set2SymmetricPoints writes the mirror pixel
					// with negated lambda.
					double[] ll = inverseLambdaPhi(ix + 0.5, y);
					if (ll != null)
					{
						set2SymmetricPoints(ix, iy, ll[0], ll[1]);
					}
				}
			}
		}
	}

	/**
	 * The outline is the circle of radius rhoBorder_.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		// The outline is the circle of radius rhoBorder_ about the output centre, the same disc
		// that inverseLambdaPhi accepts.
		ProjectionUtils.drawEllipse(g, outCenterX_, outCenterY_, rhoBorder_, rhoBorder_);
	}
}
