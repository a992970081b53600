/*
 * Converts between longitude/latitude and pixel positions for a pseudocylindric projection whose y
 * is proportional to an auxiliary variable p, tied to latitude by p(4 - sqrt(1+p^2)) - ln(p +
 * sqrt(1+p^2)) = CONST_C sin(phi). The forward transform finds p by Newton iteration. The inverse
 * and calculateInverseArray take p = y / (rS_ CONST_B) and compute sin(phi) directly. Both inverse
 * paths use invRSA_ and invRSB_, cached by finishScaling, which the constructor calls after super.
 * Off-map pixels give null.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/*
 * Putnins P6 pseudocylindric projection.
 *
 * The forward transform solves a nonlinear equation for the auxiliary variable
 * with Newton's method; the inverse is computed in closed form.
 */

public class PutninsP6 extends GlobalPseudocylindric
{
    public static final String PROJECTION_NAME = "Putni\u0146\u0161 P6";

    private static final double CONST_A     = 1.013456;
    private static final double CONST_B     = 0.9191030;
    private static final double CONST_C     = 3.4641016151377544 - Math.log(3.732050807568877);
    private static final double INV_C       = 1. / CONST_C;

    private static final double MAX_X_OVER_RS           = 3.183865924336497;
    private static final double MAX_Y_OVER_RS           = 1.5919330933889777;

    /**
     * invRS_ / CONST_A; turns a pixel x offset into radians once divided by the row's (2 - V).
     */
    private double invRSA_;
    /**
     * invRS_ / CONST_B; turns a pixel y offset into the auxiliary variable p.
     */
    private double invRSB_;

    public PutninsP6( final int awidth, final int aheight )
    {
        this( awidth, aheight, 0, 0 );
    }

    public PutninsP6( final int awidth, final int aheight,
                      final int xmargin, final int ymargin )
    {
        super( PROJECTION_NAME, 8, awidth, aheight,
               xmargin, ymargin,
               MAX_X_OVER_RS, MAX_Y_OVER_RS );
        finishScaling();
    }

    // Precompute the inverse scale divided by CONST_A and CONST_B.
    @Override
    protected final void finishScaling()
    {
        invRSA_ = invRS_ / CONST_A;
        invRSB_ = invRS_ / CONST_B;
    }

    /****************************************************************************/

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins( final double alam, final double a_phi )
    {
        if ( Math.abs( a_phi ) > 90. )
        {
            throw new IllegalArgumentException( "Latitude must be in range [-90\u0080,90\u0080]." );
        }
        double c, s, dphi;
        double phi, x, y;
        int i;

        phi = Math.toRadians( a_phi );
        // c is the right-hand side that the auxiliary variable's equation must match.
        c = CONST_C * Math.sin( phi );
        // Initial guess for the auxiliary variable.
        phi = 1.7320508075688772 * (a_phi / 90.);
        s = 0.;
        // Newton iteration. Since (p^2 + 1)/s = s, the derivative of p(4 - s) - ln(p + s) is 4 -
        // 2s, the divisor below. At latitude 0 the guess is 0 and the residual is 0 - ln(1) - 0 =
        // 0, so the loop exits on its first pass with s = 1. At most 33 steps are taken, stopping
        // early once a step is under 1e-5.
        for ( i = 0 ; i < 33 ; ++i ) {
            s = Math.sqrt( 1. + phi * phi );
            dphi = -(phi * (4. - s) - Math.log( phi + s ) - c) / ( 4. - 2. * s );
            phi += dphi;
            if ( Math.abs( dphi ) < 1.e-5) break;
        }
        // s from the loop's last pass sets the meridian spacing; with s = 1 at the equator, x =
        // CONST_A * lam.
        x = CONST_A * lonToLambdaRad( alam ) * (2.0 - s);
        y = CONST_B * phi;

        x = outCenterX_ + x * rS_;
        y = outCenterY_ - y * rS_;
        return new Point2D.Double( x, y );
    }

    /****************************************************************************/

    @Override
    public PointLL transformXY2LL( final double xx, final double yy )
    {
        double lam, phi, x, y, V;

        x = xx - outCenterX_;
        y = outCenterY_ - yy;

        // Reject points outside the map bounds, then check the resulting (lon,lat).
        if ( (Math.abs( x ) > dxMax_) || (Math.abs( y ) > dyMax_) ) return null;

        // lam temporarily holds the auxiliary variable p, not a longitude.
        lam = y * invRSB_;
        V = Math.sqrt( 1. + lam * lam );

        // Evaluates the forward equation's left-hand side for p and divides by CONST_C to recover
        // sin(phi).
        phi = Math.asin( lam = (lam * (4. - V) - Math.log( lam + V )) * INV_C );
        if ( Math.abs( phi ) > Math.PI / 2 ) return null;

        // Inverts x = CONST_A lam (2 - V), reusing V from this row's p.
        lam = x * invRSA_ / ( 2. - V );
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
        double V, alam, phi, xfac;

        synchronized( this )
        {
            done:
            for ( int yi = 0; yi < dyMax_; yi++ )
            {
                // Pixel centre of row yi, converted to p on the next line.
                phi = yi + .5;
                V = phi * invRSB_;
                V = Math.sqrt( 1. + V * V );
                phi = Math.asin( (phi * invRSB_ * (4. - V) - Math.log( phi * invRSB_ + V )) * INV_C );
                if ( phi > Math.PI / 2 ) break done;
                phi = Math.toDegrees( phi );
                // The x scale depends only on the row's V, so it is computed once per row.
                xfac = invRSA_ / ( 2. - V );
                for ( int xi = 0; xi < dxMax_; xi++ )
                {
                    alam = xi + .5;
                    alam *= xfac;
                    // alam grows with xi, so the first pixel past the edge meridian ends the row.
                    if ( alam > Math.PI ) break;
                    alam = Math.toDegrees( alam );
                    // Only non-negative offsets are visited; each offset and its (lon, lat) in
                    // degrees go to set4SymmetricPoints.
                    set4SymmetricPoints( xi, yi, alam, phi );
                }
            }
        }
    }
}
