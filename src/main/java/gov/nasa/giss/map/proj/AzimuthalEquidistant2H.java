/*
 * Supplies the equidistant formulas to TwoHemisphereAzimuthalProjection: a scale factor for a
 * point relative to a hemisphere center, and an angular distance for a radial offset.
 */
package gov.nasa.giss.map.proj;

public class AzimuthalEquidistant2H
    extends TwoHemisphereAzimuthalProjection
{
    public static final String PROJECTION_NAME =
        "Azimuthal Equidistant (Two-Hemisphere)";

    // Azimuthal Equidistant projection properties.
    public static final int PROPERTIES = 35651648;

    private static final double RADIUS_FACTOR = Math.PI / 2;


    // Constructor.

    public AzimuthalEquidistant2H( int width, int height )
    {
        this( width, height, 0, 0 );
    }


    public AzimuthalEquidistant2H( int width, int height, int xmargin, int ymargin )
    {
        // Call superclass constructor.
        super( PROJECTION_NAME, PROPERTIES,
               width, height, xmargin, ymargin,
               RADIUS_FACTOR );
    }


    // Auxiliary magnification factor method.

    protected double getKForLambdaPPhiP( double lambdaPRad, double phiPRad )
    {
        double cosZ = Math.cos( phiPRad ) * Math.cos( lambdaPRad );
        // At the exact center z / sin z would be 0/0.
        if ( cosZ == 1 )  // undefined
            return 0;
        double z = Math.acos( cosZ );
        // Example: z = 90 degrees gives k = π/2, about 1.571.
        return z / Math.sin( z );
    }


    // Auxiliary zenith distance method.

    protected double getZRadForRho( double rho )
    {
        // Distance is linear in rho; rho = (π/2) * rS_, the RADIUS_FACTOR multiple, gives 90
        // degrees.
        return rho * invRS_;
    }
}
