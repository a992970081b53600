package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bertin-Riviere Map Projection
 */
public class BertinRiviere extends AbstractProjection {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Projection name.
     */
    public final static String PROJECTION_NAME = "Bertin-Rivi\u00e8re";

    /**
     * Projection properties.
     */
    public final static int PROPERTIES = 0;

    /**
     * Horizontal scale factor.
     */
    private static final double CSUBX = 1.68;

    /**
     * Fixed center longitude and latitude of the oblique aspect.
     */
    private static final double LAMBDA_C = 16.5;

    private static final double PHI_C = 42.0;

    /**
     * Longitude rotation matrices.
     */
    private LonLatRotator rotMatrices_;

    /**
     * These are extents of the outline in units of rS_. The two maxima size the map in the super
     * constructor; the minimum x and X_OF_MAX_Y_OVER_RS cut the inverse search short.
     */
    private static final double MAX_X_OVER_RS = 2.3758787847867997;

    private static final double MIN_X_OVER_RS = -2.16976;

    private static final double MAX_Y_OVER_RS = 1.419172468;

    private static final double MIN_Y_OVER_RS = -Math.sqrt(2.0);

    private static final double X_OF_MAX_Y_OVER_RS = 1.04437951096;

    public BertinRiviere(final int width, final int height) {
        this(width, height, 0, 0);
    }

    public BertinRiviere(final int width, final int height, final int xmargin, final int ymargin) {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
        // This must go through super, because this class's setCenter is a no-op. The rotator on
        // the next line must use the same center.
        super.setCenter(LAMBDA_C, PHI_C);
        rotMatrices_ = new LonLatRotator(LAMBDA_C, PHI_C);
        autoscale();
    }

    @Override
    public void setCenter(final double lon, final double lat) {
        // The center is fixed at LAMBDA_C, PHI_C, so this override ignores every call and only
        // logs at trace level. The constructor bypasses it through super.setCenter.
        LOGGER.trace("Projection does not support changing center.");
    }

    @Override
    public boolean isRecenterableLon() {
        return false;
    }

    @Override
    public boolean isRecenterableLat() {
        return false;
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        // Only latitude is range-checked here; longitude goes straight to the rotator.
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        // Rotate latitude pole
        final double[] llP = rotMatrices_.rotate(lon, lat);
        return transformLpLp2XYIgnoreMargins(llP[0], llP[1]);
    }

