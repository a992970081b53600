package gov.nasa.giss.map.proj;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azimuthal perspective projection whose horizon is cut off at a fixed
 * angular radius. The perspective distance is James's value or, optionally,
 * Clarke's value.
 */
public class JamesAzimuthal extends AzimuthalProjection {

    private static final Logger LOGGER = LoggerFactory
	    .getLogger(MethodHandles.lookup().lookupClass());
    public static final String PROJECTION_NAME = "James Azimuthal";
    public static final int PROPERTIES = 2097216;
    // James's perspective distance relative to radius.
    private static final double JAMES_D = 1.5;
    // Clarke's perspective distance relative to radius.
    private static final double CLARKE_D = 1.36666666666667;
    // Radial distance of the horizon.
    private static final double EDGE_RADIUS = 113.5;
    private static final double EDGE_RADIUS_RAD = Math.toRadians(EDGE_RADIUS);
    // Cos & sin of EDGE_RADIUS_RAD.
    private static final double COS_EDGE = Math.cos(EDGE_RADIUS_RAD);
    private static final double SIN_EDGE = Math.sin(EDGE_RADIUS_RAD);
    // ProjParam for setting to Clarke's perspective distance.
    private ProjBooleanParameter distParam_;
    // Perspective distance, currently either James's or Clarke's.
    private double dPerspective_ = JAMES_D;
    // Multiplier on _R_ for resizing view at the horizon.
    private double radiusFactor_;

    public JamesAzimuthal(int width, int height) {
	this(width, height, 0, 0);
    }
    public JamesAzimuthal(int width, int height, int xmargin, int ymargin) {
	super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
		1, 1);
	// Add parameter for choosing perspective distance.
	distParam_ = new ProjBooleanParameter(
		"Apply Clarke's projection point distance", "Apply Clarke's proj. pt. D",
		false);
	addParameter(distParam_);
	// This is assigned directly because the setClipAngle override ignores calls.
	clipAngle_ = EDGE_RADIUS;
	// The super call is needed because this class's override only logs.
	super.setAzimuthalFill(false);
	autoscale();
    }
    @Override
    public final void parameterChanged(ProjParameterEvent e) {
	ProjExtraParameter p
		= e == null ? null : (ProjExtraParameter) e.getSource();
	// A null event also applies the current checkbox state.
	if (p == null || p == distParam_) {
	    setClarkeDistance(distParam_.isSelected());
	}
    }
    /**
     * The clip angle is fixed to the horizon radius; this only logs the call.
     *
     * @param angle
     */
    @Override
    public final void setClipAngle(double angle) {
	LOGGER.debug("Clip angle param is not used by this projection");
    }
    /**
     * This projection is inherently empty outside the horizon circle; this
     * only logs the call.
     *
     * @param fill
     */
    @Override
    public final void setAzimuthalFill(boolean fill) {
	LOGGER.debug("Fill param is not used by this projection");
    }
    /**
     * Set the perspective distance to Clarke's value or James's value, and then
     * auto-rescale.
     *
     * @param b
     */
    public final void setClarkeDistance(boolean b) {
	if (b) {
	    dPerspective_ = CLARKE_D;
	} else {
	    dPerspective_ = JAMES_D;
	}
	autoscale();
    }
    /**
     * Compute the horizon radius factor and use it as the maximum extent.
     */
    @Override
    protected final void prepareScaling() {
	// This is the horizon circle's radius over R, from the forward formula at EDGE_RADIUS. With
	// James's 1.5: 1.5 * 0.91706 / (1.5 - 0.39875) ≈ 1.249.
	radiusFactor_ = dPerspective_ * SIN_EDGE
		/ (dPerspective_ + COS_EDGE);
	setMaxXYOverRS(radiusFactor_);
    }
    @Override
    protected final void finishScaling() {
	rhoBorder_ = radiusFactor_ * rS_;
	rhoBorder2_ = rhoBorder_ * rhoBorder_;
    }
    /**
     * Simple perspective projection except everything outside of EDGE_RADIUS
     * gets cut off as a sharp edge.
     *
     * @param cosZ
     * @return
     */
    @Override
    protected double getKForCosZ(double cosZ) {
	// -1 marks points beyond the 113.5° horizon. Otherwise dPerspective_ + cosZ is at least 1.366
	// - 0.399, so it is never zero.
	if (cosZ < COS_EDGE) {
	    return -1;
	}
	return dPerspective_ / (dPerspective_ + cosZ);
    }
    /**
     * Inverse of getKForCosZ, solved by Newton iteration starting from
     * rho / R.
     *
     * @param rho
     * @return
     */
    @Override
    protected final double getZRadForRho(double rho) {
	final int maxIterations = 33;
	final double threshold = 1e-5;
	double rhoOverRS = rho * invRS_;
	// This solves rho/R = D sin z / (D + cos z), rearranged as D + cos z - (D / (rho/R)) sin z =
	// 0.
	double dOverRho = dPerspective_ / rhoOverRS;
	double z = rhoOverRS;
	for (int iter = 0; iter < maxIterations; iter++) {
	    double sinZ = Math.sin(z);
	    double cosZ = Math.cos(z);
	    double func = dPerspective_ + cosZ - dOverRho * sinZ;
	    double dfunc = -sinZ - dOverRho * cosZ;
	    double dz = -func / dfunc;
	    z += dz;
	    if (Math.abs(dz) < threshold)
		break;
	}
	// After 33 iterations the latest estimate is returned even if dz is still above the threshold.
	return z;
    }
}
