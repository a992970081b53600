/*
 * Maps longitude/latitude to output pixels and back on a star-shaped world map with a fixed centre
 * at REFERENCE_LON on the north pole. North of JOIN_LAT it is a polar azimuthal equal-area disc;
 * south of it there are four 90° lobes whose radius grows linearly as latitude falls. The static
 * constants, all derived from the join latitude and lobe width, are shared by the forward
 * transform, the per-point inverse and the inverse lookup table. The table is filled for one
 * quadrant and mirrored into the other three by set4SymmetricPoints. The drawing methods build
 * their outlines, parallels and meridians from the forward transform.
 */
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
 * The William-Olsson projection
 */
public class WilliamOlsson extends AbstractProjection
{
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Name of the projection
     */
    public static final String PROJECTION_NAME =
            "William-Olsson";

    /**
     * Projection properties
     */
    public static final int PROPERTIES = 16908290;

    /**
     * Latitude in degrees where the polar cap meets the lobes; every constant down to
     * COS_HALF_J_COLAT is derived from it.
     */
    private static final double JOIN_LAT = 20.0;
    private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);
    private static final double JOIN_COLAT_RAD = 0.5*Math.PI - JOIN_LAT_RAD;
    private static final double COS_JOIN = Math.cos(JOIN_LAT_RAD);
    private static final double SIN_JOIN = Math.sin(JOIN_LAT_RAD);
    private static final double SEC_JOIN = 1.0/COS_JOIN;
    /**
     * K_JOIN*COS_JOIN equals 2·sin(colatitude/2) at the join, the azimuthal radius of that
     * parallel in unit-sphere radii, so RHO_JOIN is the radial boundary between the cap and lobe
     * branches of the inverse.
     */
    private static final double K_JOIN = Math.sqrt(2.0/(1.0 + SIN_JOIN));
    private static final double RHO_JOIN = K_JOIN * COS_JOIN;
    private static final double COS_HALF_J_COLAT = Math.cos(0.5*JOIN_COLAT_RAD);

    /**
     * Four lobes of 90° each; the 45° half width is both the offset of a lobe's central meridian
     * from its start and the rotation that turns lobe 0 into the lower-right quadrant.
     */
    private static final int NUM_LOBES = 4;
    private static final double LOBE_WIDTH = 360.0 / NUM_LOBES;
    private static final double HALF_LOBE_WIDTH = LOBE_WIDTH / 2.0;

    private static final double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH);
    private static final double HALF_LOBE_WIDTH_RAD = 0.5 * LOBE_WIDTH_RAD;
    private static final double COS_HALF_LOBE_WIDTH = Math.cos(
            HALF_LOBE_WIDTH_RAD);
    private static final double SIN_HALF_LOBE_WIDTH = Math.sin(
            HALF_LOBE_WIDTH_RAD);
    private static final double COS_LOBE_WIDTH = Math.cos(LOBE_WIDTH_RAD);
    private static final double SIN_LOBE_WIDTH = Math.sin(LOBE_WIDTH_RAD);

    /**
     * rho = LOBE_SCALING*alpha equals RHO_JOIN when alpha is the join colatitude, so the lobes
     * meet the cap without a jump. MER_SCALING stretches latitude steps below the join and
     * PAR_SCALING stretches the angular spread; the INV_ values are reciprocals used by the
     * inverse transforms.
     */
    private static final double LOBE_SCALING = RHO_JOIN / JOIN_COLAT_RAD;
    private static final double INV_LOBE_SCALING = 1.0/LOBE_SCALING;
    private static final double MER_SCALING = COS_HALF_J_COLAT * SEC_JOIN;
    private static final double INV_MER_SCALING = 1.0/MER_SCALING;
    private static final double PAR_SCALING = JOIN_COLAT_RAD * SEC_JOIN;
    private static final double INV_PAR_SCALING = 1.0/PAR_SCALING;

    /**
     * Half-extent of the map in unit-sphere radii, passed to the superclass as both the x and y
     * extent and set in the static block below.
     */
    private static final double SIZE_FACTOR;

    private static final double REFERENCE_LON = -20.0;

    static
    {
        // Evaluates the lobe formulas at latitude maxLat on a lobe's starting edge (xlambda =
        // −45°). After the 45° rotation that point's y coordinate is rho·cos45°·(sin β − cos β),
        // and its magnitude becomes SIZE_FACTOR.
        double maxLat = -74.388;
        double maxLatRad = Math.toRadians(maxLat);
        double alphaRad = JOIN_COLAT_RAD +
                MER_SCALING*(JOIN_LAT_RAD - maxLatRad);
        double rho = LOBE_SCALING * alphaRad;
        double betaRad = -PAR_SCALING * HALF_LOBE_WIDTH_RAD *
                Math.cos(maxLatRad)/alphaRad;
        SIZE_FACTOR = rho * Math.abs((Math.sin(betaRad)-Math.cos(betaRad)) *
                COS_HALF_LOBE_WIDTH);
    }


    /**
     * Constructor
     *
     * @param width output rectangle width
     * @param height output rectangle height
     */
    public WilliamOlsson(int width, int height)
    {
        this(width, height, 0, 0);
    }

    /**
     * Constructor
     *
     * @param width             output rectangle width
     * @param height            output rectangle height
     * @param xmargin           left-right margin
     * @param ymargin           top-bottom margin
     */
    public WilliamOlsson(int width, int height,
            int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height,
                xmargin, ymargin, SIZE_FACTOR, SIZE_FACTOR);
        // super.setCenter is required because this class's own setCenter ignores every call;
        // isRecenterableLon/Lat return false to match.
        super.setCenter(REFERENCE_LON, 90.0);
    }

    /**
     * Does nothing; the center of this projection is fixed
     *
     * @param lon   center longitude
     * @param lat   center latitude
     */
    @Override
    public void setCenter(double lon, double lat)
    {
        LOGGER.trace("Projection does not support changing center.");
    }

    /**
     * Check whether the map is recenterable in longitude
     *
     * @return  true if recenterable in longitude
     */
    @Override
    public boolean isRecenterableLon()
    {
        return false;
    }

    /**
     * Check whether the map is recenterable in latitude
     *
     * @return  true if recenterable in latitude
     */
    @Override
    public boolean isRecenterableLat()
    {
        return false;
    }

    /**
     * Transforms a latitude/longitude point to projection x-y coordinates
     *
     * @param lon longitude  (in degrees)
     * @param lat latitude (in degrees)
     * @return x-y coordinates in the projection plane,
     * or null if transform fails
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.0)
        {
            throw new IllegalArgumentException(
                    "Latitude must be in range [-90\u0080,90\u0080].");
        }
        // The north pole maps onto the output centre.
        if (lat > 89.99999) //return center of top lobe
        {
            return new Point2D.Double(outCenterX_, outCenterY_);
        }

        double phiRad = Math.toRadians(lat);
        double x, y;

        // Cap branch: √2(cos φ/2 − sin φ/2) = 2 sin(colat/2), the azimuthal equal-area radius, and
        // lambda 0 points straight down (negative y). For example, φ = 20° gives rho = RHO_JOIN.
        if (lat >= JOIN_LAT)
        {
            double halfPhiRad = 0.5 * phiRad;
            double cosHalfPhi = Math.cos(halfPhiRad);
            double sinHalfPhi = Math.sin(halfPhiRad);
            double rho = Math.sqrt(2.0) * (cosHalfPhi - sinHalfPhi);
            double lambdaRad = lonToLambdaRad(lon);
            x = rho * Math.sin(lambdaRad);
            y = -rho * Math.cos(lambdaRad);
        }
        else //lat < JOIN_LAT
        {
            // alpha starts at the join colatitude and grows by MER_SCALING per radian southward,
            // so φ = JOIN_LAT gives rho = RHO_JOIN, matching the cap branch.
            double alphaRad = JOIN_COLAT_RAD +
                    MER_SCALING*(JOIN_LAT_RAD - phiRad);
            double rho = LOBE_SCALING * alphaRad;
            double lambda = MapUtils.normalize360(lonToLambda(lon));
            // Truncation picks the lobe, 0..3 for lambda in [0,360). For example, lambda = 200
            // gives lobe 2 and xlambda = 200 − 180 − 45 = −25, the offset from that lobe's central
            // meridian.
            int lobe = (int)(lambda / LOBE_WIDTH);
            double betaRad;
            if (lat < -89.99999) //use beta = 0 for pole
            {
                // At the south pole every longitude collapses onto the lobe's central line.
                betaRad = 0.0;
            }
            else
            {
                double xlambda = lambda - LOBE_WIDTH * lobe - HALF_LOBE_WIDTH;
                double xlambdaRad = Math.toRadians(xlambda);
                // beta is the angle from the lobe axis and shrinks with cos φ and growing alpha;
                // because rho depends only on latitude, parallels remain arcs about the centre.
                betaRad = PAR_SCALING * xlambdaRad *
                        Math.cos(phiRad) / alphaRad;
            }
            double xx = rho * Math.sin(betaRad);
            double yy = -rho * Math.cos(betaRad);
            // Rotating by 45° points lobe 0's axis into the lower-right quadrant, the same
            // direction as lambda = 45° in the cap.
            double xxx = xx*COS_HALF_LOBE_WIDTH - yy*SIN_HALF_LOBE_WIDTH;
            double yyy = xx*SIN_HALF_LOBE_WIDTH + yy*COS_HALF_LOBE_WIDTH;

            // Each pass adds a further 90° turn, so lobe k ends up k quarter-turns from lobe 0.
            for (int i=1; i<=lobe; i++) //rotate about origin for each lobe
            {
                double x1 = COS_LOBE_WIDTH*xxx - SIN_LOBE_WIDTH*yyy;
                double y1 = SIN_LOBE_WIDTH*xxx + COS_LOBE_WIDTH*yyy;
                xxx = x1;
                yyy = y1;
            }
            x = xxx;
            y = yyy;
        }
        // Unit-sphere coordinates are scaled by rS_ and shifted to the output centre; y is
        // subtracted because screen rows grow downward.
        x = outCenterX_ + x * rS_;
        y = outCenterY_ - y * rS_;

        return new Point2D.Double(x, y);
    }
    
    /**
     * Transforms a projection x-y to longitude/latitude
     * Returns null if the x-y pair is outside the map
     *
     * @param xx x-coordinate
     * @param yy y-coordinate
     * @return lon/lat coordinates, or null if projection fails
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
        double absx = Math.abs(x);
        double absy = Math.abs(y);
        // Points past the half-extents dxMax_/dyMax_ are off the map, and the exact centre returns
        // getCenter() directly.
        if (absx > dxMax_ || absy > dyMax_)
        {
            return null;
        }
        else if (x == 0.0 && y == 0.0)
        {
            return getCenter();
        }
        
        double rho = Math.sqrt(x * x + y * y) * invRS_;

        double phiRad, lambdaRad;
        if (rho <= RHO_JOIN) //use azimuthal
        {
            // Inverts rho = 2 sin(z/2), with z the colatitude; sinZ is non-negative here, so the
            // atan2 gives the same angle as atan2(x, −y).
            double z = 2.0 * Math.asin(0.5 * rho);
            double sinZ = Math.sin(z);
            phiRad = 0.5*Math.PI - z;
            lambdaRad = Math.atan2(x*sinZ, -y*sinZ);
        }
        else //extended sinusoidal
        {
            // Inverts the lobe radius; a latitude below −90° means the point lies past the map's
            // southern tips.
            double alphaRad = rho * INV_LOBE_SCALING;
            phiRad = JOIN_LAT_RAD - (alphaRad - JOIN_COLAT_RAD) *
                    INV_MER_SCALING;
            if (phiRad < -0.5*Math.PI) return null;
            
            double cosPhi = Math.cos(phiRad);
            int lobe = 0; 

            // The quadrant picks the lobe: x > 0 and y > 0 is lobe 1, x < 0 is lobe 2 above the
            // centre and lobe 3 otherwise, and any other point stays in lobe 0.
            if (x > 0.0 && y > 0.0)       lobe = 1;
            else if (x < 0.0)
            {    
                if (y > 0.0)      lobe = 2;
                else              lobe = 3;
            }

            // atan2(|x|,|y|) folds the point into the lobe-0 quadrant as an angle from the
            // downward axis. Removing the 45° rotation and undoing the beta scaling gives xlambda,
            // and adding 45° gives lambda within lobe 0.
            double betaRad = Math.atan2(absx, absy);
            lambdaRad = alphaRad * (betaRad - HALF_LOBE_WIDTH_RAD) *
                    INV_PAR_SCALING / cosPhi;
            lambdaRad += HALF_LOBE_WIDTH_RAD;
            lambdaRad = MapUtils.normalizeTwoPi(lambdaRad);
            // A folded lambda beyond 90° lies in the gap between lobes.
            if (lambdaRad > 0.5*Math.PI) return null;
            
            while (lambdaRad < 0) lambdaRad += 2.0*Math.PI;

            // Unfolds the mirrored angle: lobe 1 mirrors across the horizontal axis (π − λ), lobe
            // 2 is a half turn (λ + π), and lobe 3 mirrors across the vertical axis (2π − λ). For
            // example, folded 30° in lobe 1 becomes 150°.
            switch (lobe)
            {
                case 0:
                    break;
                case 1:
                    lambdaRad = Math.PI - lambdaRad;
                    break;
                case 2:
                    lambdaRad += Math.PI;
                    break;
                case 3:
                    lambdaRad = 2.0*Math.PI - lambdaRad;
                    break;
                default:
            }
        }
        double phi = Math.toDegrees(phiRad);
        if (phi < -90.0) return null;
        double lambda = Math.toDegrees(lambdaRad);
        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Creates the arrays for inverse transforms
     */
    @Override
    protected void calculateInverseArray()
    {
        synchronized (this)
        {
            // Samples pixel centres with x > 0 and y ≤ 0.5 (iy = −iiy), the lobe-0 quadrant, as
            // offsets from the centre in pixels scaled by invRS_. set4SymmetricPoints fills the
            // three mirror images.
            for (int iiy=0; iiy<dyMax_; iiy++)
            {
                int iy = -iiy;
                double y = iy + 0.5;
                double yOverRS = y*invRS_;
                double y2OverRS2 = yOverRS*yOverRS;

                for (int ix=0; ix<dxMax_; ix++)
                {
                    double x = ix + 0.5;
                    double xOverRS = x*invRS_;
                    double rho = Math.sqrt(xOverRS*xOverRS + y2OverRS2);

                    double phiRad, lambdaRad;
                    if (rho <= RHO_JOIN) //use azimuthal
                    {
                        double z = 2.0 * Math.asin(0.5 * rho);
                        double sinZ = Math.sin(z);
                        phiRad = 0.5*Math.PI - z;
                        lambdaRad = Math.atan2(x*sinZ, -y*sinZ);
                    }
                    else //extended sinusoidal
                    {
                        double alphaRad = rho * INV_LOBE_SCALING;
                        phiRad = JOIN_LAT_RAD - (alphaRad - JOIN_COLAT_RAD) *
                                INV_MER_SCALING;
                        // Pixels south of the pole or between lobes are skipped, so their array
                        // entries are not written here.
                        if (phiRad < -0.5*Math.PI) continue;
                        // The sample already lies in lobe 0's quadrant, so atan2(x, −y) is its
                        // angle from the downward axis without folding.
                        double betaRad = Math.atan2(x, -y);
                        lambdaRad = alphaRad * (betaRad - HALF_LOBE_WIDTH_RAD) *
                                INV_PAR_SCALING / Math.cos(phiRad);
                        lambdaRad += HALF_LOBE_WIDTH_RAD;
                        lambdaRad = MapUtils.normalizeTwoPi(lambdaRad);
                        if (lambdaRad > 0.5*Math.PI) continue;
                	}

                    double lambda = Math.toDegrees(lambdaRad);
                    double phi = Math.toDegrees(phiRad);

                    set4SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
    }

    private void set4SymmetricPoints(int ix, int iy, double dlambda, double phi)
    {
        // col/row is the sampled pixel; colF mirrors it left-right and rowF mirrors it top-bottom
        // about the output centre. If any of the four falls outside the output, none of them is
        // written.
        int col = outCenterX_ + ix;
        int colF = outCenterX_ - ix - 1;
        int row = outCenterY_ - iy - 1;
        int rowF = outCenterY_ + iy;

        if (row < 0 || row >= outHeight_ || rowF < 0 || rowF >= outHeight_ ||
                col < 0 || col >= outWidth_ || colF < 0 || colF >= outWidth_)
            return;

        // The left-right image gets lambdaC_ − dλ, the two-way image +dλ+180 and the top-bottom
        // image −dλ+180, matching lobes 3, 2 and 1 of transformXY2LL; all four share the latitude.
        double lonTR = lambdaC_ + dlambda;
        double lonTL = lambdaC_ - dlambda;

        int indexTR = row * outWidth_ + col;
        int indexTL = row * outWidth_ + colF;
        int indexBL = rowF * outWidth_ + colF;
        int indexBR = rowF * outWidth_ + col;

        invArrayLon_[indexTR] = lonTR;
        invArrayLon_[indexTL] = lonTL;
        invArrayLon_[indexBL] = lonTR + 180.0;
        invArrayLon_[indexBR] = lonTL + 180.0;

        invArrayLat_[indexTR] = phi;
        invArrayLat_[indexTL] = phi;
        invArrayLat_[indexBL] = phi;
        invArrayLat_[indexBR] = phi;

        // A negative source row or column means there is no source pixel, and that invArray_ entry
        // is left as it was. Stored entries are row-major indices into the source image.
        int srcY = getSrcPixelY(phi);
        if (srcY < 0) return;
        int srcXTR = getSrcPixelX(invArrayLon_[indexTR]);
        int srcXTL = getSrcPixelX(invArrayLon_[indexTL]);
        int srcXBL = getSrcPixelX(invArrayLon_[indexBL]);
        int srcXBR = getSrcPixelX(invArrayLon_[indexBR]);

        if (srcXTR > -1) invArray_[indexTR] = srcY * srcWidth_ + srcXTR;
        if (srcXTL > -1) invArray_[indexTL] = srcY * srcWidth_ + srcXTL;
        if (srcXBL > -1) invArray_[indexBL] = srcY * srcWidth_ + srcXBL;
        if (srcXBR > -1) invArray_[indexBR] = srcY * srcWidth_ + srcXBR;
    }

    /**
     * Draws outline
     *
     * @param g2d Graphics2D
     */
    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
        for (int i=0; i<NUM_LOBES; i++)
        {
            // Both edges sit 0.00001° inside lobe i's span, so the truncating lobe choice in the
            // forward transform does not flip a boundary meridian into the neighbouring lobe.
            double lon1 = lambdaC_ + i*LOBE_WIDTH + 0.00001;
            double lon2 = lambdaC_ + (i + 1)*LOBE_WIDTH - 0.00001;
            Bezier bcurve = makeMeridianBezier(lon1);
            if (bcurve != null) bcurve.draw(g2d);
            bcurve = makeMeridianBezier(lon2);
            if (bcurve != null) bcurve.draw(g2d);
        }
    }

	/**
	 * Draw a parallel
	 *
	 * @param g2d           Graphics2D
	 * @param lat           latitude of the parallel
	 * @param label         label to assign to this element
	 */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
    {
        // rho depends only on latitude, so every parallel is circular about the centre. In the cap
        // it is a full circle whose radius is measured from one transformed point.
        if (lat >= JOIN_LAT) //draw upper lobe as circular arc
        {
            Point2D.Double dot = transformLL2XYIgnoreMargins(
                    lambdaC_ + HALF_LOBE_WIDTH, lat);
            if (dot == null) return;
            double dx = outCenterX_ - dot.x;
            double dy = outCenterY_ - dot.y;
            double r = Math.sqrt(dx*dx + dy*dy);
            g2d.translate(outCenterX_, outCenterY_);
            ProjectionUtils.drawEllipse(g2d, 0.0, 0.0, r, r);
            g2d.translate(-outCenterX_, -outCenterY_);
        }
        else
        {
            // Below the join, each lobe gets an arc through its two near-edge points and its
            // central point, which leaves the gaps between lobes undrawn.
            for (int i=0; i<NUM_LOBES; i++)
            {
                double lon1 = lambdaC_ + i*LOBE_WIDTH + 0.00001;
                double lon2 = lambdaC_ + i*LOBE_WIDTH + HALF_LOBE_WIDTH;
                double lon3 = lambdaC_ + (i+1)*LOBE_WIDTH - 0.00001;

                Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
                Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
                Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);

                GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y,
                        dot2.x, dot2.y, dot3.x, dot3.y);
            }
        }
    }

    /**
     * Draw a meridian
     *
     * @param g2d           Graphics2D
     * @param lon           longitude of the meridian
     * @param label         label to assign to this element
     */
    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label)
    {
        for (int i=0; i<NUM_LOBES; i++)
        {
            // lobeCenter is the lobe's central longitude in [−180,180]; cdiff is lon's distance
            // from it, and lobes that do not contain lon are skipped.
            double lobeCenter = MapUtils.normalizeMP180(
                    lambdaC_ + i*LOBE_WIDTH + HALF_LOBE_WIDTH);
            double cdiff = Math.abs(MapUtils.normalizeMP180(lon - lobeCenter));
            if (cdiff > HALF_LOBE_WIDTH) continue;

            Point2D.Double dot90S = transformLL2XYIgnoreMargins(lon, -90);
            // On a lobe's central line beta is zero, so the whole meridian is one straight line
            // from the centre to the south pole.
            if (Math.abs(cdiff) < 0.00001) //center lobe straight line
            {
                GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_,
                        dot90S.x, dot90S.y);
                return;
            }
            //else icky curve
            Point2D.Double dotEq = transformLL2XYIgnoreMargins(lon, JOIN_LAT);
            // Within the cap every meridian is a radial straight line from the centre to the join.
            GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_,
                    dotEq.x, dotEq.y);

            // Meridians on a lobe edge stop here; drawBorderLines draws those edges.
            if (cdiff > 44.99999) return;

            Bezier bcurve = makeMeridianBezier(lon);
            if (bcurve != null) bcurve.draw(g2d);
        }
    }

    private Bezier makeMeridianBezier(double lon)
    {
        // Samples latitudes −90 to 19.5 in 0.5° steps (220 points) plus the join point, 221 in
        // all, within the initial capacity of 240.
        ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
        for (double lat=-90; lat<JOIN_LAT; lat+=0.5)
        {
            Point2D.Double dot = transformLL2XYIgnoreMargins(lon, lat);
            ptlist.add(new Point2D.Double(dot.x, dot.y));
        }
        Point2D.Double dot = transformLL2XYIgnoreMargins(lon, JOIN_LAT);
        ptlist.add(new Point2D.Double(dot.x, dot.y));

        return new Bezier(false, ptlist);
    }
}
