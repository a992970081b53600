/*
 * Converts longitude/latitude to pixel positions and back for a pseudocylindric projection whose y
 * is proportional to latitude and whose meridian spacing narrows toward the poles. The forward
 * transform scales by rS_ about outCenterX_/outCenterY_. The inverse and calculateInverseArray
 * divide by rS_ and CONST_A through the cached invRSA_, which finishScaling must set before either
 * runs. Points off the map give null, and the inverse table is filled from one quadrant of pixel
 * offsets.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/*
 * Putnins P5' pseudocylindric projection.
 */

public class PutninsP5p extends GlobalPseudocylindric
{
    public static final String PROJECTION_NAME = "Putni\u0146\u0161 P5'";

    private static final double CONST_A   = 1.013456;
    private static final double CONST_B   = 1.2158542037080533;  // 12 / pi^2

    private static final double MAX_X_OVER_RS           = 3.183865924336497;   // CONST_A * pi
    private static final double MAX_Y_OVER_RS           = 1.5919329621682485;  // CONST_A * pi / 2

    /**
     * Holds invRS_ / CONST_A, which turns a pixel offset straight into radians of latitude.
     */
    private double invRSA_;

    public PutninsP5p( final int awidth, final int aheight )
    {
        this( awidth, aheight, 0, 0 );
    }

    public PutninsP5p( final int awidth, final int aheight,
                       final int xmargin, final int ymargin )
    {
        super( PROJECTION_NAME, 8, awidth, aheight,
               xmargin, ymargin,
               MAX_X_OVER_RS, MAX_Y_OVER_RS );
        // Called after super so that invRSA_ is ready before any inverse transform uses it.
        finishScaling();
    }

    // Precompute the inverse scale divided by CONST_A.
    @Override
    protected final void finishScaling()
    {
        invRSA_ = invRS_ / CONST_A;
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins( final double alam, final double phi )
    {
        if ( Math.abs( phi ) > 90. )
        {
            throw new IllegalArgumentException( "Latitude must be in range [-90\u0080,90\u0080]." );
        }
        double lam, phiRad, x, y;

        lam = lonToLambdaRad( alam );

        phiRad = Math.toRadians( phi );
        // At the equator the root is 1, so x = 1.013456 * lam (CONST_A * lam, which reaches
        // MAX_X_OVER_RS at lam = pi). At a pole CONST_B * phi^2 = 3, the root is 2, and x shrinks
        // to 0.506728 * lam, half the equator's width.
        x = 0.506728 * lam * (3. - Math.sqrt( 1. + CONST_B * phiRad * phiRad ));
        y = CONST_A * phiRad;

        x = outCenterX_ + x * rS_;
        // Screen rows grow downward, so north (positive y) is subtracted from the centre row.
        y = outCenterY_ - y * rS_;
        return new Point2D.Double( x, y );
    }

    /****************************************************************************/

    @Override
    public PointLL transformXY2LL( final double xx, final double yy )
    {
        double lam, phi, x, y;

        x = xx - outCenterX_;
        y = outCenterY_ - yy;

        // Reject points outside the map bounds, then check the resulting (lon,lat).
        if ( (Math.abs( x ) > dxMax_) || (Math.abs( y ) > dyMax_) ) return null;

        // Inverts y = CONST_A * phi in one step; a value past +-pi/2 lies in a corner of the
        // bounding box, beyond a pole.
        phi = y * invRSA_;
        if ( Math.abs( phi ) > Math.PI / 2 ) return null;

        // Inverts the forward x formula using this row's latitude; a lam beyond +-pi falls outside
        // the curved edge meridian.
        lam = x * invRSA_ * 2 / ( 3. - Math.sqrt( 1. + CONST_B * phi * phi ));
        if ( Math.abs( lam ) > Math.PI ) return null;

        return new PointLL( lambdaC_ + Math.toDegrees( lam ), Math.toDegrees( phi ) );
    }

    /**
     * Calculate the inverse lon,lat values for each x,y pixel within the
     * desired range; store it in an array.
     */
    @Override
    protected void calculateInverseArray()
    {
        double fac, phiRad, phi, xfac, lam;

        synchronized( this )
        {
            done:
            for ( int yi = 0; yi < dyMax_; yi++ )
            {
                // Sampling pixel centres (offset .5) keeps row 0 and column 0 off the central
                // axes.
                fac = yi + .5;
                phiRad = fac * invRSA_;
                // Latitude rises with yi, so once one row passes the pole all later rows do too.
                if ( phiRad > Math.PI / 2 ) break done;
                phi = Math.toDegrees( phiRad );
                // The x scale depends only on the row's latitude, so it is computed once per row.
                xfac = invRSA_ * 2 / ( 3. - Math.sqrt( 1. + CONST_B * phiRad * phiRad ) );
                for ( int xi = 0; xi < dxMax_; xi++ )
                {
                    fac = xi + .5;
                    lam = fac * xfac;
                    // lam grows with xi, so the first pixel past the edge meridian ends the row.
                    if ( lam > Math.PI ) break;
                    // Only non-negative offsets are visited; each offset and its (lon, lat) in
                    // degrees go to set4SymmetricPoints.
                    set4SymmetricPoints( xi, yi, Math.toDegrees( lam ), phi );
                }
            }
        }
    }
}
