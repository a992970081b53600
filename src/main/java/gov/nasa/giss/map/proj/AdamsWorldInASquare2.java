package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * This is the Adams World in a Square II projection. The globe is mapped
 * into a square standing on one of its corners, with the poles at the top
 * and bottom corners.<p>
 *
 * The forward and inverse transforms use the two-argument formulae of
 * elliptic integrals and Jacobi elliptic functions.
 * <p>
 * ---<br>
 * Defined interior routines:<br>
 * @see AbstractProjection#drawParallel<br>
 * @see AbstractProjection#drawMeridian<br>
 * @see AbstractProjection#calculateInverseArray<br>
 */

public class AdamsWorldInASquare2
    extends AbstractProjection
{
    public static final String PROJECTION_NAME = "Adams World in a Square II";
    public static final int PROPERTIES = 4096;

    /**
     * K (1.8540746773) is the complete elliptic integral for parameter 0.5. The square's
     * half-diagonal is sqrt(2)*K = 1.41421*1.85407 = 2.62206 in units of rS.
     */
    private static final double MODULUS = Math.sqrt(0.5); // 0.7071067811865476
    private static final double MODULUS2 = 0.5000000000000001; // MODULUS squared
    private static final double CAP_K = 1.854074677301372;
    private static final double SQRT2_TIMES_K = 2.62205755429212;
    private static final double MAX_X_OVER_RS = SQRT2_TIMES_K; // 2.62205755429212
    private static final double MAX_Y_OVER_RS = SQRT2_TIMES_K; // 2.62205755429212

    /**
     * Kept in step with rS_ by finishScaling. It is 0 until that method has run.
     */
    private double sqrt2timesKRS_; // Half-diagonal of the square, around center

    public AdamsWorldInASquare2(final int width, final int height)
    {
        this(width, height, 0, 0);
    }

    public AdamsWorldInASquare2(final int width, final int height,
            final int xmargin, final int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS
        );
        // Called explicitly so sqrt2timesKRS_ is valid before the first transform.
        finishScaling();
    }

    @Override
    protected final void finishScaling()
    {
        sqrt2timesKRS_ = SQRT2_TIMES_K * rS_;
    }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(final double lon, final double lat)
    {
        if (Math.abs(lat) > 90.0) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        // Avoiding singularities of the elliptic functions
        if (lat > 89.99999) {
            // North pole
            return new Point2D.Double(outCenterX_, outCenterY_ - sqrt2timesKRS_);
        }
        if (lat < -89.99999) {
            // South pole
            return new Point2D.Double(outCenterX_, outCenterY_ + sqrt2timesKRS_);
        }

        // Two-argument formulae
        double lambdaRad = lonToLambdaRad(lon);
        // The first quadrant is computed with absolute values; the signs are restored after the
        // integrals.
        double absLambdaRad = Math.abs(lambdaRad);
        double sinHalfLambda = Math.sin(0.5*absLambdaRad);
        double phiRad = Math.toRadians(lat);
        double absPhiRad = Math.abs(phiRad);
        // tan(phi/2) lies in [0,1] for |phi| up to 90. For example, phi = 60 gives 0.577.
        double sinPhiP = Math.tan(0.5*absPhiRad);
        double cosPhiP = Math.sqrt(1.0 - sinPhiP*sinPhiP);
        double cosA = cosPhiP * sinHalfLambda;
        double cosB = sinPhiP;
        double sinA = Math.sqrt(1.0 - cosA * cosA);
        double sinB = Math.sqrt(1.0 - cosB * cosB);
        
        double cosAcosB = cosA * cosB;
        double sinAsinB = sinA * sinB;
        
        // These are sqrt(1 + cos(A+B)) and sqrt(1 - cos(A-B)). The inverse relies on the same
        // identities.
        double sinM = Math.sqrt(1.0 + cosAcosB - sinAsinB);
        double sinN = Math.sqrt(1.0 - cosAcosB - sinAsinB);

        double mmm = Math.asin(sinM);
        double nnn = Math.asin(sinN);

        // The cases where u & v are negative:
        //   where (φ+4A) is negative, u is negative (== negative mmm, below)
        //   where (φ-4B) is negative, v is negative (== negative nnn, below)

        // Detect condition where (φ+4A) is negative and apply sign to mmm.
        if (sinPhiP + cosA < 0.0) {
            mmm = -mmm;
        }

        // Detect condition where (φ-4B) is negative and apply sign to nnn.
        if (sinPhiP - cosA < 0.0) {
            // When cosA exceeds sinPhiP, v is negative.
            nnn = -nnn;
        }

        // Incomplete elliptic integrals of the first kind with parameter 0.5. Taking their
        // difference and sum times 1/sqrt(2) turns the square 45 degrees so it stands on a corner.
        double x = Elliptic.ellipticF(mmm, MODULUS2);
        double y = Elliptic.ellipticF(nnn, MODULUS2);
        double xx = MODULUS * (x - y);
        double yy = MODULUS * (x + y);

        // Restore the sign from quadrants 1 to 4
        if (lambdaRad < 0) { xx = -xx; }
        if (phiRad    < 0) { yy = -yy; }

        // Map to the proper output color map coordinate system
        x = outCenterX_ + xx * rS_;
        // Screen y grows downward, so north is subtracted.
        y = outCenterY_ - yy * rS_;

        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(final double xx, final double yy)
    {
        // Coordinate system originates in the center.
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
        // Outside the mapped square
        double absSum = Math.abs(x) + Math.abs(y);
        // Points beyond the diamond, where |x|+|y| exceeds the half-diagonal, have no geographic
        // position.
        if (absSum > sqrt2timesKRS_) {
           return null;
        }

        // Only the first quadrant is inverted, in rS units; the signs are put back below.
        double xOverRS = Math.abs(x) * invRS_;
        double yOverRS = Math.abs(y) * invRS_;
        final double[] absLL = this.transformAbsXYrs2LL(xOverRS, yOverRS);
        if (absLL == null) { return null; }
        double lambda = absLL[0];
        double phi = absLL[1];

        // Restore the sign from quadrants 1 to 4
        if (y < 0.0) { phi = -phi; }
        if (x < 0.0) { lambda = -lambda; }

        return new PointLL(lambdaC_ + lambda, phi);
    }

    @Override
    protected void calculateInverseArray()
    {
        synchronized (this) {
            for (int iy = 0; iy < dyMax_; iy++) {
                // Pixel centres are sampled, hence the 0.5 offset.
                double y = iy + 0.5;
                double yOverRS = y * invRS_;
                for (int ix = 0; ix < dxMax_; ix++) {
                    // ix+iy only grows along a row, so once the row leaves the square the
                    // remaining columns can be skipped.
                    if ((iy + ix) > dxMax_) { break; } // Domain condition, this is outside the square.
                    double x = ix + 0.5;
                    double xOverRS = x * invRS_;
                    final double[] absLL = this.transformAbsXYrs2LL(xOverRS, yOverRS);
                    if (absLL == null) { break; }
                    // Each first-quadrant pixel fills all four mirrored pixels, so a quarter of
                    // the square is computed.
                    set4SymmetricPoints(ix, iy, absLL[0], absLL[1]);
                }
            }
        }
    }

    private double[] transformAbsXYrs2LL(double x, double y)
    {
        // Inverse equations
        double xx = MODULUS * (x + y);
        double yy = MODULUS * (-x + y);
        double[] jacobiM = Elliptic.jacobiSnCnDn(xx, MODULUS2);
        double[] jacobiN = Elliptic.jacobiSnCnDn(yy, MODULUS2);
        double sinM = jacobiM[0];
        double sinN = jacobiN[0];

        // Two-argument formulae
        double sinSqM = sinM*sinM;
        double sinSqN = sinN*sinN;
        // From sinM^2 = 1+cos(A+B) and sinN^2 = 1-cos(A-B): the sum gives 2-2sinAsinB and the
        // difference gives 2cosAcosB.
        double sinAsinB = -0.5*(sinSqM + sinSqN - 2.0);
        double cosAcosB = 0.5*(sinSqM - sinSqN);
        double cosAplusB = cosAcosB - sinAsinB;
        double cosAminusB = cosAcosB + sinAsinB;
        double aPlusB = Math.acos(cosAplusB);
        // acos only returns [0,pi]. The sign of A-B is taken from which side of the diagonal y = x
        // the point lies on.
        double aMinusB = (y > x ? Math.acos(cosAminusB) : -Math.acos(cosAminusB));
        double a = 0.5*(aPlusB + aMinusB);
        double b = 0.5*(aPlusB - aMinusB);
        double cosA = Math.cos(a);
        double cosB = Math.cos(b);
        double sinPhiP = cosB;
        double phiPRad = Math.asin(sinPhiP);
        double cosPhiP = Math.cos(phiPRad);
        // Inverts sinPhiP = tan(phi/2) from the forward transform. For example, sinPhiP = 1 gives
        // phi = 90.
        double phiRad = 2.0 * Math.atan(sinPhiP);
        // Inverts cosA = cosPhiP * sin(lambda/2).
        double sinHalfLambda = cosA / cosPhiP;
        double lambdaRad = 2.0 * Math.asin(sinHalfLambda);
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);
        return new double[] { lambda, phi };
    }

    protected void set4SymmetricPoints(final int ix, final int iy, final double lambda, final double phi)
    {
        int col = outCenterX_ + ix;
        // The mirrored column sits one pixel left of the centre column so the two never coincide.
        // For example, with centre 100 and ix 0, col is 100 and colF is 99.
        int colF = outCenterX_ - ix - 1;
        int row = outCenterY_ - iy - 1;
        int rowF = outCenterY_ + iy;

        // If any of the four mirrored pixels falls outside the output, none of them is written.
        if (row < 0 || row >= outHeight_) { return; }
        if (rowF < 0 || rowF >= outHeight_) { return; }
        if (col < 0 || col >= outWidth_) { return; }
        if (colF < 0 || colF >= outWidth_) { return; }
        
        int indexTR = row * outWidth_ + col;     // top right
        int indexTL = row * outWidth_ + colF;    // top left
        int indexBR = rowF * outWidth_ + col;    // bottom right
        int indexBL = rowF * outWidth_ + colF;   // bottom left
        invArrayLon_[indexTR] = MapUtils.normalize360(lambdaC_ + lambda);
        // The left half mirrors the longitude about the central meridian; the bottom half negates
        // the latitude.
        invArrayLon_[indexTL] = MapUtils.normalize360(lambdaC_ - lambda);
        invArrayLon_[indexBR] = invArrayLon_[indexTR];
        invArrayLon_[indexBL] = invArrayLon_[indexTL];
        invArrayLat_[indexTR] = phi;
        invArrayLat_[indexTL] = phi;
        invArrayLat_[indexBR] = -phi;
        invArrayLat_[indexBL] = -phi;

        int srcY = getSrcPixelY(phi);
        int srcYF = getSrcPixelY(-phi);
        int srcX = getSrcPixelX(lambdaC_ + lambda);
        int srcXF = getSrcPixelX(lambdaC_ - lambda);

        // A source index of -1 means there is no source pixel, and the invArray_ entry is left as
        // it was.
        if (srcY > -1) {
            if (srcX > -1) {
                invArray_[indexTR] = (srcY * srcWidth_) + srcX;
            }
            if (srcXF > -1) {
                invArray_[indexTL] = (srcY * srcWidth_) + srcXF;
            }
        }
        if (srcYF > -1) {
            if (srcX > -1) {
                invArray_[indexBR] = (srcYF * srcWidth_) + srcX;
            }
            if (srcXF > -1) {
                invArray_[indexBL] = (srcYF * srcWidth_) + srcXF;
            }
        }
    }

    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
        // This projection draws a square.
        Stroke oldstroke = g2d.getStroke();
        // The caller's stroke is swapped only for the outline and restored afterwards.
        g2d.setStroke(ProjectionUtils.getSquareMiterStroke(oldstroke));
        final double dd = sqrt2timesKRS_;
        
        Path2D.Double path = new Path2D.Double();
        // Corners in order: north pole at top, right, south pole at bottom, left.
        path.moveTo(outCenterX_, outCenterY_ - dd);
        path.lineTo(outCenterX_ + dd, outCenterY_);
        path.lineTo(outCenterX_, outCenterY_ + dd);
        path.lineTo(outCenterX_ - dd, outCenterY_);
        path.closePath();

        g2d.draw(path);
        
        g2d.setStroke(oldstroke);
    }

    /**
     * The zero parallel is drawn as a straight line; other parallels are
     * traced by the superclass.<br>
     * Callback.
     *
     * @param g2d G2D object to use
     * @param lat Latitude to draw
     * @param label Label for the parallel
     */
    @Override
    protected void drawParallel(final Graphics2D g2d, final double lat, final String label)
    {
        // The equator is the square's horizontal diagonal, so it is drawn as one straight line.
        // Any |lat| below 1e-5 counts as zero.
        if (Math.abs(lat) < 0.00001) {
            final double ll = outCenterX_ - sqrt2timesKRS_;
            final double rr = outCenterX_ + sqrt2timesKRS_;
            GraphicUtils.drawLine(g2d, ll, outCenterY_, rr, outCenterY_);
        } else {
            super.drawParallel(g2d, lat, label);
        }
    }

    @Override
    protected void drawMeridian(final Graphics2D g2d, final double lon, final String label)
    {
        final double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
        // A meridian 180 degrees from the centre lies on the square's edges, so nothing is drawn
        // for it.
        if (absLambda > 179.99999) { return; }
        // The central meridian is the vertical diagonal between the two poles.
        if (absLambda < 0.00001) {
            final double tt = outCenterY_ - sqrt2timesKRS_;
            final double bb = outCenterY_ + sqrt2timesKRS_;
            GraphicUtils.drawLine(g2d, outCenterX_, tt, outCenterX_, bb);
        } else {
            Bezier bcurve = makeMeridianBezier(lon);
            if (bcurve == null) { return; }
            bcurve.draw(g2d);
        }
    }

    private Bezier makeMeridianBezier(final double lon)
    {
        ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
        // The latitude step shrinks toward the poles: 0.5 below 85, 0.25 up to 89, then 0.1. This
        // gives denser points where the meridian bends into the corners. Points with no projected
        // position are skipped.
        for (double lat = -90; lat <= 90; ) {
            final Point2D.Double dot = transformLL2XY(lon, lat);
            if (dot != null) {
                ptlist.add(new Point2D.Double(dot.x, dot.y));
            }
            double absLat = Math.abs(lat);
            if (absLat >= 89) {
                lat += 0.1;
            } else if (absLat >= 85) {
                lat += 0.25;
            } else {
                lat += 0.5;
            }
        }
        return new Bezier(false, ptlist);
    }

}
