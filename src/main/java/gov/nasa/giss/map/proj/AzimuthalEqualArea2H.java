/*
 * Supplies the equal-area formulas to TwoHemisphereAzimuthalProjection: a scale factor for a point
 * relative to a hemisphere center, and an angular distance for a radial offset.
 */
package gov.nasa.giss.map.proj;

public class AzimuthalEqualArea2H
    extends TwoHemisphereAzimuthalProjection
{
    public static final String PROJECTION_NAME =
        "Azimuthal Equal-Area (Two-Hemisphere)";

    // Azimuthal Equal-Area projection properties.
    public static final int PROPERTIES = 35659840;

    private static final double RADIUS_FACTOR = Math.sqrt( 2 );


    // Constructor.

    public AzimuthalEqualArea2H( int width, int height )
    {
        this( width, height, 0, 0 );
    }


    public AzimuthalEqualArea2H( int width, int height, int xmargin, int ymargin )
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
        // cosZ is the cosine of the distance from center; at 90 degrees k = sqrt 2, and cosZ
        // exactly 1 returns 0.
        return ( cosZ == 1 ) ? 0 : Math.sqrt( 2 / ( 1 + cosZ ) );
    }


    // Auxiliary zenith distance method.

    protected double getZRadForRho( double rho )
    {
        // At rho = sqrt(2) * rS_, z = 2 asin(sqrt(2)/2) = 90 degrees.
        return 2 * Math.asin( .5 * rho * invRS_ );
    }
}
