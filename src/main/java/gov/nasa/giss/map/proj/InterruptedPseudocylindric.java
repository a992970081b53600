package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Common framework for interrupted pseudocylindric projections. Interruption
 * objects are specified as lists of equatorial longitudes to be used. Each
 * entry in the list is an 3-element array that specifies the west edge,
 * reference longitude, and east edge for each "gore". A gore may wrap across
 * the dateline, in which case its east edge is less than its west edge.
 * For simplicity of spherical math, these are located along the equator.
 */
public abstract class InterruptedPseudocylindric extends AbstractProjection {

    /**
     * Combined properties of interrupted pseudocylindric projections.
     */
    public static final int PROPERTIES = 16777224;
    /**
     * Currently selected interruption scheme.
     */
    private Interruption interruption_ = Interruption.UNINT;
    /**
     * Index of current interruption, required for using standard UI
     * params.
     */
    private int interruptionIdx_;
    /**
     * ProjParam for interruption choices.
     */
    private final ProjListParameter interruptParam_;
    /**
     * Limiting latitude [0,90) where the projection starts behaving
     * cylindrically, forcing various outline components to be straight
     * lines.
     */
    protected double cylindricLatLimit_;

    /**
     * Constructor defaults to the uninterrupted scheme, but this can be
     * changed later.
     *
     * @param name
     * @param properties
     * @param width
     * @param height
     * @param xmargin
     * @param ymargin
     * @param widthFactor
     * @param heightFactor
     */
    public InterruptedPseudocylindric(String name, int properties,
	    int width, int height, int xmargin, int ymargin,
	    double widthFactor, double heightFactor) {
	super(name, properties, width, height, xmargin, ymargin, widthFactor,
		heightFactor);
	// The subclass must declare both property bits; PROPERTIES above is their sum (8 + 16777216).
	if (!(hasProperty(8) && hasProperty(16777216))) {
	    throw new IllegalArgumentException(
		    "Subclassed projection does not specify INTERRUPTED & PSEUDOCYLINDRIC properties.");
	}
	// Add interruption schemes as a list param defined by Interruption enum.
	interruptParam_ = new ProjListParameter(
		"Scheme for interruption lobes/gores", "Format",
		Interruption.class, 0);
	// Index 0 is the first enum constant, UNINT, which matches the initial value of interruption_.
	addParameter(interruptParam_);
    }
    @Override
    public void parameterChanged(ProjParameterEvent e) {
	// A null event re-applies the current scheme choice as well as rescaling.
	ProjExtraParameter p = e == null ? null : (ProjExtraParameter) e
		.getSource();
	if (p == null || p == interruptParam_) {
	    setInterruption(interruptParam_.getIndex());
	}
	autoscale();
	// When a scheme is active, setCenter ignores the longitude, so 999.0 is never used. This call
	// only moves the center to the scheme's longitude.
	if (!isRecenterableLon())
	    setCenter(999.0, 0);
    }
    /**
     * Set the current interruption based on the Interruption enum's ordinal.
     * @param choice Interruption enum ordinal.
     */
    public void setInterruption(int choice) {
	interruptionIdx_ = choice;
	// The index is an enum ordinal, so reordering the Interruption constants changes what stored
	// indices mean. An index beyond the constants throws ArrayIndexOutOfBoundsException.
	interruption_ = Interruption.values()[interruptionIdx_];
    }
    /**
     * This overrides the standard version because the map is always centered
     * on the equator. When an interruption scheme is active, the center
     * longitude is taken from the scheme; only the UNINT scheme honours the
     * requested longitude.
     *
     * @param lon
     * @param lat
     */
    @Override
    public void setCenter(double lon, double lat) {
	// Java runs field initializers after the superclass constructor. If this is called from there,
	// interruption_ is still null and the requested longitude is used.
	if (interruption_ != null && interruption_ != Interruption.UNINT) {
	    super.setCenter(interruption_.getCenterLongitude(), 0);
	} else {
	    super.setCenter(lon, 0);
	}
    }
    public boolean isShowingInterrupted() {
	return interruption_ != Interruption.UNINT;
    }
    @Override
    public boolean isRecenterableLon() {
	return interruption_ == Interruption.UNINT;
    }
    @Override
    public boolean isRecenterableLat() {
	return false;
    }
    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label) {
	double absLambda = Math.abs(MapUtils.normalizeMP180(lon
		- lambdaC_));
	// The meridian opposite the center lies on the map edge, which the border code draws instead.
	if (absLambda > 179.99999)
	    return;
	super.drawMeridian(g2d, lon, label);
    }
    /**
     * Draw the outline, either per interruption gore or as a single
     * uninterrupted outline.
     *
     * @param g2d
     */
    @Override
    protected void drawBorderLines(Graphics2D g2d) {
	if (isShowingInterrupted())
	    drawBorderLinesInterrupted(g2d);
	else
	    drawBorderLinesUninterrupted(g2d);
    }
    /**
     * Draw the outline when showing interruption. This uses the interruption
     * specs rather than try to calculate things directly.
     *
     * @param g2d
     */
    private void drawBorderLinesInterrupted(Graphics2D g2d) {
	// This is reached only for schemes other than UNINT, whose gore lists are non-empty.
	double[][] north = interruption_.getGores()[0];
	double[][] south = interruption_.getGores()[1];
	boolean hasPoleLine = false;

	Point2D.Double dot1 = transformLL2XY(north[0][0], 90);
	Point2D.Double dot2 = transformLL2XY(north[0][2], 90);

	// If the first gore's edges map to different x at the pole, the poles are lines and each gore
	// gets a pole segment. Otherwise the poles are points.
	hasPoleLine = (Math.abs(dot1.x - dot2.x) > 1e-5);

	Path2D.Double polePath = new Path2D.Double();

	// Edges are offset 1e-5 inward so each lies inside its own gore rather than its neighbour.
	// Inner edges stop at cylindricLatLimit_, where neighbouring gores meet in the straight band.
	// The outermost edges run down to the equator.
	for (int ii = 0; ii < north.length; ii++) {
	    // First draw meridians at gore west & east edges.
	    if (ii != 0 && cylindricLatLimit_ != 0)
		drawBorderMeridian(g2d, north[ii][0] + 1e-5, cylindricLatLimit_, 90);
	    else
		drawBorderMeridian(g2d, north[ii][0] + 1e-5, 0, 90);
	    if (ii != north.length - 1 && cylindricLatLimit_ != 0)
		drawBorderMeridian(g2d, north[ii][2] - 1e-5, cylindricLatLimit_, 90);
	    else
		drawBorderMeridian(g2d, north[ii][2] - 1e-5, 0, 90);
	    // Add northern pole line, if present.
	    if (hasPoleLine) {
		// The pole itself is avoided by 1e-5.
		Point2D.Double dot11 = transformLL2XY(north[ii][0] + 1e-5, 90 - 1e-5);
		Point2D.Double dot21 = transformLL2XY(north[ii][2] - 1e-5, 90 - 1e-5);
		polePath.moveTo(dot11.x, dot11.y);
		polePath.lineTo(dot21.x, dot21.y);
	    }
	}
	for (int ii = 0; ii < south.length; ii++) {
	    // Now the southern gores.
	    if (ii != 0 && cylindricLatLimit_ != 0)
		drawBorderMeridian(g2d, south[ii][0] + 1e-5, -90, -cylindricLatLimit_);
	    else
		drawBorderMeridian(g2d, south[ii][0] + 1e-5, -90, 0);
	    if (ii != south.length - 1 && cylindricLatLimit_ != 0)
		drawBorderMeridian(g2d, south[ii][2] - 1e-5, -90, -cylindricLatLimit_);
	    else
		drawBorderMeridian(g2d, south[ii][2] - 1e-5, -90, 0);
	    // Add southern pole line, if present.
	    if (hasPoleLine) {
		Point2D.Double dot11 = transformLL2XY(south[ii][0] + 1e-5, -90 + 1e-5);
		Point2D.Double dot21 = transformLL2XY(south[ii][2] - 1e-5, -90 + 1e-5);
		polePath.moveTo(dot11.x, dot11.y);
		polePath.lineTo(dot21.x, dot21.y);
	    }
	}
	if (hasPoleLine)
	    g2d.draw(polePath);
    }
    /**
     * Draw the outline when showing uninterrupted. This draws right & left
     * meridians and then, if the poles are lines rather than points, the two
     * pole lines. Note there's no equator line, which is covered by
     * parallels.
     *
     * @param g2d
     */
    private void drawBorderLinesUninterrupted(Graphics2D g2d) {
	try {
	    double rightLon = lambdaC_ + 179.99999;
	    double leftLon = lambdaC_ - 179.99999;
	    
	    // np steps of 90/105 degrees cover one hemisphere. The 210 + 1 = 2*np + 1 slots hold both
	    // hemispheres, so changing np requires changing 210 too.
	    int np = 105;
	    double fact = 90.0 / np;
	    Point2D.Double[] dotsE = new Point2D.Double[210 + 1];
	    Point2D.Double[] dotsW = new Point2D.Double[210 + 1];
	    for (int j = 0; j <= np; j++) {
		double jj = fact * j;
		Point2D.Double dot
			= transformLL2XY(rightLon, jj);

		// Slot np is the equator. North fills toward index 0 and its mirror about outCenterY_
		// fills toward 2*np, so each curve runs pole to pole. The west curve reflects the east one
		// about outCenterX_, which assumes the projection is symmetric.
		dotsE[np - j] = new Point2D.Double(dot.x, dot.y);
		dotsE[np + j] = new Point2D.Double(dot.x, 2 * outCenterY_ - dot.y);

		dotsW[np - j] = new Point2D.Double(2 * outCenterX_ - dot.x, dot.y);
		dotsW[np + j] = new Point2D.Double(2 * outCenterX_ - dot.x, 2 * outCenterY_ - dot.y);

	    }
	    (new Bezier(false, dotsE)).draw(g2d);
	    (new Bezier(false, dotsW)).draw(g2d);
	    Point2D.Double dot1 = transformLL2XY(lambdaC_ + 179.99999, 90);
	    Point2D.Double dot2 = transformLL2XY(lambdaC_ - 179.99999, 90);
	    // Equal x means the poles are points and need no line.
	    if (dot1.x != dot2.x) {
		Path2D.Double polePath = new Path2D.Double();
		dot1 = transformLL2XY(leftLon, 90 - 1e-5);
		dot2 = transformLL2XY(rightLon, 90 - 1e-5);
		polePath.moveTo(dot1.x, dot1.y);
		polePath.lineTo(dot2.x, dot2.y);
		dot1 = transformLL2XY(leftLon, -90 + 1e-5);
		dot2 = transformLL2XY(rightLon, -90 + 1e-5);
		polePath.moveTo(dot1.x, dot1.y);
		polePath.lineTo(dot2.x, dot2.y);
		g2d.draw(polePath);
	    }
	} catch (Exception ef) {
	}
    }

    private void drawBorderMeridian(Graphics2D g2d, double lon, double lat1,
	    double lat2) {
	double minLat = Math.min(lat1, lat2);
	double maxLat = Math.max(lat1, lat2);
	double dlat = 0.5;
	// The count is truncated. A span of 0 to 90 gives 180 steps and 181 points, but a span of 55.3
	// gives 110 steps and the curve stops at minLat + 55.0.
	int steps = (int) (Math.abs(maxLat - minLat) / dlat);
	PointLL[] points = new PointLL[steps + 1];
	for (int jj = 0; jj <= steps; jj++) {
	    double lat = minLat + dlat * jj;
	    // Exact poles are nudged inward by 1e-5.
	    if (lat >= 90) {
		lat = 90 - 1e-5;
	    }
	    if (lat <= -90) {
		lat = -90 + 1e-5;
	    }
	    points[jj] = new PointLL(lon, lat);
	}
	drawBezier(g2d, translatePath(points));
    }
    @Override
    protected void drawParallel(Graphics2D g2d, double lat,
	    String label) {
	Path2D.Double path = new Path2D.Double();
	// Within the cylindric band (and always when uninterrupted) the
	// parallel is one straight span across the map. Otherwise it is drawn
	// as one span per gore, between the gore's west and east edges.
	if (this.isRecenterableLon() || lat == 0 || Math.abs(lat) <= cylindricLatLimit_) {
	    double leftEdge = lambdaC_ - 179.99999;
	    double rightEdge = lambdaC_ + 179.99999;
	    Point2D.Double dot1 = transformLL2XY(leftEdge, lat);
	    Point2D.Double dot2 = transformLL2XY(rightEdge, lat);
	    if(dot1 != null && dot2 != null) {
	    	path.moveTo(dot1.x, dot1.y);
	    	path.lineTo(dot2.x, dot2.y);
	    }

	} else 
	    if (lat > 0) {
		double[][] north = interruption_.getGores()[0];
		for (int ii = 0; ii < north.length; ii++) {
		    Point2D.Double dot1 = transformLL2XY(
			    north[ii][0] + 1e-5, lat);
		    Point2D.Double dot2 = transformLL2XY(
			    north[ii][2] - 1e-5, lat);
		    if (dot1 != null && dot2 != null) {
			path.moveTo(dot1.x, dot1.y);
			path.lineTo(dot2.x, dot2.y);
		    }
		}
	    } else {
		double[][] south = interruption_.getGores()[1];
		for (int ii = 0; ii < south.length; ii++) {
		    Point2D.Double dot1 = transformLL2XY(
			    south[ii][0] + 1e-5, lat);
		    Point2D.Double dot2 = transformLL2XY(
			    south[ii][2] - 1e-5, lat);
		    if (dot1 != null && dot2 != null) {
			path.moveTo(dot1.x, dot1.y);
			path.lineTo(dot2.x, dot2.y);
		    }
		}
	    }
	g2d.draw(path);
    }
    /**
     * Given an X and the scaling factors relative to lambda, find the central
     * longitude for the corresponding gore and then adjust lambda relative to
     * that.
     *
     * @param x
     * @param xFactorAtLat
     * @param xFactorAtEq
     * @param north If false, assume south.
     * @return
     */
    protected double getLongitudeForX(double x, double xFactorAtLat,
	    double xFactorAtEq, boolean north) {
	// In the uninterrupted case, x scales straight to longitude, and anything beyond ±180 from the
	// center is off the map.
	if (isRecenterableLon()) {
	    double lambdaRad = x * xFactorAtLat;
	    if (Math.abs(lambdaRad) > Math.PI)
		return Double.NaN;
	    return lambdaC_ + Math.toDegrees(lambdaRad);
	} else {
	    // The equator factor gives the longitude x would have at the equator. This picks the gore,
	    // since gore edges are defined there.
	    double elon = Math.toDegrees(x * xFactorAtEq);
	    if (Math.abs(elon) > 180)
		return Double.NaN;
	    elon += lambdaC_;
	    // Only the sign of the latitude argument matters to getGore.
	    double[] gore = getGore(elon, north ? 1 : -1);
	    double dlon1 = gore[1] - gore[0];
	    double dlon2 = gore[2] - gore[1];
	    // Gores crossing the dateline give negative spans. For example, OCEANS {110, -170, -100}
	    // gives dlon1 = -280 + 360 = 80 and dlon2 = 70.
	    if (dlon1 < 0)
		dlon1 += 360;
	    if (dlon2 < 0)
		dlon2 += 360;
	    double clon = gore[1];
	    double cx = lonToLambdaRad(clon) / xFactorAtEq;
	    // This is the offset from the gore's reference longitude at this latitude. It is NaN if it
	    // passes the gore's west or east edge.
	    double dclon = Math.toDegrees((x - cx) * xFactorAtLat);
	    if (dclon + dlon1 < 0)
		return Double.NaN;
	    else if (dclon - dlon2 > 0)
		return Double.NaN;
	    // The result is not normalized: clon -170 with dclon -75 returns -245.
	    return dclon + clon;
	}
    }
    /**
     * Given lon and lat, find the gore west, middle, and east longitudes that
     * bound the point.
     *
     * @param lon
     * @param lat >=0 for north. <0 for south.
     * @return The 3-element array containing the gore west, middle, and east
     * longitudes.
     */
    protected double[] getGore(double lon, double lat) {
	double nlon = MapUtils.normalizeMP180(lon);
	if (lat >= 0) {
	    double[][] north = interruption_.getGores()[0];
	    for (int i = 0; i < north.length; i++) {
		// A gore wrapping the dateline holds longitudes at or east of its west edge, or at or west
		// of its east edge. For example, {110, -170, -100} holds 150 and -120. Edges are
		// inclusive, so a shared edge returns the earlier gore.
		boolean wraps = north[i][2] < north[i][0];
		if (wraps) {
		    if (nlon >= north[i][0] || nlon <= north[i][2]) {
			return north[i];
		    }
		} else if (nlon >= north[i][0] && nlon <= north[i][2]) {
		    return north[i];
		}
	    }
	    // If no gore matched, for example because of a gap in the list, the first gore is used.
	    return north[0];
	} else {
	    double[][] south = interruption_.getGores()[1];
	    for (int i = 0; i < south.length; i++) {
		boolean wraps = south[i][2] < south[i][0];
		if (wraps) {
		    if (nlon >= south[i][0] || nlon <= south[i][2]) {
			return south[i];
		    }
		} else if (nlon >= south[i][0] && nlon <= south[i][2]) {
		    return south[i];
		}
	    }
	    return south[0];
	}
    }
    /**
     * NB contrary to the naming of the distance parameters, here you'll
     * calculate the distances from the center, not the corner!
     *
     * @param ix
     * @param iy
     * @param lon
     * @param phi
     */
    protected void setPoint(int ix, int iy, double lon, double phi) {
	// iy counts up from the center, so iy = 0 is the row just above outCenterY_. Points outside
	// the output are dropped.
	int row = outCenterY_ - iy - 1;
	int col = outCenterX_ + ix;
	if (row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_)
	    return;
	int index = row * outWidth_ + col;
	invArrayLon_[index] = MapUtils.normalize360(lon);
	invArrayLat_[index] = phi;
	// Map the point to its source pixel, if it has one.
	int srcY = getSrcPixelY(phi);
	// A negative pixel means there is no source pixel; invArray_ then keeps its previous entry.
	if (srcY > -1) {
	    int srcX = getSrcPixelX(lon);
	    if (srcX > -1) {
		invArray_[index] = srcY * srcWidth_ + srcX;
	    }
	}
    }
}
