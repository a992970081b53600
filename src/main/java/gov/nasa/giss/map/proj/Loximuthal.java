package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Projection definition for the Loximuthal Projection.
 */
public class Loximuthal extends BiSymmetricProjection
{
	/**
	 * The constant map name is passed to the superclass along with PROPERTIES.
	 */
	public static final String PROJECTION_NAME = "Loximuthal";
	
	/**
	 * The set of properties defined for this projection.
	 */
	public static final int PROPERTIES = 8;

    /**
     * Maximum extent of the map in units of the sphere radius.
     */
    private static final double
        MAX_X_OVER_RS = Math.PI,  
        MAX_Y_OVER_RS = Math.PI/2;
    private static final double PI_OVER_4 = 0.25*Math.PI;

	/**
	 * We store the cosine and tangent term of the reference parallel so that
	 * we don't have to calculate them more than we have to.
	 */
    private double
        phi1Rad_,
        cosPhi1_,
        tanPhi1Term_,
        yshift_;
    private ProjDoubleParameter phi1Param_;
    private static final double DEFAULT_PHI1 = 40;

    
    /**
     * Constructor. Margins set to zero.
     * @param width The total width of the image, including margins.
     * @param height The total height of the image, including margins.
     */
    public Loximuthal(int width, int height)
    {
        this(width, height, 0, 0);
    }

    /**
     * Constructor
	 * @param width The total width of the image, including margins (pixels).
	 * @param height The total height of the image, including margins (pixels).
     * @param xmargin The width of the margin on the left and right side (pixels).
     * @param ymargin The height of the margin at top and bottom (pixels).
     */
    public Loximuthal(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height,
            xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
        phi1Param_ = new ProjDoubleParameter(
            "Latitude of reference parallel",
            "Reference Lat.",
            "\u00B0N", 
            DEFAULT_PHI1, -90, 90, 
            false, false);
        addParameter(phi1Param_);
        parameterChanged(null);
    }
    
    /**
     * If the reference latitude changes, we need to recalculate the cosine
     * and tangent term.
     * @param e the triggering event.
     */
    @Override
    public void parameterChanged(ProjParameterEvent e)
    {
        // A null event has no source and simply re-applies the parameter's current value. An event
        // from any other parameter is rejected.
        ProjExtraParameter p = (e == null? null : (ProjExtraParameter)e.getSource());
        if (p != null && p != phi1Param_) {
            throw new IllegalArgumentException("Unknown parameter");
        }
        setReferenceParallel(phi1Param_.getValue());          
    }

    /**
     * Define the reference parallel (in degrees) for which we would like the
     * scale to be "true".
     * @param lat The reference parallel. Units are degrees, must be in the range
     * [-90,90].
     */
    public void setReferenceParallel(double lat)  
    {
        // Exactly +90 and -90 are accepted.
        if (Math.abs(lat) > 90) {
            throw new IllegalArgumentException("Lat must be in range [-90\u0080,90\u0080].");
        }
        phi1Rad_ = Math.toRadians(lat);
        cosPhi1_ = Math.cos(phi1Rad_);
        // The log of tan(pi/4+phi/2) is the isometric latitude. So the log of a ratio against this
        // term, as used in both transforms, is the difference of isometric latitudes between phi
        // and the reference parallel.
        tanPhi1Term_ = Math.tan(PI_OVER_4 + 0.5*phi1Rad_);
        // With yshift_ equal to phi1, y_unit = phi1 + dphi reduces to phi itself, so parallels are
        // straight lines spaced evenly by latitude. For example, latitude 60 lies 1.047 radii
        // above the centre whatever phi1 is.
        yshift_ = phi1Rad_;
        // Runs after the terms are updated, so scaling sees the new reference parallel.
        autoscale();
    }
    
