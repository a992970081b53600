package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Wagner Pseudocylindric I projection, for which the poles are lines.
 */
public class Wagner1 extends GlobalPseudocylindric {
    public static final String PROJECTION_NAME = "Wagner I";
    
    /**
     * These give CSUBX about 0.877 and CSUBY about 1.316, so MAX_X_OVER_RS is about 2.756 and
     * MAX_Y_OVER_RS about 1.378.
     */
    private static final double FOURTH_ROOT_OF_3 =
            Math.sqrt(Math.sqrt(3));
    private static final double CSUBX = 2*FOURTH_ROOT_OF_3/3.0;
    private static final double CSUBY = FOURTH_ROOT_OF_3;
    private static final double CSUBP = Math.sqrt(3)/2.0;
    private static final double INV_CSUBX = 1.0/CSUBX;
    private static final double INV_CSUBY = 1.0/CSUBY;
    private static final double INV_CSUBP = 1.0/CSUBP;
    
    private static final double MAX_X_OVER_RS = CSUBX*Math.PI;
    private static final double MAX_Y_OVER_RS = CSUBY*Math.asin(CSUBP);
    
    private double invCxRS_=1.0;
    private double invCyRS_=1.0;
    
    /**
     * Default constructor setting no margins.
     *
     * @param xSize the size of the canvas in x
     * @param ySize the size of the canvas in y
     */
    public Wagner1(final int xSize, final int ySize) {
        this(xSize, ySize, 0, 0);
    }
    
    /**
     * General constructor.
     *
     * @param xSize the size of the canvas in x
     * @param ySize the size of the canvas in y
     * @param xmargin number of pixels guaranteed to be blank pixels at the edge
     *                     in x
     * @param ymargin number of pixels guaranteed to be blank at the edge in y
     */
    public Wagner1(final int xSize, final int ySize, 
            final int xmargin, final int ymargin) {
        super(PROJECTION_NAME, 8, xSize, ySize, xmargin, ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS);
        finishScaling();
    }
    
    @Override
    protected final void finishScaling() {
        // Cached products for the inverse. They depend on invRS_, so they must be recomputed
        // whenever the scale changes.
        invCxRS_ = INV_CSUBX*invRS_;
        invCyRS_ = INV_CSUBY*invRS_;
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(
            final double lon, final double lat) {
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        final double phiRad = Math.toRadians(lat);
        // At lat ±90, sin(thetaRad) = CSUBP, so thetaRad = ±pi/3. The pole is then a line half as
        // long as the equator, since cos(pi/3) = 0.5.
        final double thetaRad = Math.asin(CSUBP*Math.sin(phiRad));
        //note y is proportional to theta
        double x = CSUBX*lonToLambdaRad(lon)*Math.cos(thetaRad);
        double y = CSUBY*thetaRad;
        x = outCenterX_+x*rS_;
        y = outCenterY_-y*rS_;
        return new Point2D.Double(x, y);
    }
    
    @Override
    public PointLL transformXY2LL(final double xx, final double yy) {
        final double x = xx-outCenterX_;
        final double y = outCenterY_-yy;
        // Points outside the bounding box of the map.
        if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) return null;
        final double thetaRad = y*invCyRS_;
        final double phiRad = Math.asin(INV_CSUBP*Math.sin(thetaRad));
        if (!(Math.abs(phiRad) <= 0.5*Math.PI)) return null;
        // Along a row x is linear in lambda, scaled by cos(thetaRad).
        final double lambdaRad = x*invCxRS_/Math.cos(thetaRad);
        if (Math.abs(lambdaRad) > Math.PI) return null;
        final double phi = Math.toDegrees(phiRad);
        final double lambda = Math.toDegrees(lambdaRad);        
        return new PointLL(lambdaC_+lambda, phi);
    } 
    
    @Override
    protected void calculateInverseArray() {
        synchronized (this) {
            for (int iy = 0; iy < dyMax_; ++iy) {
                double y = iy+0.5;
                final double thetaRad = y*invCyRS_;
                final double phiRad = Math.asin(INV_CSUBP*Math.sin(thetaRad));
                if (!(phiRad <= 0.5*Math.PI)) break; //all done
                final double phi = Math.toDegrees(phiRad);
                // One factor per row is enough, since thetaRad depends only on y.
                final double xFactor = invCxRS_/Math.cos(thetaRad);
                for (int ix = 0; ix < dxMax_; ++ix) {
                    final double x = ix+0.5;
                    //pseudocylindric, same latitude for all x
                    final double lambdaRad = x*xFactor;
                    // lambda increases with x, so no later pixel in this row is on the map.
                    if (lambdaRad > Math.PI) break; //finished the row
                    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
                }
            }
        }
    }
}
