package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * The Deakin Minimum-Error projection. It is a pseudocylindric projection in
 * which the poles become lines rather than points.
 */
public class DeakinMinimumError extends GlobalPseudocylindric
{
	/** Name of projection */
	public static final String PROJECTION_NAME = "Deakin Minimum-Error";

	private static final double PE_RATIO = 0.6329113924050632;

	// ratio of map height to map width
	private static final double AXES_RATIO = 0.5;

	// scaling terms computed in prepareScaling() and finishScaling()
	private double kTerm_;
	private double kPlus1_;
	private double nTerm_;
	private double mTerm_;
	private double mn_;
	private double invN_;
	private double invM_;
	private double invMN_;
	private double invMRS_;
	private double mnOverRS_;

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 */
	public DeakinMinimumError(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * Constructor to create projection.
	 *
	 * @param width the width in pixels of the projection
	 * @param height the height in pixels of the projection
	 * @param xmargin the x-margin in pixels to place around edge of projection
	 * @param ymargin the y-margin in pixels to place around edge of projection
	 */
	public DeakinMinimumError(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, 8,
			width, height, xmargin, ymargin,
			2.0, 1.0);
		autoscale();
	}

	@Override
	protected final void prepareScaling()
	{
		// k = PE_RATIO / (1 - PE_RATIO)
		kTerm_ = 1.7241379310344822;
		// kTerm_ is k. The pole lines are k/(k+1) of the equator's length, about 0.633.
		kPlus1_ = kTerm_ + 1;
		// With n = k*pi/2 + 1, alpha = pi/2 solves n*sin(phi) = k*alpha + sin(alpha) at phi =
		// pi/2. So alpha spans the same +/-pi/2 as phi.
		nTerm_ = kTerm_*HALF_PI + 1;
		mTerm_ = Math.sqrt(kPlus1_/nTerm_);

		mn_ = mTerm_*nTerm_;
		invN_ = 1. / nTerm_;
		invM_ = 1. / mTerm_;
		invMN_ = 1. / mn_;

		// The widest x is the equator at lambda = pi: pi*(k+1)/(m*n), about 2.693.
		double setMaxX = Math.PI*kPlus1_*invMN_;
		// Half of the width equals the true pole height m*pi/2 (about 1.346), because m*m*n = k+1.
		double setMaxY = AXES_RATIO*setMaxX;
		setMaxXYOverRS(setMaxX, setMaxY);
	}

	@Override
	protected final void finishScaling()
	{
		// These fold in invRS_, so they must be recomputed whenever invRS_ changes.
		invMRS_ = invM_*invRS_;
		mnOverRS_ = mn_ * invRS_;
	}

	/**
	 * Transforms lat/lon (degrees) point into x/y coordinates appropriate to
	 * this projection. It is guaranteed that matches {@link #transformXY2LL} for
	 * the valid range of lat/lon values.
	 *
	 * @param lon longitude coordinate in degrees of point to be transformed
	 * @param lat latitude coordinate in degrees of point to be transformed
	 * @return x/y coordinate (in pixels) of transformed point
	 * @throws IllegalArgumentException if the latitude {@literal is outside +/-90}
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if(Math.abs(lat) > 90)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

		double phi = Math.toRadians(lat);

		// find alpha that satisfies nsin(phi) = k*alpha + sin(alpha) via Newton-Raphson's method
		double p = nTerm_ * Math.sin(phi);
		// This start is exact at the equator and the poles, where alpha equals phi.
		double alpha = phi;
		for(int count = 0; count < 33; ++count)
		{
			double sina = Math.sin(alpha);
			double cosa = Math.cos(alpha);
			double f = kTerm_*alpha + sina - p;
			// fprime is k + cos(alpha), which is at least k - 1 > 0, so the step never divides by
			// zero.
			double fprime = kTerm_ + cosa;
			double dalpha = -f / fprime;
			alpha += dalpha;
			if(Math.abs(dalpha) < 1.e-5)
				break;
		}

		double lambda = lonToLambdaRad(lon);
		// At alpha = pi/2, x is still lambda*k/(m*n), so each pole becomes a line.
		double x = lambda * (kTerm_ + Math.cos(alpha)) * invMN_;
		double y = mTerm_ * alpha;

		// translate & scale to physical coordinates
		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;

		return new Point2D.Double(x, y);
	}

	/**
	 * Attempts to reverse transform an x/y coordinate to lat/lon coordinate.
	 *
	 * @param xx x-coord (using scaled pixels, with origin at upper-left)
	 * @param yy y-coord (using scaled pixels, with origin at upper-left)
	 * @return lat/lon coordinate corresponding to x/y value or <code>null</code>
	 *             if impossible to calculate
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		// translate x/y to origin at earth's center
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;

		// if x,y is off map, can't calculate
		if(Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;

		// y becomes alpha
		y *= invMRS_;
		double sina = Math.sin(y);
		// The inverse is closed form: alpha = y/(m*rS_) gives sin(phi) directly from the same
		// equation.
		double phi = Math.asin((kTerm_ * y + sina) * invN_);
		if(!(Math.abs(phi) <= HALF_PI))
			return null;

		// calc longitude from alpha & x
		double cosa = Math.cos(y);
		// This solves the x equation for lambda. The divisor k + cos(alpha) stays positive.
		double lambda = x * mnOverRS_ / (kTerm_ + cosa);
		if(Math.abs(lambda) > Math.PI)
			return null;

		phi = Math.toDegrees(phi);
		lambda = Math.toDegrees(lambda);
		lambda += lambdaC_;

		return new PointLL(lambda, phi);
	}

	/**
	 * Does the real work of calculating the inverse array for the subclass. The
	 * subclass must decide whether to calculate only one quadrant or to populate
	 * all four quadrants. The offsets into the quadrants are also decided by the subclass.
	 * <p>DeakinMinimumError calculates all four quadrants</p>
	 */
	@Override
	protected void calculateInverseArray()
	{
		// Only the quadrant of non-negative pixel centres is solved. set4SymmetricPoints gets
		// positive lon/lat and relies on the map's symmetry about both axes.
		synchronized(this)
		{
			// (See transformXY2LL for details on calculations below)
			for(int iy = 0; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				y *= invMRS_;
				double sina = Math.sin(y);
				double phi = Math.asin((kTerm_ * y + sina) * invN_);
				if(!(phi <= HALF_PI))
					break;
				phi = Math.toDegrees(phi);

				double cosa = Math.cos(y);
				// This per-row factor leaves one multiply per column.
				double mnOverRSPlusCosa = mnOverRS_ / (kTerm_ + cosa);

				for(int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					double lambda = x * mnOverRSPlusCosa;
					if(lambda > Math.PI)
						break;

					lambda = Math.toDegrees(lambda);
					set4SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}

}
