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
 * <p>Rendering of the Bartholomew Tetrahedral Projection, a
 * three-lobed figure that represents the surface of a sphere.</p>
 *
 * <p>In short, the projection is a combined azimuthal-lobed
 * projection.  North of <code>JOIN_LAT</code> the parallels are
 * concentric circles around the North Pole, a parallel of latitude
 * phi being at distance rho = 90-phi.  South of it the map is split
 * into three lobes, each of which is handled in its own rotated
 * coordinates, and the parallels are drawn as circular arcs.</p>
 *
 * <fieldset><legend>General notes on Map Projections, including
 * notation used in naming variables.</legend>
 *
 * <p><em>Coordinates:</em> The projections are written assuming that
 * input values of latitude and longitude (lat & lon) specified in
 * degrees.  They are converted to radians as needed, using the
 * variables phi = lat in radians, lambda = lon in radians.</p>
 * </fieldset>
 */
public class BartholomewTetrahedral
    extends BiSymmetricProjection
{
    /**
     * Logger object.
     */
    private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    //  
    //  Class Constants
    //  

    /**
     * Name of the projection.
     */
    public static final String PROJECTION_NAME = "Bartholomew Tetrahedral";

    /**
     * Property flags of the projection.
     */
    public static final int PROPERTIES = 16908290;

    /**
     * Latitude at which the azimuthal zone around the North Pole
     * joins the lobed zone.  Parallels at or north of it lie on
     * circles around the North Pole, those at lower latitudes lie on
     * arcs.
     */
    private static final double JOIN_LAT = 23.5;

    /**
     * JOIN_LAT in radians.
     */
    private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);

    /**
     * Colatitude for JOIN_LAT: Pi/2 - JOIN_LAT in radians.
     */
    private static final double JOIN_COLAT_RAD = (0.5 * Math.PI) -
	JOIN_LAT_RAD;

    /**
     * cos(JOIN_LAT)
     */
    private static final double COS_JOIN = Math.cos(JOIN_LAT_RAD);

    /**
     * sec(JOIN_LAT)
     */
    private static final double SEC_JOIN = 1. / COS_JOIN;

    /**
     * Number of lobes on the projection.
     */
    private static final int NUM_LOBES = 3;

    /**
     * Angular width of a lobe, in degrees.
     */
    private static final double LOBE_WIDTH = 360. / (double)NUM_LOBES;

    /**
     * 1/2 lobe width, in degrees.
     */
    private static final double HALF_LOBE_WIDTH = 0.5 * LOBE_WIDTH;

    /**
     * LOBE_WIDTH in radians.
     */
    private static final double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH);

    /**
     * 1/2 LOBE_WIDTH_RAD.
     */
    private static final double HALF_LOBE_WIDTH_RAD = 0.5 * LOBE_WIDTH_RAD;

    /**
     * (90-JOIN_LAT) * sec(JOIN_LAT); used for converting lambda into
     * the rotation angle beta in the lobed zone.
     */
    private static final double PAR_SCALING = JOIN_COLAT_RAD * SEC_JOIN;

    /**
     * Inverse of <code>PAR_SCALING</code>.
     */
    private static final double INV_PAR_SCALING =
	COS_JOIN / JOIN_COLAT_RAD;

    /**
     * cos(HALF_LOBE_WIDTH_RAD)
     */
    private static final double COS_HALF_LOBE_WIDTH =
	Math.cos(HALF_LOBE_WIDTH_RAD);

    /**
     * sin(HALF_LOBE_WIDTH_RAD)
     */
    private static final double SIN_HALF_LOBE_WIDTH =
	Math.sin(HALF_LOBE_WIDTH_RAD);

    /**
     * cos(LOBE_WIDTH_RAD)
     */
    private static final double COS_LOBE_WIDTH =
	Math.cos(LOBE_WIDTH_RAD);

    /**
     * sin(LOBE_WIDTH_RAD)
     */
    private static final double SIN_LOBE_WIDTH =
	Math.sin(LOBE_WIDTH_RAD);


    /**
     * Maximum value of x/rS.
     */
    private static final double MAX_X_OVER_RS =
        SIN_HALF_LOBE_WIDTH * Math.PI;

    /**
     * Maximum value of y/rS.
     */
    private static final double MAX_Y_OVER_RS =
        0.5 * (Math.PI +
               SIN_HALF_LOBE_WIDTH *
               ((0.5*Math.PI) - Math.toRadians(-44.468)));

    /**
     * Shift in y between the center of the output area and the North
     * Pole, in units of rS.
     */
    private static final double Y_SHIFT =
	MAX_Y_OVER_RS - Math.PI;

    /**
     * Central meridian used as the reference location of the
     * projection.
     */
    private static final double REFERENCE_LON = -30;


    //  
    //  Instance variables
    //  

    /**
     * Output y coordinate of the North Pole.
     */
    private double outCenterYActual_;


    //  
    //  Constructors
    //  

    /**
     * Constructor without margins.
     *
     * @param width the output image width, in pixels
     *
     * @param height the output image height, in pixels
     */

    public BartholomewTetrahedral(int width, int height) {
	this(width, height, 0, 0);
    }

    /**
     * Constructor with margins.
     *
     * @param width the output image width, in pixels
     *
     * @param height the output image height, in pixels
     *
     * @param xmargin the number of pixels on the left and right sides outside 
     * of the projection
     *
     * @param ymargin the number of pixels on the top and bottom 
     * sides outside of the projection
     */
    public BartholomewTetrahedral(int width, int height,
                                  int xmargin, int ymargin)
    {
	super(PROJECTION_NAME, PROPERTIES, width, height,
              xmargin, ymargin,
              MAX_X_OVER_RS, MAX_Y_OVER_RS);
        finishScaling();
	// Calls the superclass directly because the override below ignores every request; this fixes
	// the center at lon -30 on the North Pole.
	super.setCenter(REFERENCE_LON, 90);
    }

    /**
     * {@inheritDoc} for a projection that doesn't support recentering,
     * this inaction will occur.
     */
    @Override
    public void setCenter(double lon, double lat) {
        // Recentering is ignored, and isRecenterableLon and isRecenterableLat report false to
        // match.
        LOGGER.trace("Projection does not support changing center.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRecenterableLon() {return false;}

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean isRecenterableLat() {return false;}

    /**
     *  For any projection using a "scale" variable, the value of that
     *  variable may not be known until other values (e.g. left, right
     *  top and bottom margins) are certain.  A subclass constructor
     *  must call this subroutine once that's all worked out, so that
     *  other quantities can be calculated.  Please be sure to
     *  recompute any quantities here if this subroutine is called more
     *  than once.
     */
    @Override
    protected final void finishScaling()
    {
        // Y_SHIFT moves the North Pole off the output center, so rS_ must already be set; the
        // constructor therefore calls this only after super.
        outCenterYActual_ = (double) outCenterY_ - (Y_SHIFT*rS_);
        LOGGER.trace("OCY {}, shift {}, OCYA {}", outCenterY_, Y_SHIFT, outCenterYActual_);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
	// Throw exception if the latitude is out of bounds.
	if (Math.abs(lat) > 90.)
	    throw new IllegalArgumentException
		("Latitude must be in range [-90\u0080,90\u0080].");

	double x;
	double y;

	// The North Pole maps to the center point.
	if (lat > 89.99999) {
	    x = outCenterX_;
	    y = outCenterYActual_;
	    return new Point2D.Double(x, y);
	}

	double phiRad = Math.toRadians(lat);

	if (lat >= JOIN_LAT) { // Azimuthal zone.

	    // Get longitude into radians.
	    double lambdaRad = lonToLambdaRad(lon);
	    
	    double cosPhi = Math.cos(phiRad);
	    double sinPhi = Math.sin(phiRad);
	    
	    // Distance from the North Pole.
	    double z, rho, k;
	    rho = cosPhi;

	    // z is the colatitude in radians, k = z / sin(z).
	    double cosZ = sinPhi;
	    z = Math.acos(cosZ); // rad
	    // Because sin(z) equals cos(phi), rho becomes z, so distance from the pole is the
	    // colatitude in radians. The early return for the pole avoids 0/0 as z reaches 0.
	    k = z / Math.sin(z); // dimensionless
	    rho *= k;
	    
	    // Calculate displacements. We don't need any beta
	    // substitution in this zone.
	    x = rho * Math.sin(lambdaRad);
	    y = -rho * Math.cos(lambdaRad);

	} else { // Lobate zone
	    
	    // Bring the longitude into [0,360).
	    double lambda = lonToLambda(lon);
	    // After this, lobe = lambda / LOBE_WIDTH gives 0 below 120, 1 from 120 and 2 from 240. For
	    // example, lambda 150 is in lobe 1, with an offset of 150 - 180 = -30 degrees from that
	    // lobe's central meridian.
	    while (lambda < 0.) {
		lambda += 360.;
	    }

	    // Which lobe?
	    int lobe = (int)(lambda/LOBE_WIDTH); 

	    // Colatitude in radians.
	    double alphaRad = (0.5*Math.PI) - phiRad;

	    
	    double xxx, yyy, xx, yy;

	    // Distance from the North Pole is the colatitude.
	    double rho = alphaRad;
	    
	    // Longitude measured from the central meridian of the
	    // lobe, converted to the rotation angle beta.
	    double xlambdaRad
		= Math.toRadians(lambda - (HALF_LOBE_WIDTH + lobe*LOBE_WIDTH));	
	    // At JOIN_LAT the factor PAR_SCALING * cos(phi) / alpha reduces to 1, so beta equals the
	    // longitude offset there and the lobes meet the azimuthal zone without a jump. At the
	    // South Pole beta is forced to 0, so each lobe ends in its own tip.
	    double betaRad = (lat < -89.99999) ? 0. :
		PAR_SCALING * xlambdaRad * Math.cos(phiRad)
		/ (alphaRad);
	    
	    // Get meridian line in lobe aligned coordinates.
	    xx = rho * Math.sin(betaRad);
	    yy = -rho * Math.cos(betaRad);
	    
	    // Rotate by half a lobe width.
	    xxx = xx * COS_HALF_LOBE_WIDTH - yy * SIN_HALF_LOBE_WIDTH;
	    // Lobe coordinates put beta = 0 straight down. Turning by half a lobe width puts lobe 0's
	    // central meridian at 60 degrees, matching the 60 + lobe*LOBE_WIDTH offset above.
	    yyy = xx * SIN_HALF_LOBE_WIDTH + yy * COS_HALF_LOBE_WIDTH;

	    // Now rotate so that multiple lobes are spaced in full circle.
	    switch (lobe) {
	    // Lobe 1 turns a further +120 degrees, centering it at 180; lobe 2 turns -120, centering
	    // it at 300. Any other index keeps lobe 0's placement.
	    case 1:
		x = xxx * COS_LOBE_WIDTH + yyy * (-SIN_LOBE_WIDTH);
		y = xxx * (SIN_LOBE_WIDTH) + yyy * COS_LOBE_WIDTH;
		break;
	    case 2:
		x = xxx * COS_LOBE_WIDTH + yyy * (SIN_LOBE_WIDTH);
		y = xxx * (-SIN_LOBE_WIDTH) + yyy * COS_LOBE_WIDTH;
		break;
	    default:
		x = xxx;
		y = yyy;
		break;
	    }	    
	}

	
	// Now calculate actual projection coordinates.
	x = outCenterX_ + x * rS_;
	// Screen y grows downward, so north-positive map y is subtracted.
	y = outCenterYActual_ - y * rS_;

	return new Point2D.Double(x, y);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        // Translate to centered coordinates.
	double x, y;
        x = xx - outCenterX_;
        // Flipped so y is positive toward the top, as in the forward transform.
        y = outCenterYActual_ - yy;

	// Rare special case return.
	if (0. == x && 0. == y)
	    return getCenter();

	double absx;
	double xOverRS, yOverRS;
	double rho, phi, lambda; 
	double lambdaRad, phiRad;

	// Normalize.	
	absx = Math.abs(x);
	// Only |x| is used because the lobes sit at 60, 180 and 300 degrees, mirror images about the
	// vertical through the pole. The sign is restored at the end. This keeps zeta in [0, pi], so
	// only lobes 0 and 1 occur.
	xOverRS = absx * invRS_;
	yOverRS = y * invRS_;

	// Distance from North Pole, in units of rS.
	rho = Math.sqrt(xOverRS*xOverRS + yOverRS*yOverRS);

	// pi is the colatitude of the South Pole, the farthest any mapped point lies from the North
	// Pole.
	if (rho > Math.PI) // Beyond the outer edge of the projection.
	    return null;
        else {
	    phiRad = (0.5*Math.PI) - rho;
	}

	// Same >= boundary as the forward transform, so a point on JOIN_LAT falls in the same zone
	// both ways.
	if (phiRad >= JOIN_LAT_RAD) { // Azimuthal zone.
	    lambdaRad = Math.atan2(absx, -y);
	} else { // Lobe zone.
	    
	    // First get lobe position and rotation.
	    double zetaRad = Math.atan2(absx, -y);
	    while (zetaRad < 0.) {
		zetaRad += 2.*Math.PI;
	    }
	    int lobe = (int)(zetaRad / LOBE_WIDTH_RAD);
	    	    
	    // Negative of the forward rotation, taking the point back into lobe-aligned coordinates.
	    double rotateRad = -(HALF_LOBE_WIDTH_RAD +
				lobe * LOBE_WIDTH_RAD);
	    double cosRotate = Math.cos(rotateRad);
	    double sinRotate = Math.sin(rotateRad);

	    // Rotate into lobe aligned coordinates.
	    double xrot, yrot;
	    xrot = xOverRS * cosRotate - yOverRS * sinRotate;
	    yrot = xOverRS * sinRotate + yOverRS * cosRotate;


	    // Rotation position in triangle.
	    double alphaRad = rho; 
	    // The sign of xrot is set aside here and reapplied after the edge check.
	    double betaRad = Math.atan2(Math.abs(xrot), -yrot);
	    
	    // Lambda of line is directly proportional to beta scaled by
	    // latitude-dependent sec(phi).  
	    lambdaRad = alphaRad * betaRad * INV_PAR_SCALING
		/ Math.cos(phiRad);	    

	    // Points beyond the edge of the lobe are off the map.
	    if (lambdaRad > HALF_LOBE_WIDTH_RAD)
		return null; 
		
	    if (xrot < 0.)
		lambdaRad = -lambdaRad;
	    // Subtracting the negative rotation adds the lobe's central angle back; for lobe 1 that is
	    // 120 + 60 = 180 degrees.
	    lambdaRad -= rotateRad;    
	}

	if (x < 0.)
	    lambdaRad = -lambdaRad;

	// Convert for return.
	phi = Math.toDegrees(phiRad);
	if (phi < -90.)
	    return null;
	lambda = Math.toDegrees(lambdaRad);
        return new PointLL((lambdaC_ + lambda), phi);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void calculateInverseArray()
    {
	synchronized (this) {
	    for (int iiy = dyMax_; iiy > -dyMax_; iiy--) {
		int iy = -iiy;

		// Distance from center, in pixels.
		double y = (iy + 0.5);

		// Normalize relative to the North Pole.
		double yOverRS = y * invRS_ - Y_SHIFT;
		double y2OverR2S2 = yOverRS * yOverRS;

		// Only x >= 0 is computed, relying on the same left-right mirror symmetry as
		// transformXY2LL; each result is passed once to set2SymmetricPoints.
		for (int ix = 0; ix < dxMax_; ix++) {

		    // Distance from center, in pixels.
		    double x = ix + 0.5;

		    // Normalize.
		    double rho, phiRad, phi, lambda;
		    double xOverRS = x * invRS_;                

		    // Distance from the North Pole, in units of rS.
		    rho = Math.sqrt(xOverRS*xOverRS + y2OverR2S2);

		    if (rho > Math.PI)
			continue;
		    phiRad = (0.5*Math.PI) - rho; // radians north positive
		    double lambdaRad;
		
		    if (phiRad >= JOIN_LAT_RAD) { // Azimuthal zone.
			lambdaRad = Math.atan2(xOverRS, -yOverRS);
		    } else { // Lobe zone.

			// First get lobe position and rotation.
			double zetaRad = Math.atan2(xOverRS, -yOverRS);
			// xOverRS is always positive here, so zeta lies in (0, pi] and needs no wrap.
			int lobe = (int)(zetaRad / LOBE_WIDTH_RAD);
		    	    
			double rotateRad = -(HALF_LOBE_WIDTH_RAD +
					     lobe * LOBE_WIDTH_RAD);
			double cosRotate = Math.cos(rotateRad);
			double sinRotate = Math.sin(rotateRad);

			// Rotate into lobe aligned coordinates.
			double xrot, yrot;
			xrot = xOverRS * cosRotate - yOverRS * sinRotate;
			yrot = xOverRS * sinRotate + yOverRS * cosRotate;


			// Rotation position in triangle.
			double alphaRad = rho; 
			double betaRad = Math.atan2(Math.abs(xrot), -yrot);
		    
			// Lambda of line is directly proportional to beta
			// scaled by latitude-dependent sec(phi).
			lambdaRad = alphaRad * betaRad * INV_PAR_SCALING /
			    Math.cos(phiRad);	    

			// Points beyond the edge of the lobe are off the map.
			if (lambdaRad > HALF_LOBE_WIDTH_RAD)
			    continue;
		
			if (xrot < 0.)
			    lambdaRad = -lambdaRad;
			lambdaRad -= rotateRad;      
		    }
                
		    // Now get the values into degrees.
		    lambda = Math.toDegrees(lambdaRad);
		    phi = Math.toDegrees(phiRad);

		    set2SymmetricPoints(ix, iy, lambda, phi);

		} // end for loop over x values
	    } // end for loop over y values
	}

    } // end calculateInverseArray()

    /**
     * {@inheritDoc}
     *
     * @param g2d the Graphics object
     */
    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
	double lon1, lon2; // border meridian lons
	Bezier bcurve; // meridian will be a Bezier

	for (int i = 0; i < NUM_LOBES; i++) {
	    // Each edge is moved 1e-5 degree into lobe i so the forward transform places it in that
	    // lobe rather than the neighbour. Both edges are drawn because a shared edge maps to a
	    // different line in each lobe.
	    lon1 = lambdaC_ + i*LOBE_WIDTH + 1.e-5;
	    lon2 = lambdaC_ + i*LOBE_WIDTH + LOBE_WIDTH - 1.e-5;
	    bcurve = makeMeridianBezier(lon1);
	    if (null != bcurve) {
		bcurve.draw(g2d);
	    }
	    bcurve = makeMeridianBezier(lon2);
	    if (null != bcurve) {
		bcurve.draw(g2d);
	    }
	}
	
    }

    /**
     * {@inheritDoc}
     *
     * @param g2d the graphics object
     *
     * @param lat the parallel's latitude
     *
     * @param label a <code>String</code> with the
     * <code>String</code> representation of <code>lat</code>
     */
    @Override
    protected void drawParallel(Graphics2D g2d,
				double lat, // this is normalized lat
				String label) // not currently used
    {
	double dx, dy, r; // parallel methods
	double lon1, lon2, lon3; // parallel methods

	Point2D.Double dot;

	if (lat >= JOIN_LAT) {
	    dot = transformLL2XYIgnoreMargins(lambdaC_ + 60., lat);
	    if (null == dot)
		return;
	    dx = outCenterX_ - dot.x;
	    dy = outCenterYActual_ - dot.y;
	    r = Math.sqrt(dx*dx + dy*dy);
	    // Circle of radius r around the North Pole.
	    g2d.translate(outCenterX_, outCenterYActual_);
	    // North of JOIN_LAT every parallel is a circle about the pole, so the single point at
	    // lambdaC_ + 60 fixes its radius.
	    ProjectionUtils.drawEllipse(g2d, 0., 0., r, r);
	    g2d.translate(-outCenterX_, -outCenterYActual_);
	    
	    return;
	}
	
	for (int i = 0; i < NUM_LOBES; i++) {
	    lon1 = lambdaC_ + i*LOBE_WIDTH + 1.e-5;
	    lon2 = lambdaC_ + i*LOBE_WIDTH + 0.5*LOBE_WIDTH;
	    lon3 = lambdaC_ + i*LOBE_WIDTH + LOBE_WIDTH - 1.e-5;
	    
	    Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
	    Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
	    Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);

	    // South of JOIN_LAT, each lobe's parallel is a circular arc through its two ends and its
	    // middle, with the ends kept 1e-5 degree inside the lobe.
	    GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y,
			    dot2.x, dot2.y, dot3.x, dot3.y);
	}

    }

    /**
     * {@inheritDoc}
     *
     * @param g2d the graphics object
     *
     * @param lon the meridian's longitude
     *
     * @param label a <code>String</code> equal to the
     * <code>String</code> representation of lon.  It is not used in
     * this version of this method.
     */
    @Override
    protected void drawMeridian(Graphics2D g2d,
				double lon, // this is normalized lon
				String label) // not currently used
    {
        final double EPSILON_LON = 1.e-5;

	Point2D.Double dot90S;
	Point2D.Double dotEq;

        for (int i = 0; i < NUM_LOBES; i++) {
	    double midLon = MapUtils.normalizeMP180
		(lambdaC_ + (i*LOBE_WIDTH) + HALF_LOBE_WIDTH);
	    double cDiff = Math.abs
		(MapUtils.normalizeMP180(lon - midLon));

	    // Skip lobes that this meridian does not cross.
            if (cDiff > HALF_LOBE_WIDTH)
		continue;

	    dot90S = transformLL2XYIgnoreMargins(lon, -90.);

	    // The central meridian of a lobe is a straight line.
	    if (Math.abs(cDiff) < EPSILON_LON) {
		GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dot90S.x, dot90S.y);
		// A lobe's central meridian is one straight line from the pole to the lobe tip, so nothing
		// more is drawn.
		return;
	    }
            
	    // Straight part from the North Pole to the join latitude.
	    dotEq = transformLL2XYIgnoreMargins(lon, JOIN_LAT);
	    // Meridians are straight in the azimuthal zone, so only the part south of JOIN_LAT needs a
	    // curve.
	    GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dotEq.x, dotEq.y);

	    // Lobe edges are drawn by drawBorderLines().
	    if (cDiff > 59.99999)
		return;

	    // Curve
	    Bezier bcurve = makeMeridianBezier(lon);
	    if (null != bcurve) {
		bcurve.draw(g2d);
	    }
	}
        
    }

    private Bezier makeMeridianBezier(double lon)
    {
	ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
	// Steps of 0.5 degree from -90 up to 23.0 give 227 points, within the initial capacity of 240.
	for (double lat = -90; lat < JOIN_LAT; lat += 0.5) {      
	    Point2D.Double dot = transformLL2XYIgnoreMargins(lon, lat);
	    ptlist.add(new Point2D.Double(dot.x, dot.y));
	}
	// The join point is appended last so the curve ends at JOIN_LAT, where the straight segment
	// from drawMeridian ends.
	Point2D.Double dot = transformLL2XYIgnoreMargins(lon, JOIN_LAT);
	ptlist.add(new Point2D.Double(dot.x, dot.y));	    
	return new Bezier(false, ptlist);
    }

}
