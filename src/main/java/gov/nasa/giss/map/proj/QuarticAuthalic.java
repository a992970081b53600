/*
 * Maps longitude/latitude to pixels and back for a pseudocylindric projection with y = 2
 * sin(phi/2) and meridian spacing scaled by cos(phi)/cos(phi/2), drawn either whole or split into
 * gores. In interrupted mode the forward transform places each point relative to the central
 * meridian of the gore returned by getGore. The inverse hands longitude recovery, in both modes,
 * to the inherited getLongitudeForX, passing it the row's scale factor and hemisphere.
 * calculateInverseArray visits every pixel of the box and stores each result with setPoint.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/*
 * Quartic Authalic pseudocylindric projection, optionally interrupted into gores.
 */
public class QuarticAuthalic extends InterruptedPseudocylindric
{
    public static final String PROJECTION_NAME = "Quartic Authalic";

    private static final double MAX_X_OVER_RS           = Math.PI;             // lam = pi at edges of projection
    private static final double MAX_Y_OVER_RS           = 1.4142135623730951;  // max 2 * sin(phi / 2)

    public QuarticAuthalic( final int awidth, final int aheight )
    {
        this( awidth, aheight, 0, 0 );
    }

    public QuarticAuthalic( final int awidth, final int aheight,
                            final int xmargin, final int ymargin )
    {
        super( PROJECTION_NAME, 16777224, awidth, aheight,
               xmargin, ymargin,
               MAX_X_OVER_RS, MAX_Y_OVER_RS );
    }

    /****************************************************************************/

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins( final double lon, final double lat )
    {
        if ( Math.abs( lat ) > 90. )
        {
            throw new IllegalArgumentException( "Latitude must be in range [-90\u0080,90\u0080]." );
        }
        double x, y, clon, dx, dlon, cx, fac, phi;

        // On the equator of the uninterrupted map no scaling is needed.
        if ( ( lat == 0. ) && !isShowingInterrupted() )
        {
            x = lonToLambdaRad( lon );
            y = 0.;
        }
        else
        {
           phi = Math.toRadians( lat );
           fac = Math.cos( phi / 2 );
           // fac = cos(phi) / cos(phi/2) is 1 at the equator and 0 at the poles, so each pole is a
           // point. At 60 degrees, fac = 0.5 / 0.866 = 0.577 and y = 2 sin 30 = 1.
           fac = Math.cos( phi ) / fac;
           y = 2 * Math.sin( phi / 2 );

           if ( isShowingInterrupted() )
           {
               // gore[1] is used as the gore's central longitude, and x is offset from its
               // projected position.
               final double[] gore = getGore( lon, lat );
               clon = gore[1];
               dlon = MapUtils.normalizeMP180( lon ) - clon;
               // Longitudes past gore[2] are shifted by -360, so dlon is measured across the
               // +-180 seam.
               if ( MapUtils.normalizeMP180( lon ) > gore[2] ) dlon -= 360;
               // Only the offset from the gore centre is scaled by fac, not the centre cx itself,
               // so each gore's central meridian stays a straight vertical line.
               dx = Math.toRadians( dlon ) * fac;
               cx = lonToLambdaRad( clon );
               x = cx + dx;
           }
           else
           {
               x = lonToLambdaRad( lon ) * fac;
           }
        }

        x = outCenterX_ + x * rS_;
        // Screen rows grow downward, so north (positive y) is subtracted from the centre row.
        y = outCenterY_ - y * rS_;
        return new Point2D.Double( x, y );
    }

    @Override
    public PointLL transformXY2LL( final double xx, final double yy )
    {
        double x, y, phi, lam;
        double factor;
        boolean north;

        x = xx - outCenterX_;
        y = outCenterY_ - yy;
        if ( (Math.abs( x ) > dxMax_) || (Math.abs( y ) > dyMax_) ) return null;

        if ( y == 0. )
        {
            phi = 0.;
            // With phi = 0 the general formula also gives invRS_ * 1 / 1; this branch only skips
            // the trigonometry.
            factor = invRS_;
        }
        else
        {
            // Invert y = 2 * sin(phi / 2).
            phi = 2 * Math.asin( (0.5 * y * invRS_) );
            // y = sqrt(2) rS_ gives asin(0.7071) = pi/4 and phi = pi/2; any larger |y| gives |phi|
            // past a pole.
            if ( Math.abs( phi ) > Math.PI / 2 ) return null;
            // factor undoes both the pixel scale and fac from the forward transform.
            factor = invRS_ * Math.cos( 0.5 * phi ) / Math.cos( phi );
        }

        lam = x;
        north = phi > 0.;
        // x is passed as a pixel offset; the result is used directly as longitude in degrees, with
        // no lambdaC_ added here.
        lam = getLongitudeForX( lam, factor, invRS_, north );
        // NaN marks an x that maps to no longitude, which is returned as null.
        if ( Double.isNaN( lam ) )
        {
            return null;
        }

        phi = Math.toDegrees( phi );

        return new PointLL( lam, phi );
    }

    /**
     * Calculate the inverse lon,lat values for each x,y pixel within the
     * desired range; store it in an array.
     */
    @Override
    protected void calculateInverseArray()
    {
        double lam, phi, xfac;

        synchronized( this )
        {
            // Rows and columns both start at negative offsets, so every pixel of the box is
            // visited rather than one mirrored quadrant.
            for ( int yi = -dyMax_; yi < dyMax_; yi++ )
            {
                phi = yi + .5;
                // 2 * asin spans [-pi, pi], so rows beyond either pole produce |phi| > pi/2.
                phi = 2 * Math.asin( (0.5 * phi * invRS_) );

                // Rows beyond the south pole are skipped.
                if ( phi < -Math.PI / 2 ) continue;
                // Latitude rises with yi, so the first row past the north pole ends the loop.
                if ( phi > Math.PI / 2 ) break;
                // The longitude scale depends only on the row's latitude, so it is computed once
                // per row.
                xfac = invRS_ * Math.cos( phi / 2 ) / Math.cos( phi );
                phi = Math.toDegrees( phi );
                for ( int xi = -dxMax_; xi < dxMax_; xi++ )
                {
                    lam = xi + .5;
                    // The hemisphere test uses phi after conversion to degrees, which keeps its
                    // sign.
                    lam = getLongitudeForX( lam, xfac, invRS_, phi > 0. );
                    if ( !Double.isNaN( lam ) )
                    {
                        setPoint( xi, yi, lam, phi );
                    }
                }
            }
        }
    }
}