    /**
     * Private method to transform input lon/lat in degrees to normalized XY pixel coordinates.
     */
    private Point2D.Double transformLpLp2XYIgnoreMargins(double lonP, double latP) {
        // -180 <= lonP <= 180
        double lambdaQRad = Math.toRadians(lonP); // -pi <= lambdaQRad <= pi
        double phiQRad = Math.toRadians(latP); // -pi/2 <= phiQRad <= pi/2

        // The corner adjustment applies only where lambda + phi < -1.4 rad. Because e carries the
        // factor (lambda + phi + 1.4), it is 0 on that line, so the map stays continuous across
        // it. The inverse undoes exactly this step.
        if (lambdaQRad + phiQRad < -1.4) {
            // make continuous adjustment for "trigram" discontinuity
            final double e = (lambdaQRad - phiQRad + 1.6) * (lambdaQRad + phiQRad + 1.4) / 8.0;
            lambdaQRad = lambdaQRad + e;
            // sin(phi + pi/2) equals cos(phi), so the latitude shift fades to zero at the poles.
            phiQRad = phiQRad - 0.8 * e * Math.sin(phiQRad + Math.PI / 2.0);
        }
        final double halfLambdaQRad = 0.5 * lambdaQRad; // -pi/2 <= halfLambdaQRad <= pi/2

        // Calculate beta
        final double cosPhiP = Math.cos(phiQRad); // 0 <= cosPhiP <= 1
        final double cosBeta = cosPhiP * Math.cos(halfLambdaQRad); // -1 <= cosBeta <= 1
        final double betaTerm = Math.sqrt(0.5 + 0.5 * cosBeta); // 0 <= betaTerm <= 1

        double x = 0.0;
        double y = 0.0;
        // When betaTerm falls below the threshold, x and y stay 0 and the point lands on the map
        // center instead of dividing by nearly zero.
        if (betaTerm > 1e-05) {
            final double sinPhiP = Math.sin(phiQRad); // -1 <= sinPhiP <= 1
            final double invBetaTerm = 1.0 / betaTerm; // 1 <= invBetaTerm <= Infinity
            x = CSUBX * cosPhiP * Math.sin(halfLambdaQRad) * invBetaTerm;
            y = sinPhiP * invBetaTerm;
        }
        // E = (1 - cos(lambda * phi)) / 12
        final double e = (1.0 - Math.cos(lambdaQRad * phiQRad)) / 12.0;
        // if to SP, adjust x
        if (y < 0.0) {
            // South of the equator x is stretched; north of it y is stretched by an amount that
            // grows with x squared. The inverse branches on the sign of y in the same way.
            x *= (1.0 + e);
        } else if (y > 0.0) {
            y = y * (1.0 + e * x * x / 1.5);
        }
        // return coordinates centered in the center of the scaled map
        x = outCenterX_ + x * rS_;
        // Screen y grows downward, so the projected y is subtracted.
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
        // At center, cheat.
        if (x == 0 && y == 0) {
            return new PointLL(lambdaC_, phiC_);
        }
        final double[] llpRad = iterateXY2LpLpRad(x, y);
        if (llpRad == null) {
            return null;
        }
        final double lambdaP = Math.toDegrees(llpRad[0]);
        final double phiP = Math.toDegrees(llpRad[1]);
        // De-rotate lon and lat
        final double[] ll = rotMatrices_.inverse(lambdaP, phiP);
        return new PointLL(ll[0], ll[1]);
    }

    @Override
    protected void calculateInverseArray() {
        // The instance lock is held while the lookup arrays are filled.
        synchronized (this) {
            // Loop over possible y range.
            for (int iy = -dyMax_; iy < dyMax_; iy++) {
                // offset by 0.5 so we are thinking in and calling all
                // results pixel centers.
                final double y = iy + 0.5;
                // Loop over possible x range.
                for (int ix = -dxMax_; ix < dxMax_; ix++) {
                    final double x = ix + 0.5;
                    final double[] llpRad = iterateXY2LpLpRad(x, y);
                    if (llpRad == null) {
                        // Quit the row once beyond the x of the maximum y.
                        // Otherwise, try more.
                        if (x * invRS_ > X_OF_MAX_Y_OVER_RS)
                            break;
                        continue;
                    }
                    final double lambdaP = Math.toDegrees(llpRad[0]);
                    final double phiP = Math.toDegrees(llpRad[1]);
                    // De-rotate lon and lat
                    final double[] ll = rotMatrices_.inverse(lambdaP, phiP);
                    // Must go in at integers.
                    setPoint(ix, iy, ll[0], ll[1]);
                } // next X
            } // next Y
        } // Done.
    }