	/**
	 * Convert lat/lon position on unit earth sphere to x,y position in the
	 * a Loximuthal projection.
     *
     * x_unit = dlambda dphi/[ln(tan(pi/4+phi/2)/tan(pi/4+phi_1/2))]
     * y_unit = phi_1 + dphi
     *
	 * where
     * 
     * dphi = phi - phi1
     * 
	 * @param lon The longitude to transform (degrees).
	 * @param lat The latitude to transform (degrees).
	 * @return The pixel position of the specified lat and lon (may be off-screen
	 * or even in the margins).
	 * @throws IllegalArgumentException if lat is not in the range [-90, 90].
	 */
	@Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
        double absLat = Math.abs(lat);
        if (absLat > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        double lambdaRad = lonToLambdaRad(lon);
        double phiRad = Math.toRadians(lat);
        
        double phiFactor;
        
        // Near the reference parallel, dphi/ln(...) tends to cos(phi1), so the first branch uses
        // that instead of evaluating 0/0. With phi1 = 40, a point on that parallel at lambda = pi
        // lies 0.766*pi = 2.41 radii from the centre.
        double dphiRad=phiRad-phi1Rad_;

        // Divide by zero checks.
        if (Math.abs(dphiRad) < 1e-10)
        {
            // But note formula automatically handles lambdaRad=0 case at this
            // point.
            phiFactor=cosPhi1_;
        }
        else if (Math.abs(lambdaRad) < 1e-10)
        {
            // On the central meridian x is zero whatever the factor, so the logarithm is skipped.
            phiFactor=0.;
        }
        else if (absLat > 89.99999)
        {
            // At the poles the factor vanishes.
            phiFactor=0.;
        }
        else
        {
            // For phi between the poles the ratio exceeds 1 exactly when phi > phi1, so the log
            // shares the sign of dphi. phiFactor is then positive and x has the sign of lambda.
            double tanPhiTerm = Math.tan(PI_OVER_4 + 0.5*phiRad);
            double logTerm = Math.log(tanPhiTerm/tanPhi1Term_);
            phiFactor = dphiRad/logTerm;
        }
        
        double x = lambdaRad*phiFactor;
        double  y=yshift_+dphiRad;

        x = outCenterX_ + x*rS_;
        // Screen y grows downward, so the unit y is subtracted.
        y = outCenterY_ - y*rS_;
		return new Point2D.Double(x, y);
	}
	
	/**
	 * Convert an x,y pixel location to lat,lon position on unit world map.
	 * Calculation based on {@link Projection#transformLL2XY(double, double) } routine.
	 *
	 * phi follows directly from y_unit = phi_1 + dphi, and dlambda is x_unit
	 * divided by the same latitude factor used by the forward transform.
	 *
	 * @param xx The x part of the point to transform (pixels).
	 * @param yy The y part of the point to transform (pixels).
	 * @return The lon, lat coordinates of the specified point, or null if off the map.
	 */
	@Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy; // use device coordinates (+y = up)
        
        // This is only a rectangle test. Points inside it but past the edge meridian are rejected
        // further on.
        if (Math.abs(x)>dxMax_||Math.abs(y)>dyMax_) {
            return null;
        }
        
        double xOverRS = x*invRS_;
        
        // Combine rescaling by invRS_ and application of yshift_ and phi1Rad_.
        double yOverRS = y*invRS_-yshift_;

        double dphiRad = yOverRS;
        
        // Because yshift_ equals phi1Rad_, phi is simply y/rS.
        double phiRad=dphiRad+phi1Rad_;
        double phi=Math.toDegrees(phiRad);
        
        double lambdaRad;

        double phiFactor;
        
        // Each pole is a single point at x = 0, so no other column maps to a pole.
        if (phi>89.9999999999 || phi<-89.9999999999) {
          if (xOverRS > 1e-10) return null;
          lambdaRad=0.;
        } else {
            // Have to also avoid divide by zero below.
            if (Math.abs(dphiRad) < 1e-10) {
                // NOTE cosPhi1_ assignment handles the lambdaRad = 0.0 case
                // for all possible values of cosphi.
                // Finally x==0.0 means lambda==0.
                phiFactor = cosPhi1_;
            } else {
                double tanPhiTerm = Math.tan(PI_OVER_4 + 0.5*phiRad);
                double logTerm = Math.log(tanPhiTerm/tanPhi1Term_);
                phiFactor = dphiRad/logTerm;
            }

            // phiFactor is positive here, so lambda keeps the sign of x.
            lambdaRad = xOverRS/phiFactor;

            if (Math.abs(lambdaRad) > Math.PI) return null;
        }

