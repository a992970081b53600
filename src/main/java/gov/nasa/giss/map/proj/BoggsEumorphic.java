package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * This is an interruptible pseudocylindric projection whose latitude is found through an auxiliary
 * angle theta.
 */
public class BoggsEumorphic extends InterruptedPseudocylindric {

    /**
     * Projection name.
     */
    public final static String PROJECTION_NAME = "Boggs Eumorphic";

    // Various constants defining the projection formulas.
    private static final double CONST_K = 1.00138;

    private static final double CONST_L = 1.11072;

    private static final double TWO_K = 2 * CONST_K;

    private static final double INV_TWO_K = 1.0 / TWO_K;

    private static final double ONE_PLUS_L = 1 + CONST_L;

    private static final double MAX_X_OVER_RS = 2.980905142749154;

    private static final double MAX_Y_OVER_RS = 1.4904481261698814;

    // precalculated portion of normalization factor for xv
    private double xFactor0_;

    /**
     * Constructor.
     */
    public BoggsEumorphic(final int width, final int height) {
        this(width, height, 0, 0);
    }

    public BoggsEumorphic(final int width, final int height, final int xmargin, final int ymargin) {
        super(PROJECTION_NAME, 16777224, width, height, xmargin, ymargin, MAX_X_OVER_RS,
                MAX_Y_OVER_RS);
        // This runs after super so that invRS_ is already set.
        finishScaling();
    }

    /** Finish internal bookkeeping that depends on width and height */
    @Override
    protected final void finishScaling() {
        // This is xFactor at the equator, where phi = theta = 0 and both secants are 1: invRS_ *
        // (1 + CONST_L) / TWO_K, about invRS_ * 1.0539.
        xFactor0_ = invRS_ * INV_TWO_K * (ONE_PLUS_L);
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        // Within 1e-5 degrees of a pole, sec(phi) blows up. An interrupted map clamps the latitude
        // so each gore gets its own tip; an uninterrupted map returns the single pole point on the
        // central x.
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        } else if (lat > 89.99999) {
            if (isShowingInterrupted()) {
                return transformLL2XYIgnoreMargins(lon, 89.99999);
            }
            return new Point2D.Double(outCenterX_, outCenterY_ - MAX_Y_OVER_RS * rS_);
        } else if (lat < -89.99999) {
            if (isShowingInterrupted()) {
                return transformLL2XYIgnoreMargins(lon, -89.99999);
            }
            return new Point2D.Double(outCenterX_, outCenterY_ + MAX_Y_OVER_RS * rS_);
        }

        final double phiRad = Math.toRadians(lat);
        // Convert lat to auxiliary theta coordinate
        final double piSinPhi = Math.PI * Math.sin(phiRad);
        // Newton's method solves 2θ + sin 2θ = π sin φ starting from θ = φ; for φ = 0 it stops at
        // θ = 0. The derivative vanishes at θ = ±π/2, which is why the poles are handled above.
        double thetaRad = phiRad;
        for (int iter = 0; iter < 33; iter++) {
            final double twoThetaRad = 2.0 * thetaRad;
            final double func = twoThetaRad + Math.sin(twoThetaRad) - piSinPhi;
            final double dfunc = 2.0 + 2.0 * Math.cos(twoThetaRad);
            final double dthetaRad = -func / dfunc;
            thetaRad += dthetaRad;
            // There is no convergence flag; after 33 iterations the last estimate is used.
            if (Math.abs(dthetaRad) < 1e-05) {
                break;
            }
        }
        // calculate y
        double y = INV_TWO_K * (phiRad + Math.sqrt(2.0) * Math.sin(thetaRad));

