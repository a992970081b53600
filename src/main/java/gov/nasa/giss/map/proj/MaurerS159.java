package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Circles;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Projection definition for the Maurer SNo. 159 Full Globular Projection.
 */
public class MaurerS159 extends QuadSymmetricProjection
{
	public static final String PROJECTION_NAME =
            "Maurer SNo. 159 Full Globular";
	
	/**
	 * The set of properties defined for this projection.
	 */
	public static final int PROPERTIES = 32;


    /**
     * Each lobe's outer arc is a circle of radius FIVE_PI_OVER_8 centred at (LOBE_X_UNSCALED, 0).
     * theta = |phi|*TWO_OUTER_ARC_OVER_PI runs from 0, at the point (pi, 0), to OUTER_ARC_RAD, at
     * the pole (0, pi/2). The circle's top at y = 5*pi/8 is why MAX_Y_OVER_RS exceeds pi/2.
     */
    private static final double
        MAX_X_OVER_RS = Math.PI,  
        MAX_Y_OVER_RS = 5.0*Math.PI/8.0,
        PI_OVER_8 = 0.25*0.5*Math.PI,
        THREE_PI_OVER_8 = 1.1780972450961724,
        FIVE_PI_OVER_8 = 1.9634954084936207,
        // LOBE_X_UNSCALED is the x center of the circle that forms the
        // outer arc of the upper and lower lobes.
        LOBE_X_UNSCALED = 1.1780972450961724,
        OUTER_ARC_RAD = 2.2142974356,
        TWO_OUTER_ARC_OVER_PI = 1.4096655294057912;

    /**
     * Default constructor. Margins are set to zero.
     * @param width The total width of the image, including margins.
     * @param height The total height of the image, including margins.
     */
    public MaurerS159(int width, int height)
    {
        this(width, height, 0, 0);
    }

    /**
     * Constructor.
	 * @param width The total width of the image, including margins (pixels).
	 * @param height The total height of the image, including margins (pixels).
     * @param xmargin The width of the margin on the left and right side (pixels).
     * @param ymargin The height of the margin at top and bottom (pixels).
     */
    public MaurerS159(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height,
                xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
    }
        

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
        double absLat = Math.abs(lat);
        if (absLat > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        double lambdaRad = this.lonToLambdaRad(lon);
        double phiRad = Math.toRadians(lat);
        double absLambdaRad = Math.abs(lambdaRad);
        double absPhiRad = Math.abs(phiRad);

		double x = 0.0;
        double y = 0.0;
        // The central meridian is straight, with y equal to latitude in radians.
        if (absLambdaRad < 1e-05)
        {
            x = 0.0;
            y = absPhiRad;
        }
        else if (absPhiRad < 1e-05)
        {
            // The equator is straight, with x equal to longitude in radians.
            x = absLambdaRad;
            y = 0.0;
        }
        else if (absPhiRad > 1.5707963266948965)
        {
            // Every longitude at the pole maps to the single point (0, pi/2).
            x = 0.0;
            y = Math.PI/2;
        }
        else
        {
            double thetaRad=absPhiRad*TWO_OUTER_ARC_OVER_PI;

            // Point on the outer arc at this latitude.
            double xa=LOBE_X_UNSCALED+FIVE_PI_OVER_8*Math.cos(thetaRad);
            double ya=FIVE_PI_OVER_8*Math.sin(thetaRad);

            if (absLambdaRad > 3.1415426535897932)
            { 
                // The edge meridian coincides with the outer arc, so the arc point is used
                // directly.
                x=xa;
                y=ya;
            }
            else
            {
                // Circle through the poles and the equator at absLambdaRad.
                double rho0=(Math.PI*Math.PI+4.0*absLambdaRad*absLambdaRad)/(8.0*absLambdaRad);
                // Solving x0^2 + (pi/2)^2 = rho0^2 with x0 = lambda - rho0 gives rho0 above. At
                // lambda = pi, rho0 = 5*pi/8 and x0 = 3*pi/8, which is the outer arc itself.
                double x0=absLambdaRad-rho0;

                // Circle through (0,absPhiRad) and (xa,ya), centered on the y axis.
                double bb=ya-absPhiRad;
                // This is (xa^2+bb^2)/(2*bb), obtained from xa^2 + (bb-rho1)^2 = rho1^2.
                double rho1=0.5*xa*(xa/bb+bb/xa);
                double y1=absPhiRad+rho1;

                Point2D.Double[] ipts = Circles.getIntersectionPoints(
                    x0,
                    0.0,
                    rho0,
                    0.0,
                    y1,
                    rho1);
            
                // Without two intersections the point cannot be placed, so callers must accept a
                // null result.
                if (ipts == null || ipts.length != 2) {
                    return null;
                }
                // The intersection with the larger x is kept. Quadrant signs are applied
                // afterwards.
                if (ipts[0].x > ipts[1].x) {
                    x = ipts[0].x;
                    y = ipts[0].y;
                } else {
                    x = ipts[1].x;
                    y = ipts[1].y;
                }
            }
        }
        // All work is done in the first quadrant; the signs of the input restore the quadrant.
        if (lambdaRad < 0) x = -x;
        if (phiRad < 0) y = -y;
        
        x = outCenterX_ + x*rS_;
        y = outCenterY_ - y*rS_;
		return new Point2D.Double(x, y);
	}
	
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy; // use device coordinates (+y = up)
        double absX = Math.abs(x);
        double absY = Math.abs(y);
        