    /**
     * Do Newton iterations to calculate radians of 2D conformal oblique projection coords (lambdaQ, phiQ) given dX, dY.
     * Returns null if convergence was unsuccessful.
     */
    private double[] iterateXY2LpLpRad(final double x, final double y) {
        // Calculate final values and requested intermediate values
        final double yOverRS = y * invRS_;
        final double xOverRS = x * invRS_;

        // Points left of the outline's minimum x cannot converge, so they are rejected before
        // iterating.
        if (xOverRS < MIN_X_OVER_RS) {
            return null;
        }
        // In the northern branch the y stretch depends on the known target x rather than on the
        // unknowns. That makes this factor constant across iterations.
        final double x2Over1P5 = xOverRS * xOverRS / 1.5;
        // Initial estimates for lambdaQRad and phiQRad.
        double lambdaQRad = 2.9845130209103035 * xOverRS / MAX_X_OVER_RS;
        // The starting guess scales linearly with the point's position relative to the maximum
        // extents.
        double phiQRad = 1.0524335389525807 * yOverRS / MAX_Y_OVER_RS;
        boolean found = false; // set true once solution is found
        // Run Newton-Rhapson iterations to converge on inverse projection.
        for (int iter = 0; iter < 33; iter++) {
            // Newton iterations run at most 33 times and stop once both steps are below 1e-5 rad.
            final double halfLambdaQRad = 0.5 * lambdaQRad; // -pi/2 <= halflambdaQRad <= pi/2
            final double cosHalfLambdaQ = Math.cos(halfLambdaQRad);
            final double sinHalfLambdaQ = Math.sin(halfLambdaQRad);
            final double lambdaQPhiQRad = lambdaQRad * phiQRad;
            final double cosLambdaQPhiQ = Math.cos(lambdaQPhiQRad);
            final double sinLambdaQPhiQ = Math.sin(lambdaQPhiQRad);
            final double cosPhiQ = Math.cos(phiQRad);
            final double sinPhiQ = Math.sin(phiQRad);
            // cos beta is the cosine of the spherical distance from the sub point
            final double cosBeta = cosPhiQ * cosHalfLambdaQ; // -1 <= cosBeta <= 1
            final double betaTerm = Math.sqrt(0.5 + 0.5 * cosBeta); // 0 <= betaTerm <= 1
            final double invBetaTerm = 1.0 / betaTerm; // 1 <= invBetaTerm <= Infinity
            final double invBetaTerm3 = invBetaTerm * invBetaTerm * invBetaTerm; // 1 <= invBetaTerm^3 <= Infinity
            /*
             * To converge both lambdaQ, phiQ and x,y are used
             */
            // Compute other basic quantities, including their derivatives
            // E = (1 - cos(lambda * phi)) / 12
            final double e = (1.0 - cosLambdaQPhiQ) / 12.0;
            final double dcosBetaDLambdaQ = -0.5 * cosPhiQ * sinHalfLambdaQ;
            final double dcosBetaDPhiQ = -sinPhiQ * cosHalfLambdaQ;
            final double dinvBetaTermDLambdaQ = -0.25 * invBetaTerm3 * dcosBetaDLambdaQ;
            final double dinvBetaTermDPhiQ = -0.25 * invBetaTerm3 * dcosBetaDPhiQ;
            final double deDLambdaQ = phiQRad * sinLambdaQPhiQ / 12.0;
            final double deDPhiQ = lambdaQRad * sinLambdaQPhiQ / 12.0;

            double f1;
            double f2;
            double df1dPhiQ;
            double df1dLambdaQ;
            double df2dPhiQ;
            double df2dLambdaQ;

            // north of the equator y is adjusted, otherwise x
            if (y > 0.0) {
                final double e2term = (1.0 + e * x2Over1P5);
                final double de2termDLambdaQ = x2Over1P5 * deDLambdaQ;
                final double de2termDPhiQ = x2Over1P5 * deDPhiQ;
                f1 = CSUBX * cosPhiQ * sinHalfLambdaQ * invBetaTerm - xOverRS;
                f2 = sinPhiQ * invBetaTerm * e2term - yOverRS;
                df1dPhiQ = CSUBX * sinHalfLambdaQ * (-sinPhiQ * invBetaTerm + cosPhiQ * dinvBetaTermDPhiQ);
                df1dLambdaQ = CSUBX * cosPhiQ * (0.5 * cosHalfLambdaQ * invBetaTerm + sinHalfLambdaQ * dinvBetaTermDLambdaQ);
                df2dPhiQ = cosPhiQ * invBetaTerm * e2term + sinPhiQ * dinvBetaTermDPhiQ * e2term + sinPhiQ * invBetaTerm * de2termDPhiQ;
                df2dLambdaQ = sinPhiQ * (dinvBetaTermDLambdaQ * e2term + invBetaTerm * de2termDLambdaQ);
            } else {
                final double e2term = (1.0 + e);
                final double de2termDLambdaQ = deDLambdaQ;
                final double de2termDPhiQ = deDPhiQ;
                f1 = CSUBX * cosPhiQ * sinHalfLambdaQ * invBetaTerm * e2term - xOverRS;
                f2 = sinPhiQ * invBetaTerm - yOverRS;
                df1dPhiQ = CSUBX * sinHalfLambdaQ * (-sinPhiQ * invBetaTerm * e2term + cosPhiQ * dinvBetaTermDPhiQ * e2term + cosPhiQ * invBetaTerm * de2termDPhiQ);
                df1dLambdaQ = CSUBX * cosPhiQ * (0.5 * cosHalfLambdaQ * invBetaTerm * e2term + sinHalfLambdaQ * dinvBetaTermDLambdaQ * e2term + sinHalfLambdaQ * invBetaTerm * de2termDLambdaQ);
                df2dPhiQ = cosPhiQ * invBetaTerm + sinPhiQ * dinvBetaTermDPhiQ;
                df2dLambdaQ = sinPhiQ * dinvBetaTermDLambdaQ;
            }

            // Cramer's rule is used for the 2x2 Jacobian. A zero determinant yields NaN or
            // infinite steps, which never pass the convergence test, so the result is null.
            final double denom = df1dPhiQ * df2dLambdaQ - df2dPhiQ * df1dLambdaQ;
            final double dphiQRad = (f1 * df2dLambdaQ - f2 * df1dLambdaQ) / denom;
            final double dlambdaQRad = (f2 * df1dPhiQ - f1 * df2dPhiQ) / denom;
            phiQRad -= dphiQRad;
            lambdaQRad -= dlambdaQRad;
            if ((Math.abs(dphiQRad) < 1e-05) & (Math.abs(dlambdaQRad) < 1e-05)) {
                found = true;
                break;
            }
        }

        if (!found){
            return null;
        }

        // Bounds check, outside lon/lat limits or beyond corners.
        if (Math.abs(phiQRad) > Math.PI / 2 || Math.abs(lambdaQRad) > Math.PI) {
            return null;
        }

        // adjust if in area of "trigram" discontinuity
        if (lambdaQRad + phiQRad < -1.4) {
            // adjust for trigram discontinuity
            double lambdaPRad = lambdaQRad;
            double phiPRad = phiQRad;
            // This is a second Newton solve for the pre-adjustment pair whose corner adjustment
            // reproduces the first solution. It starts from that solution and reuses found.
            found = false;
            for (int iter = 0; iter < 33; iter++) {
                final double e = (lambdaPRad - phiPRad + 1.6) * (lambdaPRad + phiPRad + 1.4) / 8.0;

                // The partial derivatives of e = (lambda - phi + 1.6)(lambda + phi + 1.4)/8 come
                // from the product rule.
                final double de1DphiP = -(lambdaPRad + phiPRad + 1.4) / 8.0 + (lambdaPRad - phiPRad + 1.6) / 8.0;

                final double de1DlambdaP = (lambdaPRad + phiPRad + 1.4) / 8.0 + (lambdaPRad - phiPRad + 1.6) / 8.0;

                final double f1 = lambdaQRad - e - lambdaPRad;

                final double f2 = phiQRad + 0.8 * e * Math.sin(phiPRad + Math.PI / 2.0) - phiPRad;

                final double df1dPhiP = -de1DphiP;

                final double df1dLambdaP = -de1DlambdaP - 1.0;

                // The derivative of sin(phi + pi/2) is cos(phi + pi/2).
                final double df2dPhiP = 0.8 * Math.sin(phiPRad + Math.PI / 2.0) * de1DphiP + 0.8 * e * Math.cos(phiPRad + Math.PI / 2.0) - 1.0;

                final double df2dLambdaP = 0.8 * Math.sin(phiPRad + Math.PI / 2.0) * de1DlambdaP;

                final double denom = df1dPhiP * df2dLambdaP - df2dPhiP * df1dLambdaP;
                final double dphiPRad = (f1 * df2dLambdaP - f2 * df1dLambdaP) / denom;
                final double dlambdaPRad = (f2 * df1dPhiP - f1 * df2dPhiP) / denom;
                phiPRad -= dphiPRad;
                lambdaPRad -= dlambdaPRad;
                if ((Math.abs(dphiPRad) < 1e-05) & (Math.abs(dlambdaPRad) < 1e-05)) {
                    found = true;
                    break;
                }
            }
            if (!found){
                return null;
            }

            // The de-adjusted pair must also lie within the longitude and latitude limits.
            if (Math.abs(phiPRad) > Math.PI / 2 || Math.abs(lambdaPRad) > Math.PI) {
                return null;
            }
            return new double[] { lambdaPRad, phiPRad };
        }

        return new double[] { lambdaQRad, phiQRad };
    }

