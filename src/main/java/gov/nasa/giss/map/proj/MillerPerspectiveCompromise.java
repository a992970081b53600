/*
 * Maps longitude and latitude to pixels on a cylindrical grid and back. In that grid, x is linear
 * in longitude and y is sin(φ/2) + tan(φ/2) in units of rS_. The forward map is closed form. Both
 * inverse paths solve that y relation for φ by Newton's method: transformXY2LL does it for one
 * pixel, and calculateInverseArray sweeps the non-negative quadrant of pixel centres and hands
 * each one to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

public class MillerPerspectiveCompromise extends GlobalCylindric
{
    public static final String PROJECTION_NAME = "Miller Perspective Compromise";
    /**
     * Horizontal half-extent in units of rS_, the x value at λ = ±π.
     */
    private static final double MAX_X_OVER_RS = Math.PI;
    /**
     * Vertical half-extent, the y formula at latitude 90 where the half angle is π/4: about 0.7071
     * + 1 = 1.7071.
     */
    private static final double MAX_Y_OVER_RS = Math.sin(0.5*Math.PI/2) + Math.tan(0.5*Math.PI/2);

    public MillerPerspectiveCompromise(int width, int height) {
        this(width, height, 0, 0);
    }

    public MillerPerspectiveCompromise(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, 4, width, height, xmargin, ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS);
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        double halfPhiRad = 0.5*Math.toRadians(lat);
        double x = lonToLambdaRad(lon);
        double y = Math.sin(halfPhiRad) + Math.tan(halfPhiRad);
        x = outCenterX_ + x *rS_;
        // Latitude grows upward while pixel rows grow downward, so y is subtracted; latitude 60
        // gives 0.5 + 0.5774 = 1.0774 rS_ above centre.
        y = outCenterY_ - y *rS_;
        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        double y = outCenterY_ - yy;
        if(Math.abs(y) > dyMax_)
            return null;
        double x = xx - outCenterX_;
        double lambdaRad = x*invRS_;
        if(Math.abs(lambdaRad) > Math.PI)
            return null;
        double yOverRS = y*invRS_;
        double phiRad = 0.5*Math.PI*y/ymRS_;        //  Initial guess for phi, from the usual cylindrical projections
        // Newton's method on f(φ) = sin(φ/2) + tan(φ/2) − y/rS_, with derivative ½cos(φ/2) +
        // ½sec²(φ/2); it stops when a step is under 1e-5 rad or after 33 steps.
        for(int iter = 0; iter < 33; ++iter) {
            double halfPhiRad = .5*phiRad;
            double cosHalfPhi = Math.cos(halfPhiRad);
            double secHalfPhi = 1.0/cosHalfPhi;
            double func = Math.sin(halfPhiRad) + Math.tan(halfPhiRad) - yOverRS;
            double dfunc = 0.5*Math.cos(halfPhiRad) + 0.5 * secHalfPhi * secHalfPhi;
            double dphiRad = -func/dfunc;
            phiRad += dphiRad;
            if(Math.abs(dphiRad) < 1e-05)
                break;
        }
        // A root beyond a pole means the pixel is off the map, so the result is null.
        if(Math.abs(phiRad) > 0.5*Math.PI)
            return null;
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_ + lambda, phi);
    }

    @Override
    protected void calculateInverseArray() {
        double phiRad = 0.00001;        // Start iterations just above the equator
        synchronized(this) {
            for(int iy = 0; iy < dyMax_; ++iy) {
                double y = iy + 0.5;
                double yOverRS = y*invRS_;
                // Each row starts Newton from the previous row's root, nudged up, because
                // neighbouring rows have nearby latitudes.
                phiRad += 1e-05;
                for(int iter = 0; iter < 33; ++iter) {
                    double halfPhiRad = .5*phiRad;
                    double cosHalfPhi = Math.cos(halfPhiRad);
                    double secHalfPhi = 1.0/cosHalfPhi;
                    double func = Math.sin(halfPhiRad) + Math.tan(halfPhiRad) - yOverRS;
                    double dfunc = 0.5*Math.cos(halfPhiRad) + 0.5 * secHalfPhi * secHalfPhi;
                    double dphiRad = -func/dfunc;
                    phiRad += dphiRad;
                    if(Math.abs(dphiRad) < 1e-05)
                        break;
                }
                // Once a row's latitude passes the pole, no higher row can lie on the map, so the
                // sweep ends.
                if(phiRad > 0.5*Math.PI)
                    break;
                double phi = Math.toDegrees(phiRad);
                for(int ix = 0; ix < dxMax_; ++ix) {
                    double x = ix + 0.5;
                    double lambdaRad = x*invRS_;
                    if(lambdaRad > Math.PI)
                        break;
                    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
                }
            }
        }
    }
}
