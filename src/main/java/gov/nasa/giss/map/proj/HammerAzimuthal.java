package gov.nasa.giss.map.proj;

/**
 * The Hammer azimuthal perspective projection, with an adjustable "perspective"
 * parameter derived from the clip angle.
 */
public class HammerAzimuthal extends AzimuthalProjection {

	/**
	 * The name of this projection
	 * 
	 */
	public static final String PROJECTION_NAME = "Hammer Azimuthal";

	/**
	 * Properties of this projection
	 * 
	 */
	public final static int PROPERTIES = 2097216;

	/**
	 * The default (and minimum) clip angle, measured along a great circle from the
	 * center point: [degrees].
	 */
	private static final double DEFAULT_CLIP_ANGLE = 90;

	/**
	 * The maximum clip angle, measured along a great circle from the center
	 * point: [degrees]
	 */
	private static final double MAX_CLIP_ANGLE = 137;

	/**
	 * Matches prepareScaling at the default 90 degree clip angle: 4*cos^2(22.5 deg) - 1 = 2.414.
	 */
	private double dPerspective_ = 2.414213562373095;
	private double radiusFactor_; // Ratio of max rho to rS_
	private double cosBorder_;

	/**
	 * Construct a Hammer Azimuthal projection to the desired width and height.  The default
	 * clip angle is 90 degrees.
	 * @param width the output image width
	 * @param height the output image width
	 */
	public HammerAzimuthal(int width, int height) {
		this(width, height, 0, 0);
	}

	/**
	 * Construct a Hammer Azimuthal projection to the desired width and height.  The default
	 * clip angle is the minimum (90 degrees).
	 * @param width the output image width
	 * @param height the output image width
	 * @param xMargin the x-direction margin width
	 * @param yMargin the y-direction margin width
	 */
	public HammerAzimuthal(int width, int height, int xMargin, int yMargin) {
		// Max x and y over rS_ of 1 match radiusFactor_ at 90 degrees: 2.414*sin(90)/(2.414 +
		// cos(90)) = 1.
		super(PROJECTION_NAME, PROPERTIES, width, height, xMargin, yMargin, 1, 1);
		addClipAngleParameter(DEFAULT_CLIP_ANGLE, MAX_CLIP_ANGLE, true);
		addAzimuthalFillParameter();
		// parameterChanged runs the scaling, which reads the parameters added above.
		parameterChanged(null); // Must be last
	}

	@Override
	protected void prepareScaling() {
		double cosROver4 = Math.cos(0.25 * clipAngleRad_);
		double d = 4 * cosROver4 * cosROver4;
		dPerspective_ = d - 1;
		double cosZ = Math.cos(clipAngleRad_);
		double sinZ = Math.sin(clipAngleRad_);
		// Radius of the clip circle over rS_, k(z)*sin(z) at z = clip angle.
		radiusFactor_ = dPerspective_ * sinZ / (dPerspective_ + cosZ);
		setMaxXYOverRS(radiusFactor_);
	}

	/**
	 * Here the clip (or fill) angle is used to calculate the border radius and
	 * the cosine of the border angle.
	 */
	@Override
	protected final void finishScaling() {
		// With corner filling the border angle is the clip angle, but never less than 90 degrees.
		if (fillCorners_) {
			// Min radius is 90 if globe filling algorithm
			double maxRadius = Math.max(DEFAULT_CLIP_ANGLE, clipAngle_);
			double maxRadiusRad = Math.toRadians(maxRadius);
			double cosMaxRad = Math.cos(maxRadiusRad);
			double sinMaxRad = Math.sin(maxRadiusRad);
			double k = dPerspective_ / (dPerspective_ + cosMaxRad);
			rhoBorder_ = k * sinMaxRad * rS_;
			cosBorder_ = cosMaxRad;
		} else {
			rhoBorder_ = radiusFactor_* rS_;
			cosBorder_ = Math.cos(clipAngleRad_);
		}
		rhoBorder2_ = rhoBorder_ * rhoBorder_;
	}

	/**
	 * Get the k-scale value given the cosine of the angular distance
	 * from the center point. If the angular distance is outside the
	 * visible range, return -1.
	 * 
	 * @param cosZ cos(z) where z is the angular distance 
	 * from the center point.
	 * @return the k-scale value, or -1 if the point is outside the border
	 */
	@Override
	protected double getKForCosZ(double cosZ) {
		// Points beyond the border angle have a smaller cosZ and are rejected.
		if (cosZ < cosBorder_) {
			return -1;
		}
		// At the center, cosZ = 1, so with d = 2.414, k = 2.414/3.414, about 0.707.
		return dPerspective_ / (dPerspective_ + cosZ);
	}

	/**
	 * Get the angular distance (radians) given the distance from the center.
	 * 
	 * @param rho distance from the center point
	 * @return angular distance (radians) from the center point
	 */
	@Override
	protected final double getZRadForRho(double rho) {
		double rhoOverRS = rho * invRS_;

		// Solve for dist by Newton-Raphson iteration:
		double dOverRho = dPerspective_ / rhoOverRS;
		double z = rhoOverRS;
		// At most 33 steps. It stops once a step is under 1e-5 radians; otherwise the last
		// estimate is returned.
		for (int iter = 0; iter < 33; iter++) {
			double sinZ = Math.sin(z);
			double cosZ = Math.cos(z);
			double func = dPerspective_ + cosZ - dOverRho * sinZ;
			double dfunc = -sinZ - dOverRho * cosZ;
			double dz = -func / dfunc;
			z += dz;
			// Test for Stop condition:
			if (Math.abs(dz) < 1.e-5) {
				break;
			}
		}
		return z;
	}
}