        // calculate basic x norm sec(phi) + l sec(theta)
        final double secPhi = 1.0 / Math.cos(phiRad);
        final double secTheta = 1.0 / Math.cos(thetaRad);
        // At the equator this equals TWO_K / (1 + CONST_L), about 0.9489.
        final double twoKOverSecants = TWO_K / (secPhi + CONST_L * secTheta);
        // calculate lambda in normalized radians
        double x;
        if (isShowingInterrupted()) {
            // find gore centered longitude with p in range: -180 <= p <= 180
            final double[] gore = getGore(lon, lat);
            final double clon = gore[1];
            // gore[1] serves as the gore's center longitude and gore[2] as its eastern bound.
            // Longitudes beyond that bound are taken 360 lower.
            double dlon = MapUtils.normalizeMP180(lon) - clon;
            if (MapUtils.normalizeMP180(lon) > gore[2]) {
                dlon -= 360; // jump the discontinuity by subtracting 360
            }
            final double dx = twoKOverSecants * Math.toRadians(dlon);
            // The divisor equals (1 + CONST_L) / TWO_K, so the gore center sits where the equator
            // would place it.
            final double cx = lonToLambdaRad(clon) / 1.0539056102578441;
            x = cx + dx;
        } else {
            x = twoKOverSecants * lonToLambdaRad(lon);
        }
        // return coordinates centered in the center of the scaled map
        x = outCenterX_ + x * rS_;
        y = outCenterY_ - y * rS_;
        return new Point2D.Double(x, y);
    }

    /*
     * Transform x,y in forward projection to lon/lat in original projection. If X and Y are valid for this projection,
     * creates a new PointLL with the Lon/Lat.
     */
    @Override
    public PointLL transformXY2LL(final double xx, final double yy) {
        final double x = xx - outCenterX_;
        final double y = outCenterY_ - yy;
        // Bounds check.
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
        }
        if (Math.abs(y) > ymRS_) {
            return null;
        }
        final double thetaRad = thetaRadForY(y);
        // This inverts the y formula: φ = 2K·y/rS - √2 sin θ.
        final double phiRad = TWO_K * y * invRS_ - Math.sqrt(2.0) * Math.sin(thetaRad);
        if (Math.abs(phiRad) > Math.PI / 2) {
            return null;
        }
        // Calc normalization factor
        final double xFactor = invRS_ * INV_TWO_K * ((1.0 / Math.cos(phiRad)) + (CONST_L / Math.cos(thetaRad)));
        // Calculate longitude

        final double lon = getLongitudeForX(x, xFactor, xFactor0_, phiRad > 0);
        // NaN marks x outside the outline for this latitude.
        if (Double.isNaN(lon)) {
            return null;
        }
        final double phi = Math.toDegrees(phiRad);
        return new PointLL(lon, phi);
    }

    @Override
    protected void calculateInverseArray() {
        synchronized (this) {
            // Loop over possible y range.
            for (int iy = -dyMax_; iy < dyMax_; iy++) {
                // offset by 0.5 so we are thinking in and calling all
                // results pixel centers.
                final double y = iy + 0.5;
                final double yOverRS = y * invRS_;
                final double thetaRad = thetaRadForY(y);
                final double phiRad = TWO_K * yOverRS - Math.sqrt(2.0) * Math.sin(thetaRad);
                // Rows below the south pole are skipped; the fill ends at the first row beyond the
                // north pole.
                if (phiRad < -Math.PI / 2) {
                    continue;
                } else if (phiRad > Math.PI / 2) {
                    return;
                }
                final double phi = Math.toDegrees(phiRad);
                // Calc updated normalization factor
                final double xFactor = invRS_ * INV_TWO_K * ((1.0 / Math.cos(phiRad)) + (CONST_L / Math.cos(thetaRad)));
                for (int ix = -dxMax_; ix < dxMax_; ix++) {
                    final double x = ix + 0.5;
                    final double lon = getLongitudeForX(x, xFactor, xFactor0_, phi > 0);
                    if (Double.isNaN(lon)) {
                        continue;
                    }
                    setPoint(ix, iy, lon, phi);
                } // next X
            } // next Y
        } // Done.
    }

    // Use Newton-Rhapson method to solve for theta
    private double thetaRadForY(final double y) {
        // The relation for y, with φ substituted, is solved for θ, starting from ±45° according to
        // the hemisphere.
        final double twoKYOverR = TWO_K * y * invRS_;
        double thetaRad = Math.toRadians(y > 0 ? 45.0 : -45.0);
        for (int iter = 0; iter < 33; iter++) {
            final double twoThetaRad = 2.0 * thetaRad;
            final double phiTerm = twoKYOverR - Math.sqrt(2.0) * Math.sin(thetaRad);
            final double func = Math.sin(twoThetaRad) + twoThetaRad - Math.PI * Math.sin(phiTerm);
            // The last term is the chain rule through φ, since dφ/dθ = -√2 cos θ.
            final double dfunc = 2.0 * Math.cos(twoThetaRad) + 2.0 + Math.PI * Math.cos(phiTerm) * Math.sqrt(2.0)
                    * Math.cos(thetaRad);
            final double dthetaRad = -func / dfunc;
            thetaRad += dthetaRad;
            if (Math.abs(dthetaRad) < 1e-05) {
                break;
            }
        }
        return thetaRad;
    }

}