    /**
     * Set a point in the lookup array.
     */
    private void setPoint(final int ix, final int iy, final double lon, final double phi) {
        // The pixel center at y = iy + 0.5 lies in the row just above center. For example, iy = 0
        // gives row outCenterY_ - 1.
        final int row = outCenterY_ - iy - 1; // Inverted Y display
        final int col = outCenterX_ + ix;
        // Points that fall outside the output grid are dropped silently.
        if ((row < 0) || (row >= outHeight_) || (col < 0) || (col >= outWidth_)) {
            return;
        }
        int index = row * outWidth_ + col;
        // Set the lon.
        invArrayLon_[index] = MapUtils.normalize360(lon);
        // Set the lat.
        invArrayLat_[index] = phi;
        // Determine the needed src pixel.
        int srcY = getSrcPixelY(phi);
        // A negative source pixel means there is no source sample, and invArray_ is then left
        // unchanged.
        if (srcY > -1) {
            int srcX = getSrcPixelX(lon);
            if (srcX > -1) {
                invArray_[index] = srcY * srcWidth_ + srcX;
            }
        }
    }

    /**
     * Draw as border 2 curved lines that trace the E and W extreme longitude of the projection.
     */
    @Override
    protected void drawBorderLines(final Graphics2D g2d) {
        final Bezier[] curves = makeOuterBeziers();
        if (curves[0] != null) {
            curves[0].draw(g2d);
        }
        if (curves[1] != null) {
            curves[1].draw(g2d);
        }
    }

    /**
     * Create 2 bezier curves for E and W boundary of the projection.
     */
    private Bezier[] makeOuterBeziers() {
        // These limits sit just inside ±180 so each curve stays on its own side of the cut. The
        // curves use transformLpLp2XYIgnoreMargins directly because the boundary lies in rotated
        // coordinates.
        final double elon = 179.99999;
        final double wlon = -179.99999;
        // There are 270 steps of 180/270 degrees from -90 to 90 inclusive, hence np + 1 points.
        final int np = 270;
        final double fact = 180.0 / np;
        final Point2D.Double[] dotsE = new Point2D.Double[np+1];
        final Point2D.Double[] dotsW = new Point2D.Double[np+1];

        for (int j = 0; j <= np; j++) {
            final double lat = -90.0 + fact * j;
            dotsE[j] = transformLpLp2XYIgnoreMargins(elon, lat);
            dotsW[j] = transformLpLp2XYIgnoreMargins(wlon, lat);
        }
        return new Bezier[] { new Bezier(false, dotsE), new Bezier(false, dotsW)};
    }

}