        double lambda=Math.toDegrees(lambdaRad);

        return new PointLL(lambdaC_+lambda, phi);
    }

	/**
	 * Calculate the table mapping (x,y) pixel positions to (lon, lat).
	 */
	@Override
	protected void calculateInverseArray()
    {
        synchronized(this) {
        
            // The map is mirrored east-west but not north-south (unless phi1 is zero). So every
            // row from bottom to top is computed, while only columns with x >= 0 are computed and
            // mirrored.
            for(int iy = -dyMax_; iy < dyMax_; iy++)
            {
                // Pixel centres lie half a pixel off the integer index.
                double y = iy+0.5;
                // Combine rescaling by invRS_ and application of yshift_ and
                // phi1Rad_.
                double yOverRS = y*invRS_-yshift_;

                double dphiRad = yOverRS;
                double phiRad = dphiRad + phi1Rad_;
                double phi = Math.toDegrees(phiRad);

                // Don't bother to calculate inverse for dy_d values off map.
                if (phi > 89.9999999999 || phi < -89.9999999999) {
                    // Rows beyond a pole lie off the map.
                    continue;
                }

                double phiFactor;
                // Have to also avoid divide by zero below.
                if (Math.abs(dphiRad) < 1e-10) {
                    // NOTE cosPhi1_ assignment handles the lambdaRad = 0.0 case
                    // for all possible values of cosphi.
                    // Finally x==0.0 means lambda==0.
                    phiFactor = cosPhi1_;
                } else {
                    double tanPhiTerm = Math.tan(PI_OVER_4 + 0.5*phiRad);
                    double logTerm = Math.log(tanPhiTerm/tanPhi1Term_);
                    phiFactor = dphiRad/logTerm;
                }

                for(int ix = 0; ix < dxMax_; ix++)
                {
                    double x = ix+0.5;

                    double xOverRS = x*invRS_;

                    // Stop once the row leaves the map.
                    double lambdaRad = xOverRS/phiFactor;
                    // phiFactor is fixed and positive along a row, so lambda grows with x. Every
                    // later pixel in the row is past the edge as well.
                    if (lambdaRad > Math.PI) break;

                    double lambda=Math.toDegrees(lambdaRad);
                    set2SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
	}

	/**
	 * Define the bezier curves that define the map border (before clipping).
	 * The right border is sampled along the edge meridian from the north to
	 * the south pole; the left border is its mirror image.
	 */
    private Bezier[] makeBorderBezier()
    {
        final ArrayList<Point2D.Double> alist1 =
                new ArrayList<Point2D.Double>(100);
        final ArrayList<Point2D.Double> alist2 =
                new ArrayList<Point2D.Double>(100);

        // This gives 271 samples from 90N to 90S in steps of 90/135 = 0.667 degrees.
        int np = 270;
        double dlat = 90.0/(np/2.0);

        final double edgeLon = lambdaC_ + 180.0;
        for (int j = 0; j <= np; j++) {
            double lat = 90.0 - dlat*j;
            // lambdaC_+180 names the same meridian as lambdaC_-180. The small offset keeps every
            // sample on one side of that seam.
            double lon = edgeLon - 0.001;
            Point2D.Double dot = transformLL2XY(lon, lat);
            // A null sample is dropped from both curves, so the two curves stay mirror images.
            if (dot != null) {
                alist1.add(new Point2D.Double(dot.x, dot.y));
                // Mirror about the central column: x' = 2*cx - x.
                alist2.add(new Point2D.Double(2*outCenterX_ - dot.x, dot.y));
            }                  
        }        
        return new Bezier[] {
            new Bezier(false, alist1),
            new Bezier(false, alist2)
        };
    }
        
    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
        Bezier[] curves = makeBorderBezier();
        for (Bezier curve : curves) {
            if (curve != null) {
                curve.draw(g2d);
            }
        }
    }

    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label) {
        // Skip drawing the longitude for the edge of the map.
        double absLambda = Math.abs(MapUtils.normalizeMP180(lon-lambdaC_));
        // The edge meridians are drawn as the border, so they are skipped here.
        if (absLambda > 179.99999) {
            return;
        }
        super.drawMeridian(g2d, lon, label);
    }
}
