/*
 * Converts longitude/latitude to screen offsets and back for the August epicycloidal map, and
 * passes the extents 2 and sqrt(2), in units of rS_, to the superclass. The forward method works
 * on half-angles and applies a cubic to an intermediate pair. The inverse solves a quadratic for
 * sin²(3η), rebuilds auxiliary values and restores signs from the quadrant of the offset.
 * calculateInverseArray repeats the general inverse for one quadrant's pixel centers.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class AugustEpicycloidal
    extends PointPoleProjection
{
    public static final String PROJECTION_NAME =
        "August Epicycloidal";

    // August Epicycloidal projection properties.
    public static final int PROPERTIES = 4096;


    // August Epicycloidal projection constants and variables.
    private static final double LOBE_DX = 1.885618016720417;
    private static final double LOBE_DY = 1.4142135623730951;  // sqrt(2)
    private static final double MAX_X_OVER_RS = 2;
    private static final double MAX_Y_OVER_RS = 1.4142135623730951;  // sqrt(2);


    // Constructor.

    public AugustEpicycloidal( int width, int height )
    {
        this( width, height, 0, 0 );
    }


    public AugustEpicycloidal( int width, int height, int xmargin, int ymargin )
    {
        // Call superclass constructor.
        super( PROJECTION_NAME, PROPERTIES,
               width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS );
    }


    // LatLon-to-offset transformation method.

    public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat )
    {
        // The latitude check also keeps tan(phi/2) within [-1, 1], so the square roots below never
        // get a negative argument.
        if ( Math.abs( lat ) > 90 )
        {
            throw new IllegalArgumentException( "Latitude must be in range [-90\u0080,90\u0080].");
        }

        double lambdaRad = lonToLambdaRad( lon );
        double lambdaRadOver2 = 0.5 * lambdaRad;
        double phiRad = Math.toRadians( lat );
        double phiRadOver2 = 0.5 * phiRad;

        // If the point is sufficiently close to the center,
        // avoid division by zero and just return the center point.
        if ( Math.abs( lambdaRadOver2 ) < 1.0e-5 && Math.abs( phiRadOver2 ) < 1.0e-5 )
            return new Point2D.Double( outCenterX_, outCenterY_ );

        double x, y;
        // Example on the equator at lambda = 180 degrees: xp = sin 90°/(1 + cos 90°) = 1, so x =
        // 0.5 * 1 * 4 = 2, the horizontal extent.
        if ( Math.abs( phiRadOver2 ) < 1.0e-5  )
        {
            // point on equator
            double xp = Math.sin( lambdaRadOver2 ) / ( 1 + Math.cos( lambdaRadOver2 ) );
            x = 0.5 * xp * ( 3 + xp * xp );
            y = 0;
        }
        else if ( Math.abs( lambdaRadOver2 ) < 1.0e-5 )
        {
            // point on central meridian
            double tanHalfPhi = Math.tan( phiRadOver2 );
            // At a pole tanHalfPhi is 1, so this is 0, yp = 1 and y = 0.5 * (3 - 1) = 1 radius.
            double xtanHalfPhi = Math.sqrt( 1 - tanHalfPhi * tanHalfPhi );
            double yp = tanHalfPhi / ( 1 + xtanHalfPhi );
            x = 0;
            y = 0.5 * yp * ( 3 - yp * yp );
        }
        else
        {
            // arbitrary point
            double tanHalfPhi = Math.tan( phiRadOver2 );
            double xtanHalfPhi = Math.sqrt( 1 - tanHalfPhi * tanHalfPhi );
            double denom = 1 + Math.cos( lambdaRadOver2 ) * xtanHalfPhi;
            double xp = Math.sin( lambdaRadOver2 ) * xtanHalfPhi / denom;
            double yp = tanHalfPhi / denom;
            double xp2 = xp * xp;
            double yp2 = yp * yp;
            x = 0.5 * xp * ( 3 + xp2 - 3 * yp2 );
            y = 0.5 * yp * ( 3 + 3 * xp2 - yp2 );
        }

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

        double xOverRS = x * invRS_;
        double yOverRS = y * invRS_;

        // Axis points get closed forms because with y exactly 0 the general branch would divide by
        // a zero sin3Eta.
        if ( y == 0 )
        {
            // point on equator: x = sinh(3 xi) and lambda = 4 atan(2 sinh xi)
            if ( Math.abs( xOverRS ) > MAX_X_OVER_RS )
                return null;
            // arcosh(sqrt(1 + x²)) is nonnegative, so signum restores the side. Example at x = 2
            // radii: xi ≈ 0.481, sinh xi = 0.5, and 4 * atan(1) gives 180 degrees.
            double xi = MathUtils.arcosh( Math.sqrt( 1 + xOverRS * xOverRS ) ) / 3;
            return new PointLL( lambdaC_ + Math.signum( xOverRS ) * Math.toDegrees( 4 * Math.atan( 2 * Math.sinh( xi ) ) ), 0 );
        }
        else if ( x == 0 )
        {
            // point on central meridian: y = sin(3 eta) and phi = 2 atan2(2Y, 1 + Y^2), Y = 2 sin(eta)
            if ( Math.abs( yOverRS ) > 1 )
                return null;
            // Example at y = 1 radius: asin(1)/3 = 30 degrees, capY = 1, and 2 * atan2(2, 2) gives
            // 90 degrees.
            double capY = 2 * Math.sin( Math.asin( Math.abs( yOverRS ) ) / 3 );
            return new PointLL( lambdaC_, Math.signum( yOverRS ) * Math.toDegrees( 2 * Math.atan2( 2 * capY, 1 + capY * capY ) ) );
        }

        double v = Math.abs( yOverRS );
        double v2 = v * v;
        double u = Math.abs( xOverRS );
        double u2 = u * u;
        double onePlusU2PlusV2 = 1 + u2 + v2;
        // sin²(3η) is the smaller root of s² - (1 + u² + v²)s + v² = 0, worked on absolute values;
        // signs return at the end.
        double sinSq3Eta = 0.5 * ( onePlusU2PlusV2 - Math.sqrt( onePlusU2PlusV2 * onePlusU2PlusV2 - 4 * v2 ) );
        double sin3Eta = Math.sqrt( sinSq3Eta );
        double etaRad = Math.asin( sin3Eta ) / 3;
        double cosh3Xi = v / sin3Eta;
        double xiRad = MathUtils.arcosh( cosh3Xi ) / 3;
        double capX = 2 * Math.sinh( xiRad ) * Math.cos( etaRad );
        double capY = 2 * Math.cosh( xiRad ) * Math.sin( etaRad );
        double capX2 = capX * capX;
        double capY2 = capY * capY;
        // capX is nonnegative, so lambdaRad lies in [0, 2π]; values past π are off the map.
        double lambdaRad = 2 * Math.atan2( 2 * capX, 1 - capX2 - capY2 );
        if ( lambdaRad > Math.PI )
            return null;
        double phiRad = 2 * Math.atan2( 2 * capY, 1 + capX2 + capY2 );

        double lambda = Math.toDegrees( lambdaRad );
        double phi = Math.toDegrees( phiRad );
        if ( x < 0 )
            lambda = -lambda;
        if ( y < 0 )
            phi = -phi;

        return new PointLL( lambdaC_ + lambda, phi );
    }


    protected void calculateInverseArray()
    {
        synchronized ( this )
        {
            for ( int iy = 0; iy < dyMax_; iy++ )
            {
                // Sampling pixel centers keeps u and v positive, so sin3Eta is never zero.
                double y = iy + .5;  // baseline y offset from center
                double v = y * invRS_;
                double v2 = v * v;

                for ( int ix = 0; ix < dxMax_; ix++ )
                {
                    double x = ix + .5;  // baseline x offset from center
                    double u = x * invRS_;
                    double u2 = u * u;

                    double onePlusU2PlusV2 = 1 + u2 + v2;
                    double sinSq3Eta = 0.5 * ( onePlusU2PlusV2 - Math.sqrt( onePlusU2PlusV2 * onePlusU2PlusV2 - 4 * v2 ) );
                    double sin3Eta = Math.sqrt( sinSq3Eta );
                    double etaRad = Math.asin( sin3Eta ) / 3;
                    double cosh3Xi = v / sin3Eta;
                    double xiRad = Math.log( cosh3Xi + Math.sqrt( cosh3Xi * cosh3Xi - 1 ) ) / 3;
                    double capX = 2 * Math.sinh( xiRad ) * Math.cos( etaRad );
                    double capY = 2 * Math.cosh( xiRad ) * Math.sin( etaRad );
                    double capX2 = capX * capX;
                    double capY2 = capY * capY;
                    double lambdaRad = 2 * Math.atan2( 2 * capX, 1 - capX2 - capY2 );
                    double phiRad = 2 * Math.atan2( 2 * capY, 1 + capX2 + capY2 );

                    // Past LOBE_DX the rest of the row is off the map; nearer in, the pixel is
                    // only skipped because the row may reach the map again.
                    if ( lambdaRad > Math.PI && u > LOBE_DX )  // beyond end of lobe
                        break;
                    if ( lambdaRad > Math.PI )  // gap between lobes
                        continue;

                    // Convert latitude and longitude to degrees.
                    double lambda = Math.toDegrees( lambdaRad );
                    double phi = Math.toDegrees( phiRad );

                    set4SymmetricPoints( ix, iy, lambda, phi );
                }
            }
        }
    }
}