        if (absX > dxMax_ || absY > dyMax_) {
            return null;
        }
        
        // Fold into the first quadrant; the signs of x and y are restored at the end.
        double xOverRS = absX*invRS_;
        double yOverRS = absY*invRS_;

        double[] lambdaPhi = transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);

        if(lambdaPhi==null) return null;

        double phiRad = lambdaPhi[1];
        // The iteration may yield NaN or a latitude past the pole; both count as off the map.
        if (Double.isNaN(phiRad) || phiRad > Math.PI/2) return null;
        double lambdaRad = lambdaPhi[0];
        
        double lambda=Math.toDegrees(lambdaRad);

        double phi=Math.toDegrees(phiRad);

        if (x < 0) lambda = -lambda;
        if (y < 0) phi = -phi;
        return new PointLL(lambdaC_+lambda, phi);
    }
        

    /**
     * Takes first-quadrant coordinates in sphere radii and returns {lambdaRad, phiRad}.
     */
    private double[] transformUnscaledXYtoLambdaPhi(double x, double y) 
    {
        // Returns null for points outside the map. Longitude follows in closed
        // form from the meridian circle through (x,y); latitude is found by
        // Newton iteration.

        if (x > Math.PI || y > MAX_Y_OVER_RS) return null;

        // The squared distance from the lobe centre is compared with FIVE_PI_OVER_8 squared.
        double dzx=x-LOBE_X_UNSCALED;
        double ySq = y*y;
        // Outside the outer arc of the lobes.
        if (dzx*dzx + ySq > 3.8553142191755305) return null;


        double lambdaRad;
        double phiRad;

        if (x < 1e-10)
        {
            lambdaRad = x;
            if (y > Math.PI/2) return null;
            phiRad = y;
        }
        else if (y < 1e-10)
        {
            // On the equator x equals lambda.
            lambdaRad = x;
            phiRad = y;
        }
        else
        {
            double xSq = x*x;
            double xSqPlusYSq = xSq + ySq;
            // (x0, 0) is the centre of the meridian circle through (x, y) and both poles: (x-x0)^2
            // + y^2 = x0^2 + (pi/2)^2 solves to this.
            double x0 = 0.5/x*(xSqPlusYSq - LAMX_MAX_SQ);
            double rho0Sq = x0*x0 + LAMX_MAX_SQ;
            double rho0 = Math.sqrt(rho0Sq);

            // The meridian crosses the equator at x0 + rho0, which equals lambda. Example: (pi/2,
            // pi/2) gives x0 = pi/4, rho0 = 1.756, lambda = 2.541 rad, about 145.6 degrees.
            lambdaRad = x0 + rho0;
            if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI) return null;

            // Newton loop for determining phi, and solving the
            // f(phi)=0 problem.
            phiRad=0.75*y;

            // At most 33 steps are taken. Without convergence the last estimate is returned for
            // the caller to check.
            int maxits=33;
            for(int iphi = 0; iphi < maxits; iphi++) {
                double thetaRad = phiRad*TWO_OUTER_ARC_OVER_PI;
                double dthetaDphi = TWO_OUTER_ARC_OVER_PI;
                double cosTheta = Math.cos(thetaRad);
                double sinTheta = Math.sin(thetaRad);
                double xa= LOBE_X_UNSCALED + FIVE_PI_OVER_8*cosTheta;
                double ya=FIVE_PI_OVER_8*sinTheta;
                if (xa < x) {
                    // The outer arc at this latitude ends left of x, so this parallel cannot reach
                    // x. Step one degree toward the equator.
                    phiRad -= Math.toRadians(1);
                } else {
                    double aa = xa;
                    double bb = ya-phiRad;
                    double aSqPlusBSq = (aa*aa) + (bb*bb);
                    double invB = 1.0/bb;
                    double inv2B = 0.5*invB;
                    double rp = inv2B*aSqPlusBSq;
                    double rpSqMinusXSq = rp*rp-xSq;
                    double sqrtRp2MinusX2 = Math.sqrt(rpSqMinusXSq);
                    double daDphi=-FIVE_PI_OVER_8*sinTheta*TWO_OUTER_ARC_OVER_PI;
                    double dbDphi=FIVE_PI_OVER_8*cosTheta*TWO_OUTER_ARC_OVER_PI-1.;
                    double drpDphi=inv2B*(2.*(aa*daDphi+bb*dbDphi)-invB*aSqPlusBSq*dbDphi);
                    // The residual between the target y and the lower crossing at this x of the
                    // parallel circle with centre (0, phi+rp) and radius rp.
                    double func = phiRad + rp - sqrtRp2MinusX2 - y;
                    // Derivative of phi + rp - sqrt(rp^2 - x^2) with respect to phi.
                    double dfunc = 1.0 + (1.0 - 0.5/sqrtRp2MinusX2*(2.0*rp)) * drpDphi;

                    double dphiRad = -func/dfunc;

                    phiRad += dphiRad;
                    if(Math.abs(dphiRad) < 1.e-5) break;
                }
            }
        }
        return new double[] {lambdaRad, phiRad};
    }

    /**
     * Calculate a table mapping (x,y) positions to (lon, lat).
     */
 	@Override
	protected void calculateInverseArray()
    {
        // Eliminate multithread issues by entire function being synchronized
        // on this.

        synchronized(this) {

            // Only the first quadrant is scanned; set4SymmetricPoints fills the other three.
            for(int iy = 0; iy < dyMax_; iy++)
            {
                double y = iy+0.5;
                // Only the first quadrant is calculated; the others follow by
                // symmetry.
                double yOverRS = Math.abs(y*invRS_);

                for(int ix = 0; ix < dxMax_; ix++)
                {
                    double x = ix+0.5;

                    double xOverRS = Math.abs(x*invRS_);
                    double[] lambdaPhi=transformUnscaledXYtoLambdaPhi(xOverRS, yOverRS);

                    if(lambdaPhi==null) {
                        // Below pi/2, or right of the lobe centre, the first miss ends the row.
                        // Above pi/2 a row starts outside the lobe near x = 0 and enters it
                        // further right, so the scan goes on.
                        if(yOverRS<Math.PI/2. || xOverRS>LOBE_X_UNSCALED) break;
                        else continue;
                    }

                    double phiRad = lambdaPhi[1];
                    if (Double.isNaN(phiRad) || phiRad > Math.PI/2) continue;
                    double lambdaRad = lambdaPhi[0];

                    double lambda=Math.toDegrees(lambdaRad);
                    double phi=Math.toDegrees(phiRad);
                    set4SymmetricPoints(ix, iy, lambda, phi);
                }
            }
        }
	}

    @Override
    protected void drawBorderLines(Graphics2D g2d)
    {
        // The two border arcs are the +/-180 meridians: circles through both poles and (+/-pi, 0).
        GraphicUtils.drawCircularArc(
             g2d, outCenterX_, outCenterY_ - Math.PI/2*rS_,
             outCenterX_ + Math.PI*rS_, outCenterY_,
             outCenterX_, outCenterY_ + Math.PI/2*rS_);

        GraphicUtils.drawCircularArc(
            g2d, outCenterX_, outCenterY_ + Math.PI/2*rS_,
            outCenterX_ - Math.PI*rS_, outCenterY_,
            outCenterX_, outCenterY_ - Math.PI/2*rS_);
    }

    @Override
    protected void drawParallel(Graphics2D g2d, double lat, String label)
    {
        if (Math.abs(lat) < 1e-05) {
            // The equator is straight, and three collinear points would define no circle.
            GraphicUtils.drawLine(g2d,
                    outCenterX_-Math.PI*rS_, outCenterY_,
                    outCenterX_+Math.PI*rS_, outCenterY_);
            return;
        }
        // Three points define the parallel's circular arc; the ends stay 1e-5 degree inside the
        // edge meridians.
        double lon1 = lambdaC_ - 179.99999;
        double lon2 = lambdaC_;
        double lon3 = lambdaC_ + 179.99999;
        Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
        Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
        Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);
        GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
    }

    // (pi/2)^2
    final static private double LAMX_MAX_SQ = 0.25*Math.PI*Math.PI; 
 
    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label) {
        double lambda = MapUtils.normalize360(lon-lambdaC_);
        double absLambda = Math.abs(MapUtils.normalizeMP180(lon-lambdaC_));

        // Special-case for the central meridian.
        if (absLambda < 1e-05) {
            GraphicUtils.drawLine(g2d,
                    outCenterX_, outCenterY_ -  Math.PI/2*rS_,
                    outCenterX_, outCenterY_ + Math.PI/2*rS_);
            return;
        }

        // Skip drawing the longitude for the edge of the map.
        if (absLambda > 179.99999) {
            return;
        }

        // Meridian arcs pass through both poles and cross the equator at x = lambda, so lambda is
        // brought into (-pi, pi].
        double dlonRad = Math.toRadians(lambda);
        
        if (dlonRad > Math.PI) {
            dlonRad -= 2*Math.PI;
        }
        GraphicUtils.drawCircularArc(
            g2d, outCenterX_,                      outCenterY_ - Math.PI/2*rS_,
            outCenterX_ + dlonRad*rS_, outCenterY_,
            outCenterX_,                      outCenterY_ + Math.PI/2*rS_);
    }
}
