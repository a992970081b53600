package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Two-hemisphere globular map: one disk is centered on lambdaC_, the other on lambdaC_ + 180, and
 * each spans 90 degrees of longitude on either side of its center.
 */
public class Apian2TwoH
    extends TwoHemisphereGlobularProjection
{
    public static final String PROJECTION_NAME =
        "Apian II (Two-Hemisphere)";

    // Apian II projection properties.
    public static final int PROPERTIES = 100663304;

    // Apian II two-hemisphere projection scale factor.
    private static final double RADIUS_FACTOR = Math.PI / 2;


    // Constructor.

    public Apian2TwoH( int width, int height )
    {
        this( width, height, 0, 0 );
    }


    public Apian2TwoH( int width, int height, int xmargin, int ymargin )
    {
        // Call superclass constructor.
        super( PROJECTION_NAME, PROPERTIES,
               width, height, xmargin, ymargin, RADIUS_FACTOR );
    }


    // LatLon-to-offset transformation methods.

    public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat )
    {
        if ( Math.abs( lat ) > 90 )
        {
            throw new IllegalArgumentException( "Latitude must be in range [-90\u0080,90\u0080].");
        }

        double lambdaRad = lonToLambdaRad( lon );

        // Create "alternate hemisphere" lon/lat pair.
        // If longitude is on right side, shift alternate longitude into quadrant 1 or 4.
        boolean rightside = Math.abs( lambdaRad ) > Math.PI / 2;
        double altLon = MapUtils.normalizeMP180( lon );  // baseline alternate longitude
        if ( rightside )
        {
            if ( altLon < 0 )
                altLon += 180;
            else
                altLon -= 180;
        }

        // Transform alternate longitude/latitude to x and y.
        Point2D.Double altXY = transformAltLL2XYIgnoreMargins( altLon, lat );
        // Null only when the shifted longitude still lies more than 90 degrees from the center.
        if ( altXY == null )  // projection undefined at requested longitude/latitude
            return null;

        // Offset x for specified longitude.
        double x = rightside ? altXY.x + rightCenterX_ : altXY.x + leftCenterX_;
        double y = altXY.y;
        return new Point2D.Double( x, y );
    }


    // Auxiliary offset transformation method.

    private Point2D.Double transformAltLL2XYIgnoreMargins( double lon, double lat )
    {
        // Convert longitude to lambda in radians.
        double lambdaRad = lonToLambdaRad( lon );

        // If longitude exceeds one quarter of shifted equator, return no projection.
        if ( Math.abs( lambdaRad ) > Math.PI / 2 )
            return null;

        double phiRad = Math.toRadians( lat );

        // Otherwise project to x and y.
        double x = ( 1 / Math.PI ) * lambdaRad * Math.sqrt( Math.PI * Math.PI - 4 * phiRad * phiRad );
        double y = phiRad;

        // Scale up and position appropriately.
        x *= rS_;
        // Screen y grows downward, so latitude is subtracted from the center.
        y = outCenterY_ - y * rS_;

        return new Point2D.Double( x, y );
    }


    // Offset-to-LatLon transformation methods.

    public PointLL transformXY2LL( double xx, double yy )
    {
        // The hemisphere is chosen by which side of the overall center the pixel lies on, before
        // any bounds test.
        boolean leftside = xx < outCenterX_;
        double x, y;  // baseline x and y in this hemisphere

        if ( leftside )
            x = xx - leftCenterX_;  // leftside
        else
            x = xx - rightCenterX_;  // rightside
        y = outCenterY_ - yy;

        // If baseline x or y exceed respective radius, return no lat or lon.
        if ( Math.abs( x ) > dxMax_ || Math.abs( y ) > dyMax_ )
            return null;

        // Reverse-transform y to latitude.
        double phiRad = y * invRS_;
        if ( Math.abs( phiRad ) > Math.PI / 2 )
            return null;

        // Reverse-transform x and y to longitude.
        double lambdaRad = x * Math.PI * invRS_ / Math.sqrt( Math.PI * Math.PI - 4 * phiRad * phiRad );
        if ( Math.abs( lambdaRad ) > Math.PI / 2 )
            return null;

        // Longitudes on the right disk are measured from lambdaC_ + 180.
        if ( !leftside )
            lambdaRad += Math.PI;

        // Convert latitude and longitude to degrees.
        double phi = Math.toDegrees( phiRad );
        double lambda = Math.toDegrees( lambdaRad );

        return new PointLL( lambdaC_ + lambda, phi );
    }


    /**
     * Only non-negative offsets from a disk center are computed. Each result is passed once to
     * setEightPoints.
     */
    protected void calculateInverseArray()
    {
        synchronized ( this )
        {
            for ( int iy = 0; iy < dyMax_; iy++ )
            {
                // The +.5 samples the middle of the pixel rather than its corner.
                double y = iy + .5;  // baseline y offset from this hemisphere's center

                double phiRad = y * invRS_;
                // Latitude only grows with iy, so no later row can be on the map.
                if ( phiRad > Math.PI / 2 )
                    break;

                // Convert latitude to degrees.
                double phiP = Math.toDegrees( phiRad );

                // Factor accelerates calculation.
                double xFactor = Math.PI * invRS_ / Math.sqrt( Math.PI * Math.PI - 4 * phiRad * phiRad );

                for ( int ix = 0; ix < dxMax_; ix++ )
                {
                    double x = ix + .5;  // baseline x offset from this hemisphere's center

                    double lambdaRad = x * xFactor;
                    // Longitude only grows with ix, so the rest of the row is off the map.
                    if ( lambdaRad > Math.PI / 2 )
                        break;

                    // Convert longitude to degrees.
                    double lambdaP = Math.toDegrees( lambdaRad );

                    setEightPoints( ix, iy, lambdaP, phiP );
                }
            }
        }
    }


    protected void drawParallel( Graphics2D g2d, double lat, String label )
    {
        // Draw both halves of parallel.
        for ( int i = 0; i < 2; i++ )
        {
            // Determine hemisphere center longitude.
            double lambdaCH = i == 0 ? lambdaC_ : lambdaC_ + 180;

            // Stopping just short of 90 degrees keeps each endpoint inside its own disk. At
            // exactly 90 the point would fall into the other hemisphere.
            Point2D.Double east = transformLL2XY( lambdaCH +  89.99999, lat );
            Point2D.Double west = transformLL2XY( lambdaCH - 89.99999, lat );
            // When both ends are undefined, this returns without drawing the second half either.
            if ( east == null && west == null )
                return;

            GraphicUtils.drawLine( g2d, west, east );
        }
    }

    @Override
	protected void drawMeridian(Graphics2D g2d,
			double lon, String label) {
		double lambda = lonToLambda(lon);
		// Meridians exactly 90 degrees from the center are the disk edges, so they are not drawn
		// as meridians.
		if (Math.abs(lambda) == 90.0)
			return;
	
		super.drawMeridian(g2d, lon, label);
		
	}

    
}
