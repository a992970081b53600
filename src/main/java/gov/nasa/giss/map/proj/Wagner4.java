package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * Wagner IV projection.
 */
public class Wagner4 extends GlobalPseudocylindric {
    public static final String PROJECTION_NAME = "Wagner IV";
    
    /**
     * With CONST_P = pi/3, CSUBP is about 2.960, CONST_R about 1.356, CSUBX about 0.863 and CSUBY
     * about 1.566. The pole lands at y = CSUBY*sin(pi/3) = CONST_R, which is MAX_Y_OVER_RS.
     */
    private static final double CONST_P = Math.PI/3.0;
    private static final double SIN_P = Math.sin(CONST_P);
    private static final double TWO_P = 2*CONST_P;
    private static final double CSUBP = TWO_P + Math.sin(TWO_P);
    private static final double INV_CSUBP = 1.0/CSUBP;
    private static final double CONST_R = Math.sqrt(2*Math.PI*SIN_P*INV_CSUBP);
    private static final double CSUBX = 2.0/Math.PI * CONST_R;
    private static final double CSUBY = CONST_R/SIN_P;
    private static final double INV_CSUBX = 1.0/CSUBX;
    private static final double INV_CSUBY = 1.0/CSUBY;
    
    private static final double MAX_X_OVER_RS = CSUBX*Math.PI;
    private static final double MAX_Y_OVER_RS = CSUBY*SIN_P;
    
    /**
     * Default constructor setting no margins.
     *
     * @param xSize the size of the canvas in x
     * @param ySize the size of the canvas in y
     */
    public Wagner4(final int xSize, final int ySize) {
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
    public Wagner4(final int xSize, final int ySize, 
            final int xmargin, final int ymargin) {
        // Without a finishScaling override, both transforms read invRS_ directly on every call.
        super(PROJECTION_NAME, 8, xSize, ySize, xmargin, ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS);
        //no scaling parameters
    }
    
    @Override 
    public Point2D.Double transformLL2XYIgnoreMargins(
            final double lon, final double lat) {
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        final double phiRad = Math.toRadians(lat);
        final double phiFactor = CSUBP*Math.sin(phiRad);
        // Newton's method solves 2*theta + sin(2*theta) = CSUBP*sin(phi), starting from phi/2. At
        // the solution |2*theta| <= 2*pi/3, so dfunc there is at least 1. It stops after 33 steps
        // or once a step is under 1e-5 rad. For lat 90 the solution is theta = pi/3.
        double thetaRad = 0.5*phiRad; //guess
        //Newton iteration for 2*theta + sin(2*theta) = CSUBP*sin(phi)
        for (int iter = 0; iter < 33; ++iter) {
            final double twoThetaRad = 2.0*thetaRad;
            final double func = twoThetaRad + Math.sin(twoThetaRad) - phiFactor;
            final double dfunc = 2.0*(1+Math.cos(twoThetaRad));
            final double dthetaRad = -func/dfunc;
            thetaRad += dthetaRad;
            if (Math.abs(dthetaRad) < 1.0e-5) break;
        }
        // At the pole cos(pi/3) = 0.5, so the pole line is half the equator's length.
        final double x = CSUBX*lonToLambdaRad(lon)*Math.cos(thetaRad);
        final double y = CSUBY*Math.sin(thetaRad);
        return new Point2D.Double(
                outCenterX_+x*rS_, outCenterY_-y*rS_);
    }
    
    @Override
    public PointLL transformXY2LL(final double xx, final double yy) {
        final double x = xx-outCenterX_;
        final double y = outCenterY_-yy;
        // Points outside the bounding box of the map.
        if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) return null;
        // No iteration is needed for the inverse: theta follows directly from y, then phi comes
        // from the same equation used forward.
        final double thetaRad = Math.asin(y*invRS_*INV_CSUBY);
        final double twoThetaRad = 2.0*thetaRad;
        final double phiRad = Math.asin((twoThetaRad+Math.sin(twoThetaRad))*
                INV_CSUBP);
        if (!(Math.abs(phiRad) <= 0.5*Math.PI)) return null;
        final double lambdaRad = x*invRS_*INV_CSUBX/Math.cos(thetaRad);
        if (Math.abs(lambdaRad) > Math.PI) return null;
        final double phi = Math.toDegrees(phiRad);
        final double lambda = Math.toDegrees(lambdaRad);        
        return new PointLL(lambdaC_+lambda, phi);
    } 
    
    @Override
    protected void calculateInverseArray() {
        synchronized(this) {
            for (int iy = 0; iy < dyMax_; ++iy) {
                double y = iy+0.5;
                final double thetaRad = Math.asin(y*invRS_*INV_CSUBY);
                final double twoThetaRad = 2.0*thetaRad;
                final double phiRad = Math.asin((twoThetaRad+Math.sin(twoThetaRad))
                        *INV_CSUBP);
                if (!(phiRad <= 0.5*Math.PI)) break; //all done
                final double phi = Math.toDegrees(phiRad);
                // One factor per row is enough, since thetaRad depends only on y.
                final double xFactor = invRS_*INV_CSUBX/Math.cos(thetaRad);
                for (int ix = 0; ix < dxMax_; ++ix) {
                    double x = ix+0.5;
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
