/*
 * Supplies a two-hemisphere azimuthal parent with the Breusing harmonic radial law rho =
 * B·tan(z/4). The forward scale factor is rho/sin z, and the inverse solves for z in closed form.
 */
package gov.nasa.giss.map.proj;

public class BreusingHarmonic2H extends TwoHemisphereAzimuthalProjection
{

	public static final String PROJECTION_NAME = "Breusing Harmonic (Two-Hemisphere)";

	public static final int PROPERTIES = 35651648;

  private static final double CONST_B = 3.3473373961;
  private static final double ONE_OVER_B = 1.0/CONST_B;

  /**
   * This is rho at z = 90°: 3.3473·tan(22.5°) ≈ 3.3473·0.4142 ≈ 1.386.
   */
  private static final double RADIUS_FACTOR =
            CONST_B * Math.tan(Math.PI / 8.0);

	public BreusingHarmonic2H(int w, int h)
	{
		this(w, h, 0, 0);
	}

	public BreusingHarmonic2H(int w, int h, int xMargin, int yMargin)
	{
		super(PROJECTION_NAME, PROPERTIES, w, h, xMargin, yMargin, RADIUS_FACTOR);
	}

    @Override
    protected double getKForLambdaPPhiP(double lambdaPRad, double phiPRad) {

        double cosZ = Math.cos(lambdaPRad) * Math.cos(phiPRad);
        // At the center sin z is 0, so the guard returns 0 instead of dividing 0 by 0.
        if(cosZ == 1.0) {
            return 0.0;
        } else {
            double zRad = Math.acos(cosZ);
            double zOver4Rad = 0.25 * zRad;

            return CONST_B * Math.tan(zOver4Rad) / Math.sin(zRad);
        }
    }

    @Override
    protected double getZRadForRho(double rho) {
       // This inverts rho = B·tan(z/4). Example: a normalised radius equal to RADIUS_FACTOR gives
       // atan(tan(π/8)) = π/8, so z = π/2.
       return 4.0 * Math.atan(rho * invRS_ * ONE_OVER_B);
    }

}
