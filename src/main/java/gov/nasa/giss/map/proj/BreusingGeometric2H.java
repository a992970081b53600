/*
 * Supplies a two-hemisphere azimuthal parent with the Breusing geometric radial law rho =
 * 2·sqrt(tan(z/2)·sin(z/2)), where z is the angular distance from a hemisphere's center.
 * getKForLambdaPPhiP turns rotated coordinates into the scale factor rho/sin z. getZRadForRho runs
 * the same law backwards by Newton iteration, using the parent's invRS_ to normalise the radius.
 */
package gov.nasa.giss.map.proj;

public class BreusingGeometric2H extends TwoHemisphereAzimuthalProjection
{

	public static final String PROJECTION_NAME = "Breusing Geometric (Two-Hemisphere)";

	public static final int PROPERTIES = 35651648;

        // 2 * sqrt(sqrt(1/2))
        private static final double RADIUS_FACTOR =
            2.0 * Math.sqrt(0.7071067811865476);

	public BreusingGeometric2H(int w, int h)
	{
		this(w, h, 0, 0);
	}

	public BreusingGeometric2H(int w, int h, int xMargin, int yMargin)
	{
		super(PROJECTION_NAME, PROPERTIES, w, h, xMargin, yMargin, RADIUS_FACTOR);
		this.parameterChanged(null);
	}

    @Override
    protected double getKForLambdaPPhiP(double lambdaPRad, double phiPRad) {

        // By the spherical law of cosines, cos z = cos λ'·cos φ' gives the angular distance from
        // the rotated center.
        double cosZ = Math.cos(lambdaPRad) * Math.cos(phiPRad);
        // At the center z is 0 and sin z is 0, so the ratio would be 0/0; returning 0 avoids a
        // NaN.
        if(cosZ == 1.0) {
            return 0.0;
        } else {
            double zRad = Math.acos(cosZ);
            double zOver2Rad = 0.5 * zRad;

            double sinZ = Math.sin(zRad);
            // This is the half-angle identity for tan(z/2), and it reuses sin z and cos z.
            double tanZOver2 = sinZ / (1.0 + cosZ);
            // Worked example at z = 90°: 2·sqrt(1·0.7071) ≈ 1.682, and sin z = 1, so k ≈ 1.682,
            // which matches RADIUS_FACTOR.
            double rho = 2.0 * Math.sqrt(tanZOver2 * Math.sin(zOver2Rad));
            return rho / sinZ;
        }
    }

    @Override
    protected double getZRadForRho(double rho) {
        // The radius is normalised by the parent's scale before solving.
        double rS = rho * invRS_;
        // Newton starts from z = 45°.
        double zRad = Math.PI / 4.0;

        // Newton iteration for z
        for(int n = 0; n < 33; ++n) {
            double zOver2Rad = 0.5 * zRad;
            double cosZOver2Rad = Math.cos(zOver2Rad);
            double cosZOver2RadSqrt = Math.sqrt(cosZOver2Rad);
            double sinZOver2Rad = Math.sin(zOver2Rad);
            double tanZOver2Rad = Math.tan(zOver2Rad);

            // 2·sin(z/2)/sqrt(cos(z/2)) equals 2·sqrt(tan(z/2)·sin(z/2)), so this residual is the
            // forward law minus the target radius.
            double fd = 2.0 * (sinZOver2Rad / cosZOver2RadSqrt) - rS;
            // This is the derivative of the residual with respect to z, that is sqrt(cos(z/2))·(1
            // + tan²(z/2)/2) once the factor 1/2 from z/2 is applied.
            double fdPrime = cosZOver2RadSqrt * (1.0 + 0.5*tanZOver2Rad*tanZOver2Rad);
            double deltaZRad = -fd / fdPrime;
            zRad = zRad + deltaZRad;
            // Convergence means a step below 1e-5 rad; if 33 steps never get there, the method
            // returns NaN.
            if(Math.abs(deltaZRad) < 1.0e-5) {
                return zRad;
            }
        }
        return Double.NaN;
    }

}
