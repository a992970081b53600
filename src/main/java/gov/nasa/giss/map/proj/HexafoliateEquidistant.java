package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Hexafoliate Equidistant projection. The northern hemisphere is an
 * azimuthal equidistant disc centered on the North Pole; the southern
 * hemisphere is split into 6 evenly spaced lobes which meet at the equator.
 */
public class HexafoliateEquidistant extends BiSymmetricProjection
{
    @SuppressWarnings("hiding")
    private static final Logger LOGGER
        = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    //--- STATIC CONSTANTS -----------------------

    public static final String PROJECTION_NAME = "Hexafoliate Equidistant";
    public static final int PROPERTIES = 16908290;

    //--- STATIC VARIABLES --------------------------------------

    /** Latitude below which the projection is split into lobes */
    private static final double JOIN_LAT = 0;
    /**
     * With JOIN_LAT at 0, COS_JOIN and SEC_JOIN are 1 and JOIN_COLAT_RAD is PI/2. That makes
     * PAR_SCALING ≈ 1.571 and INV_PAR_SCALING ≈ 0.637.
     */
    private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);
    private static final double JOIN_COLAT_RAD = 0.5d * Math.PI - JOIN_LAT_RAD;
    private static final double COS_JOIN = Math.cos(JOIN_LAT_RAD);
    private static final double SEC_JOIN = 1.0d / COS_JOIN;
    private static final int NUM_LOBES = 6;
    private static final double LOBE_WIDTH = 360.0d / NUM_LOBES;
    private static final double HALF_LOBE_WIDTH = 0.5d * LOBE_WIDTH;
    private static final double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH);
    private static final double HALF_LOBE_WIDTH_RAD =
        0.5d * LOBE_WIDTH_RAD;
    /** Scaling of longitude within a lobe, PAR_SCALING = JOIN_COLAT_RAD/cos(JOIN_LAT) */
    private static final double PAR_SCALING = JOIN_COLAT_RAD * SEC_JOIN;
    /** INV_PAR_SCALING = 1/PAR_SCALING = cos(JOIN_LAT)/JOIN_COLAT_RAD */
    private static final double INV_PAR_SCALING =
        COS_JOIN / JOIN_COLAT_RAD;
    private static final double COS_HALF_LOBE_WIDTH = Math.cos(HALF_LOBE_WIDTH_RAD);
    private static final double SIN_HALF_LOBE_WIDTH = Math.sin(HALF_LOBE_WIDTH_RAD);
    private static final double COS_LOBE_WIDTH = Math.cos(LOBE_WIDTH_RAD);
    private static final double SIN_LOBE_WIDTH = Math.sin(LOBE_WIDTH_RAD);
    private static final double MAX_X_OVER_RS = Math.PI;
    /**
     * Lobe tips lie at rho = PI. The tips at azimuth ±90° give the x extent PI. The tips nearest
     * the vertical axis sit 30° off it, giving a y extent of PI·cos(30°) ≈ 2.72.
     */
    private static final double MAX_Y_OVER_RS = MAX_X_OVER_RS * COS_HALF_LOBE_WIDTH;

    /** Fixed central longitude of the projection */
    private static final double REFERENCE_LON = -20;

    //--- CONSTRUCTORS -------------------------------------------

    public HexafoliateEquidistant(int width, int height)
        { this(width, height, 0, 0); }

    public HexafoliateEquidistant(int width, int height, int xmargin, int ymargin)
    {
        // setCenter is overridden below to ignore calls, so the constructor must call
        // super.setCenter to pin the center at REFERENCE_LON on the North Pole.
        super(PROJECTION_NAME, PROPERTIES,
            width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);

        // Remove any center offset by resetting center to reference lon
        super.setCenter(REFERENCE_LON, 90);
    }

    //--- PUBLIC: INQUIRY METHODS -------------------------------------------------

    @Override
    public boolean isRecenterableLat()
        { return false; }

    @Override
    public boolean isRecenterableLon()
        { return false; }

    //--- PUBLIC: ACTION METHODS -------------------------------------------------

    @Override
    public void setCenter(double lon, double lat)
    {
        // Requests are ignored rather than rejected, and the center stays fixed.
        LOGGER.trace("Projection does not support changing center.");
    }

    @Override
    // Note that there is a non-affine step in the middle of this
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        double x, y;  // The scaled values

        if (Math.abs(lat) > 90)
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

        // Special case for the North Pole
        if (lat > 89.99999)
            return new Point2D.Double(outCenterX_, outCenterY_);

        double phiRad = Math.toRadians(lat);
        // Northern hemisphere: plain azimuthal equidistant
        if (lat >= 0)
        {
            double lambdaRad = lonToLambdaRad(lon);
            double cosPhi = Math.cos(phiRad);
            double sinPhi = Math.sin(phiRad);
            double cosZ = sinPhi;
            // Since cosZ = sin(phi), z is the colatitude and rho reduces to z. At the pole
            // z/sin(z) would be 0/0, which the early return above avoids. In this branch z stays
            // within [0, PI/2], so the infinite case is never reached.
            double z = Math.acos(cosZ);
            // z=0  -> sinz = 0, z/sin(z)=1
            // z=PI -> sinz = 0, z/sin(z)=PI/sin(PI)=PI/0 = infinity
            double k = z / Math.sin(z);
            double rho = k * cosPhi;
            x = rho * Math.sin(lambdaRad);
            y = -rho * Math.cos(lambdaRad);
        }
        // In lower hemisphere, we are rotated into lobes
        else
        {
            double lambda = lonToLambda(lon);
            while (lambda < 0)
                lambda += 360;
            // Lobes 0..5, each LOBE_WIDTH wide
            int lobe = (int)(lambda / LOBE_WIDTH);
            // Distance from the North Pole
            double alphaRad = 0.5d * Math.PI - phiRad;
            double rho = alphaRad;
            // Longitude relative to the central meridian of the lobe
            double rotateRad = -(LOBE_WIDTH * lobe + HALF_LOBE_WIDTH);
            // rotateRad holds degrees at this point. It is added to lambda before the conversion,
            // so rotatedLambdaRad lies in [-30°, 30°) in radians.
            double rotatedLambdaRad = Math.toRadians(lambda + rotateRad);
            // Avoid the singularity at the South Pole
            double betaRad;  // Angle from the lobe's central meridian
            // At the South Pole every longitude of a lobe collapses to that lobe's tip on its
            // central meridian, so each lobe has its own pole point.
            if (lat < -89.99999)
                betaRad = 0;
            else
                betaRad =
                    PAR_SCALING * rotatedLambdaRad * Math.cos(phiRad) / alphaRad;
            // At the equator alpha is PI/2 and cos(phi) is 1, so beta equals the longitude offset
            // and the lobe meets the disc without a jump. At -45° beta is (PI/2)(0.707)/(3PI/4) ≈
            // 0.47 of the offset, so the lobe narrows toward its tip at rho = PI.
            double xx = rho * Math.sin(betaRad);
            double yy = -rho * Math.cos(betaRad);

            // Rotate to the orientation of lobe 0
            double x1 =        COS_HALF_LOBE_WIDTH * xx - SIN_HALF_LOBE_WIDTH * yy;
            double y1 =        SIN_HALF_LOBE_WIDTH * xx + COS_HALF_LOBE_WIDTH * yy;
            // Rotate over to the lobe in question
            for (int i=1; i<=lobe; i++) {
                // Each pass rotates by one lobe width. With the half-lobe step, (rho sin b, -rho
                // cos b) ends at azimuth b + 30° + 60°·lobe, which is the lobe's central longitude
                // measured the same way as in the northern disc.
                x = COS_LOBE_WIDTH * x1 - SIN_LOBE_WIDTH * y1;
                y = SIN_LOBE_WIDTH * x1 + COS_LOBE_WIDTH * y1;
                x1 = x;
                y1 = y;
            }
            x = x1;
            y = y1;
        }
        x = outCenterX_ + x * rS_;
        // Screen y grows downward, so y is negated only here, after the lobe rotations, which work
        // in the unflipped frame.
        y = outCenterY_ - y * rS_;
        return new Point2D.Double(x, y);
    }

    /**
     * Note that x and y are in physical, not grid space.
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;

        if ((x == 0) && (y == 0))
        {
            return getCenter();
        }

        // This is easier with unscaled values
        double absx = Math.abs(x);
        // Only the right half is solved, using |x|. The lobe layout is mirror-symmetric about the
        // vertical axis, and the sign of lambda is restored from x near the end.
        double xOverRS = absx * invRS_;
        double yOverRS = y * invRS_;
        // Distance from the North Pole
        double rho = Math.sqrt(xOverRS * xOverRS + yOverRS * yOverRS);
        // A radius past PI lies beyond the South Pole, outside the map.
        if (rho > Math.PI)
            return null;
        double phiRad = 0.5d * Math.PI - rho;
        double lambdaRad;
        if (phiRad >= JOIN_LAT_RAD)
        {
            lambdaRad = Math.atan2(absx, -y);
        }
        // Southern hemisphere lobes
        else
        {
            double zetaRad;
            zetaRad = Math.atan2(absx, -y);
            while (zetaRad < 0)
                zetaRad += 2*Math.PI;
            // Determine the index of this lobe
            int lobe = (int)(zetaRad/LOBE_WIDTH_RAD);
            // Rotate into the frame of the lobe's central meridian
            double rotateRad =
                -(HALF_LOBE_WIDTH_RAD + lobe * LOBE_WIDTH_RAD);
            double cosRotate = Math.cos(rotateRad);
            double sinRotate = Math.sin(rotateRad);
            double xrot = cosRotate * xOverRS - sinRotate * yOverRS;
            double yrot = sinRotate * xOverRS + cosRotate * yOverRS;
            // This inverts beta = PAR_SCALING·lambda·cos(phi)/alpha. Offsets past half a lobe
            // width fall in the gap between lobes and give null. Near the South Pole cos(phi)
            // tends to 0, so only points close to a lobe's central meridian stay inside.
            double alphaRad = rho;
            // Angle from the -Y axis of the rotated frame
            double betaRad = Math.atan2(Math.abs(xrot), -yrot);

            // Undo the scaling of longitude to obtain
            // the angle lambda from the lobe center in radians
            lambdaRad =
                alphaRad *  betaRad * INV_PAR_SCALING / Math.cos(phiRad) ;
            // Outside the lobe
            if (lambdaRad > HALF_LOBE_WIDTH_RAD)
                return null;

            // betaRad came from |xrot|, so the sign of xrot picks the side of the lobe center.
            if (xrot < 0)
                lambdaRad = -lambdaRad;
            // Undo the rotation into the lobe frame
            lambdaRad -= rotateRad;
        }

        if (x < 0)
            lambdaRad = -lambdaRad;

        double phi = Math.toDegrees(phiRad);
        if (phi < -90)
            return null;

        double lambda = Math.toDegrees(lambdaRad);

        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Calculate and store grid of lon/lat values corresponding to
     * each ixy pixel.  Used to find the effective ixy's in the inverse.
     **/
    @Override
    protected void calculateInverseArray()
    {
        synchronized (this)
        {
            for (int iiy = dyMax_; iiy > -dyMax_; iiy--)
            {
                int iy = -iiy;
                double y = iy + 0.5;
                double yOverRS = y * invRS_;
                double y2OverR2S2 = yOverRS * yOverRS;

                // Only ix >= 0 is visited, sampling pixel centers at +0.5, relying on the same
                // left-right symmetry as transformXY2LL.
                for (int ix = 0; ix < dxMax_; ix++)
                {
                    double x = ix + 0.5;
                    double xOverRS = x * invRS_;
                    // Distance from the North Pole
                    double rho = Math.sqrt(xOverRS * xOverRS + y2OverR2S2);
                    if (rho > Math.PI)
                        continue;
                    double phiRad = 0.5d * Math.PI - rho;
                    double lambdaRad;
                    if (phiRad >= JOIN_LAT_RAD)
                    {
                        lambdaRad = Math.atan2(xOverRS, -yOverRS);
                    }
                    // Southern hemisphere lobes
                    else
                    {
                        // xOverRS is positive here, so zeta lies in (0, PI] and needs no wrap.
                        double zetaRad;
                        zetaRad = Math.atan2(xOverRS, -yOverRS);
                        // Determine the index of this lobe
                        int lobe = (int)(zetaRad/LOBE_WIDTH_RAD);
                        // Rotate into the frame of the lobe's central meridian
                        double rotateRad =
                            -(HALF_LOBE_WIDTH_RAD + lobe * LOBE_WIDTH_RAD);
                        double cosRotate = Math.cos(rotateRad);
                        double sinRotate = Math.sin(rotateRad);
                        double xrot = cosRotate * xOverRS - sinRotate * yOverRS;
                        double yrot = sinRotate * xOverRS + cosRotate * yOverRS;
                        double alphaRad = rho;
                        // Angle from the -Y axis of the rotated frame
                        double betaRad = Math.atan2(Math.abs(xrot), -yrot);

                        // Undo the scaling of longitude to obtain
                        // the angle lambda from the lobe center in radians
                        lambdaRad =
                            alphaRad *  betaRad * INV_PAR_SCALING / Math.cos(phiRad) ;
                        // Outside the lobe
                        if (lambdaRad > HALF_LOBE_WIDTH_RAD)
                            continue;

                        if (xrot < 0)
                            lambdaRad = -lambdaRad;
                        // Undo the rotation into the lobe frame
                        lambdaRad -= rotateRad;
                    }

                    // Unlike transformXY2LL, lambdaC_ is not added here, so lambda stays an offset
                    // from the center.
                    double lambda = Math.toDegrees(lambdaRad);
                    double phi = Math.toDegrees(phiRad);
                    set2SymmetricPoints(ix, iy, lambda, phi);
                }  // for x
            }  // for y
         }  // synch
    }

    //--- DRAWING METHODS ----------------------------------------------------

    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
        double lon1, lon2;
        Bezier bcurve;

        for (int i=0; i<NUM_LOBES; i++)
        {
            // The 0.00001° inward offsets keep each edge inside lobe i. The forward transform
            // floors lambda/LOBE_WIDTH, so an exact east edge would fall in the next lobe.
            lon1 = lambdaC_ + i * LOBE_WIDTH + 0.00001;
            lon2 = lambdaC_ + i * LOBE_WIDTH + LOBE_WIDTH - 0.00001;

            bcurve = makeMeridianBezier(lon1);
            if (bcurve != null)
                bcurve.draw(g2d);
            bcurve = makeMeridianBezier(lon2);
            if (bcurve != null)
                bcurve.draw(g2d);
        }
    }

    /**
     * Draws a parallel of latitude. In the northern hemisphere this is a
     * circle centered at the North Pole; in the southern hemisphere it is
     * a circular arc per lobe through the lobe's west edge, center and
     * east edge.
     */
     @Override
     protected void drawParallel(Graphics2D g2d, double lat, String label)
     {
        double lon1, lon2, lon3;

         // Northerly lines
         // Will just be a circle centered at the pole
         if (lat >= 0)
         {
             // Every point at one northern latitude has the same rho, so a single sample gives the
             // circle radius.
             Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + 30, lat);
             if (dot == null)
                 return;
             double dx = (outCenterX_ - dot.x);
             double dy = (outCenterY_ - dot.y);
             double r = Math.sqrt(dx*dx + dy*dy);
             // The translation is undone afterward, so later drawing on g2d is unaffected.
             g2d.translate(outCenterX_, outCenterY_);
             ProjectionUtils.drawEllipse(g2d, 0, 0, r, r);
             g2d.translate(-outCenterX_, -outCenterY_);
         }
         // Southerly line
         else
         {
             // Draw 3 pt circular arcs per lobe
             for (int i=0; i<NUM_LOBES; i++)
             {
                 // Southern parallels also keep rho equal to the colatitude, so each lobe piece is
                 // an arc about the North Pole and three points fix it. The ends sit just inside
                 // the lobe edges, as in drawBorderLines.
                 lon1 = lambdaC_ + i * LOBE_WIDTH + 0.00001;
                 lon2 = lambdaC_ + i * LOBE_WIDTH + LOBE_WIDTH - HALF_LOBE_WIDTH;
                 lon3 = lambdaC_ + i * LOBE_WIDTH + LOBE_WIDTH - 0.00001;

                 Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
                 Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
                 Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);

                 GraphicUtils.drawCircularArc(g2d,
                     dot1.x, dot1.y, dot2.x, dot2.y, dot3.x, dot3.y);
             }  // lobes
         }
     }

     /**
      * Draws a straight line from the North Pole to the equator, followed by
      * a curve within the lobe down to the South Pole. A lobe's central
      * meridian is a single straight line to the South Pole.
      */
     @Override
     protected void drawMeridian(Graphics2D g2d, double lon, String label)
     {
         // Find the lobe containing lon by its distance (cdiff) from the
         // lobe's central meridian.
         for (int i=0; i<NUM_LOBES; i++) {

             double lobeCenter = lambdaC_ + i * LOBE_WIDTH + HALF_LOBE_WIDTH;
             lobeCenter = MapUtils.normalizeMP180(lobeCenter);
             double cdiff = Math.abs(MapUtils.normalizeMP180(lon - lobeCenter));
             if (cdiff > HALF_LOBE_WIDTH)
                 continue;

             // On the central meridian beta is 0 at every latitude, so the line to this lobe tip
             // is straight.
             Point2D.Double dot90S = transformLL2XYIgnoreMargins(lon, -90);

             // Central meridian of the lobe
             if (Math.abs(cdiff) < 0.00001)
             {
                 // Straight line from pole to pole
                 GraphicUtils.drawLine(
                     g2d, outCenterX_, outCenterY_, dot90S.x, dot90S.y);
                 return;
             }
             else
             {
                 // Latitude 0 takes the northern branch, which matches the lobe at the equator, so
                 // the straight segment ends where the lobe curve starts. An edge meridian matches
                 // two lobes, and the break below stops after the first, so its segment is drawn
                 // once and no curve is drawn here.
                 Point2D.Double dotEq = transformLL2XYIgnoreMargins(lon, -0);
                 // Straight line from the North Pole to the equator
                 GraphicUtils.drawLine(
                     g2d, outCenterX_, outCenterY_, dotEq.x, dotEq.y);

                 // On the lobe edge: only the straight line above the equator
                 if (cdiff > HALF_LOBE_WIDTH - 0.00001)
                     break;

                 Bezier bcurve = makeMeridianBezier(lon);
                 if (bcurve != null)
                     bcurve.draw(g2d);
             }
         } // for lobe's  lon
     }

    /**
      * Generates the Bezier curve to draw lon=lon from the South Pole
      * to the equator.
      */
     private Bezier makeMeridianBezier(double lon)
     {
         double lat;
         ArrayList<Point2D.Double> ptlist = new ArrayList<Point2D.Double>(240);
         // Samples every 0.5° from -90 to -0.5, which is 180 points, then the equator, for 181 in
         // all.
         for (lat=-90; lat<0; lat += 0.5)
         {
             Point2D.Double dot = transformLL2XYIgnoreMargins(lon, lat);
             ptlist.add(new Point2D.Double(dot.x, dot.y));
         }
         Point2D.Double dot = transformLL2XYIgnoreMargins(lon, 0);
         ptlist.add(new Point2D.Double(dot.x, dot.y));

         return new Bezier(false, ptlist);
     }
}
