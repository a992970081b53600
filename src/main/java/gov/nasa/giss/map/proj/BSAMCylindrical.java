/*
 * Cylindrical world map with x = COS_PHI_SP times longitude and y = ONE_PLUS_COS_PHI_SP times
 * tan(phi/2). transformLL2XYIgnoreMargins applies these, scales by rS_ and centers on
 * outCenterX_/outCenterY_. transformXY2LL inverts them with range checks. calculateInverseArray
 * fills one quadrant of the inverse table through set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class BSAMCylindrical
    extends GlobalCylindric
{
    public static final String PROJECTION_NAME =
        "BSAM Cylindrical";

    // Constants and variables.

    private static final double COS_PHI_SP = 0.8660254037844386;  // sqrt(3) / 2
    private static final double ONE_PLUS_COS_PHI_SP = 1.8660254037844386;
    /**
     * Longitude 180 degrees maps to x = COS_PHI_SP * π, and a pole to y = ONE_PLUS_COS_PHI_SP *
     * tan 45°, which is ONE_PLUS_COS_PHI_SP.
     */
    private static final double MAX_X_OVER_RS = 2.7206990463513265;  // COS_PHI_SP * pi
    private static final double MAX_Y_OVER_RS = ONE_PLUS_COS_PHI_SP;


    // Constructors.

    public BSAMCylindrical( int width, int height )
    {
        this( width, height, 0, 0 );
    }


    public BSAMCylindrical( int width, int height, int xmargin, int ymargin )
    {
        // Call superclass constructor.
        super( PROJECTION_NAME, 4,
               width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS );
    }


    // LatLon-to-offset transformation method.

    public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat )
    {
        if ( Math.abs( lat ) > 90 )
        {
            throw new IllegalArgumentException( "Latitude must be in range [-90\u0080,90\u0080].");
        }

        double x = COS_PHI_SP * lonToLambdaRad( lon );
        double y = ONE_PLUS_COS_PHI_SP * Math.tan( 0.5 * Math.toRadians( lat ) );

        // Stretch x and y to fill radius and position appropriately.
        x = outCenterX_ + x * rS_;
        y = outCenterY_ - y * rS_;

        return new Point2D.Double( x, y );
    }


    // Offset-to-LatLon transformation method.

    public PointLL transformXY2LL( double xx, double yy )
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        if ( Math.abs( x ) > dxMax_ || Math.abs( y ) > dyMax_ )
            return null;

        // 2 * atan stays inside (-180, 180) degrees, so only offsets beyond the poles fail the
        // next check.
        double phiRad = 2 * Math.atan( y * invRS_ / ONE_PLUS_COS_PHI_SP );
        if ( Math.abs( phiRad ) > Math.PI / 2 )
            return null;

        double lambdaRad = x * invRS_ / COS_PHI_SP;
        if ( Math.abs( lambdaRad ) > Math.PI )
            return null;

        double phi = Math.toDegrees( phiRad );
        double lambda = Math.toDegrees( lambdaRad );

        return new PointLL( lambdaC_ + lambda, phi );
    }


    // Inverse array calculation method.

    protected void calculateInverseArray()
    {
        synchronized( this )
        {
            for ( int iy = 0; iy < dyMax_; iy++ )
            {
                // The half-pixel offset samples pixel centers.
                double y = iy + .5;
                double phiRad = 2 * Math.atan( y * invRS_ / ONE_PLUS_COS_PHI_SP );

                // Latitude grows with the row, so once one row passes the pole every later row
                // does too.
                if ( phiRad > Math.PI / 2 )
                    break;

                double phi = Math.toDegrees( phiRad );

                for ( int ix = 0; ix < dxMax_; ix++ )
                {
                    double x = ix + .5;
                    double lambdaRad = x * invRS_ / COS_PHI_SP;

                    // Longitude grows along the row; the first pixel beyond 180 degrees ends it.
                    if ( lambdaRad > Math.PI )
                        break;

                    double lambda = Math.toDegrees( lambdaRad );
                    set4SymmetricPoints( ix, iy, lambda, phi );
                }
            }
        }
    }
}
