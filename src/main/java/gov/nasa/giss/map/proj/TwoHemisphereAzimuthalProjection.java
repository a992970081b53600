/*
 * Maps the globe onto two side-by-side discs. Lon/lat is first rotated so that the centre of
 * projection sits at 0/0. Rotated longitudes within 90 degrees of 0 go to the left disc; the rest
 * are shifted by 180 degrees and go to the right disc. The subclass supplies only the scale factor
 * k: the forward transform multiplies k by the equatorial azimuthal direction terms, and the
 * inverse goes from pixel radius to angular distance through getZRadForRho and back through the
 * rotator. finishScaling sets the disc radius and both disc centres, which transformXY2LL,
 * calculateInverseArray and drawBorderLines all read.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Base class of two-hemisphere azimuthal maps: two discs side by side, the
 * left one centred on the centre of projection and the right one on the point
 * 180 degrees of longitude away from it (in the frame rotated so that the
 * centre of projection is at lon/lat 0/0). Each disc shows its hemisphere in
 * the equatorial aspect of the azimuthal law that the subclass gives through
 * {@link #getKForLambdaPPhiP(double, double)}, with rho/R = k*sin z.
 */
public abstract class TwoHemisphereAzimuthalProjection extends AzimuthalProjection
{
	private double radiusFactor_;
	private double leftCX_;
	private double rightCX_;
	private LonLatRotator rotator_;

	/**
	 * @param name display name
	 * @param properties property bits
	 * @param w output width in pixels, margins included
	 * @param h output height in pixels, margins included
	 * @param xm left and right margin in pixels
	 * @param ym top and bottom margin in pixels
	 * @param radiusFactor radius of a hemisphere disc in units of the sphere radius
	 */
	public TwoHemisphereAzimuthalProjection(String name, int properties, int w, int h,
		int xm, int ym, double radiusFactor)
	{
		// The map is two discs wide and one disc high, hence a half-width of twice the radius
		// factor and a half-height of once the radius factor.
		super(name, properties, w, h, xm, ym, 2.0 * radiusFactor, radiusFactor);
		radiusFactor_ = radiusFactor;
		// The rotator starts from the centre set during superclass construction. autoscale is
		// called only after radiusFactor_ is assigned, and finishScaling reads that field.
		rotator_ = new LonLatRotator(lambdaC_, phiC_);
		autoscale();
	}

	/**
	 * @param lambdaPRad longitude from the hemisphere centre, radians
	 * @param phiPRad latitude from the hemisphere centre, radians
	 * @return k with rho/R = k*sin z (0 at the centre)
	 */
	protected abstract double getKForLambdaPPhiP(double lambdaPRad, double phiPRad);

	@Override
	protected double getKForCosZ(double cosZ)
	{
		// cosZ is clamped to [-1, 1] so that rounding just past 1 does not make acos return NaN.
		// The angular distance z is then passed as a longitude on the equator, where longitude
		// equals distance from the centre.
		return getKForLambdaPPhiP(Math.acos(Math.max(-1.0, Math.min(1.0, cosZ))), 0.0);
	}

	@Override
	public void setCenter(double lon, double lat)
	{
		super.setCenter(lon, lat);
		// Null while the superclass constructor runs.
		if (rotator_ != null)
		{
			rotator_.setAngles(lon, lat);
		}
	}

