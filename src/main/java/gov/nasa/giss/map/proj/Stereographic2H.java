/*
 * Supplies the stereographic formulas to the two-hemisphere azimuthal base class: a scale factor k
 * from rotated longitude/latitude, and the angular distance z from a radial distance rho.
 */
package gov.nasa.giss.map.proj;

/**
 * An azimuthal stereographic with up to 2 active hemispheres for each projection
 */
public class Stereographic2H extends TwoHemisphereAzimuthalProjection {
	public static final String PROJECTION_NAME = "Stereographic (Two-Hemisphere)";

	public static final int PROPERTIES = 35651648;

	private static final double RADIUS_FACTOR = 2;


	public Stereographic2H(int width, int height) {
		this(width, height, 0, 0);
	}


	public Stereographic2H(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, RADIUS_FACTOR);
	}


	@Override
	protected double getKForLambdaPPhiP(double lambdaPRad, double phiPRad) {
		double cosZ = Math.cos(phiPRad) * Math.cos(lambdaPRad);
		if (cosZ == 1) {
			return 0;
		}

		return 2 / (1 + cosZ);
	}


	@Override
	protected double getZRadForRho(double rho) {
		// Inverts rho = 2 rS tan(z/2); for example, rho = 2 rS gives z = pi/2.
		return 2 * Math.atan(.5 * rho * invRS_);
	}
}