	@Override
	protected void finishScaling()
	{
		// The disc radius in pixels is the radius factor times rS_. Its square is kept for the
		// quick outside test in transformXY2LL.
		rhoBorder_ = radiusFactor_ * rS_;
		rhoBorder2_ = rhoBorder_ * rhoBorder_;
		// The two discs touch at outCenterX_. For example, with outCenterX_ 400 and rhoBorder_
		// 200, the centres are at 200 and 600.
		leftCX_ = outCenterX_ - rhoBorder_;
		rightCX_ = outCenterX_ + rhoBorder_;
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0].");
		}
		double[] p = rotator_.rotate(lon, lat);
		double lonP = p[0];
		double cx = leftCX_;
		// Example: a rotated longitude of 120 goes to the right disc as -60, and -150 goes there
		// as 30. Values in [-90, 90] stay on the left disc.
		if (lonP > 90.0)
		{
			lonP -= 180.0;
			cx = rightCX_;
		}
		else if (lonP < -90.0)
		{
			lonP += 180.0;
			cx = rightCX_;
		}
		double lambdaP = Math.toRadians(lonP);
		double phiP = Math.toRadians(p[1]);
		double k = getKForLambdaPPhiP(lambdaP, phiP);
		// A k that is NaN, infinite or negative marks a point the subclass cannot place, and null
		// tells the caller to skip it.
		if (Double.isNaN(k) || Double.isInfinite(k) || k < 0)
		{
			return null;
		}
		double x = k * Math.cos(phiP) * Math.sin(lambdaP);
		double y = k * Math.sin(phiP);
		// Screen y grows downward, hence outCenterY_ minus y.
		return new Point2D.Double(cx + x * rS_, outCenterY_ - y * rS_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		// Pixels left of the centre column belong to the left disc, the rest to the right disc.
		// The border test below then rejects corners that lie outside either disc.
		boolean left = xx < outCenterX_;
		double x = xx - (left ? leftCX_ : rightCX_);
		double y = outCenterY_ - yy;
		double rho2 = x * x + y * y;
		if (rho2 > rhoBorder2_)
		{
			return null;
		}
		double lambdaP = 0.0;
		double phiP = 0.0;
		// At the exact disc centre rho is zero and the divisions below would be undefined, so the
		// point stays at lambdaP = phiP = 0.
		if (rho2 > 0)
		{
			double rho = Math.sqrt(rho2);
			double z = getZRadForRho(rho);
			if (Double.isNaN(z))
			{
				return null;
			}
			double sinZ = Math.sin(z);
			// This is the equatorial azimuthal inverse with the centre at 0/0: sin phi = y sin z /
			// rho, clamped against rounding. atan2 still gives plus or minus 90 degrees at the
			// disc edge, where cos z is 0.
			phiP = Math.asin(Math.max(-1.0, Math.min(1.0, y * sinZ / rho)));
			lambdaP = Math.atan2(x * sinZ, rho * Math.cos(z));
		}
		// Adding 180 for the right disc undoes the shift made in transformLL2XYIgnoreMargins,
		// before the rotation is inverted.
		double lonP = Math.toDegrees(lambdaP) + (left ? 0.0 : 180.0);
		double[] ll = rotator_.inverse(lonP, Math.toDegrees(phiP));
		return new PointLL(ll[0], ll[1]);
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// The scan covers rows within r of the centre row, and columns from the left disc's
			// left edge to the right disc's right edge, clipped to the image. r is also capped at
			// the larger image side.
			int r = (int) Math.min(Math.ceil(rhoBorder_), Math.max(outWidth_, outHeight_));
			int x0 = Math.max(0, (int) Math.floor(leftCX_ - r));
			int x1 = Math.min(outWidth_, (int) Math.ceil(rightCX_ + r));
			int y0 = Math.max(0, outCenterY_ - r);
			int y1 = Math.min(outHeight_, outCenterY_ + r);
			for (int row = y0; row < y1; row++)
			{
				for (int col = x0; col < x1; col++)
				{
					// Pixel centres are sampled (hence the +0.5). Pixels outside both discs return
					// null and are left untouched.
					PointLL ll = transformXY2LL(col + 0.5, row + 0.5);
					if (ll != null)
					{
						setInversePoint(col, row, ll.getLon(), ll.getLat());
					}
				}
			}
		}
	}

	/**
	 * The outline is the two hemisphere circles.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		ProjectionUtils.drawEllipse(g, leftCX_, outCenterY_, rhoBorder_, rhoBorder_);
		ProjectionUtils.drawEllipse(g, rightCX_, outCenterY_, rhoBorder_, rhoBorder_);
	}
}
