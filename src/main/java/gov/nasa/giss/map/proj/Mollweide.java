/*
 * Projects longitude and latitude onto an ellipse and maps pixels back. In the ellipse, y =
 * cSubY_·sinθ and x = λ·cSubX_·cosθ, where θ solves 2θ + sin 2θ = π sinφ. The forward direction
 * finds θ by Newton's method; the inverse is closed form because φ follows directly from θ. The
 * Bromley parameter swaps the two scale constants and re-runs autoscale, and prepareScaling and
 * finishScaling read those constants. When interruption is shown, x is measured from the central
 * meridian of the gore that getGore returns.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * The Mollweide Projection.
 * 
 * It can be interrupted. 
 */           
public class Mollweide extends InterruptedPseudocylindric {
    public static final String PROJECTION_NAME = "Mollweide";
    public static final int PROPERTIES = 16785416;
    
    private static final double INV_PI = 1./Math.PI;
    private static final double PI = Math.PI;
    private static final double PI_OVER_2 = Math.PI/2.;
    private static final double SQRT2 = Math.sqrt(2.);
    private static final double TWO_SQRT2 = 2.*SQRT2;
    private static final double CSUBX = 0.9003163161571062;

    private static final double CSUBY = SQRT2;
    private static final double CSUBX_B = 1.;                               // Bromley scaling 
    private static final double CSUBY_B = 4.*INV_PI;     
    private static final double MAX_X_OVER_RS = TWO_SQRT2;
    private static final double MAX_Y_OVER_RS = SQRT2;
    
    private double cSubX_ = CSUBX;
    private double cSubY_ = SQRT2;
    /**
     * Pixel-to-radian factor for x on the equator, where cosθ = 1; finishScaling rebuilds it from
     * invRS_.
     */
    private double xFactor0_;
    private ProjBooleanParameter bromParam_;

    public Mollweide(int width, int height)
    {
        this(width, height, 0, 0);
    }

    public Mollweide(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, 
                        MAX_X_OVER_RS, MAX_Y_OVER_RS);

        ProjListParameter interrupt = (ProjListParameter)getParameter(0);
        interrupt.setDefault(Interruption.CONTS.toString());
        interrupt.setValue(Interruption.CONTS.toString());

        bromParam_ = new ProjBooleanParameter("Apply Bromley's scaling", "Apply Bromley's scaling", false);
        addParameter(bromParam_);
        
        // A null event reaches the branch that applies bromParam_'s current value, so the
        // constants match the parameter from the start.
        parameterChanged(null);         //  Set default 
        autoscale();
    }
    
    @Override
    public void parameterChanged(ProjParameterEvent e) {
        super.parameterChanged(e);
        // Only a null event or a change of bromParam_ re-applies scaling; other parameters leave
        // the constants untouched.
        ProjExtraParameter p = e == null ? null: (ProjExtraParameter)e.getSource();
        if(p == null || p == bromParam_)
                setBromleyScaling(bromParam_.isSelected());
    }
    
    
    
    /**
     * Select whether to use Bromley scaling.  
     * @param b
     */
    public void setBromleyScaling(boolean b) {
        // With Bromley scaling the half-height over rS_ drops from √2 ≈ 1.414 to 4/π ≈ 1.273, and
        // the half-width becomes π.
        if(b) {
            cSubX_ = CSUBX_B;
            cSubY_ = CSUBY_B;
        } else {
            cSubX_ = CSUBX;
            cSubY_ = CSUBY;
        }
        autoscale();
    }
    
    @Override
    final protected void prepareScaling() {
        // The x extent is taken at λ = ±π on the equator, where cosθ = 1; the y extent is taken at
        // the pole, where sinθ = 1.
        setMaxXYOverRS(cSubX_ * PI, cSubY_);
    }
    

    @Override
    final protected void finishScaling() {
        xFactor0_ = invRS_ / cSubX_;
    }
    
    
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if(Math.abs(lat) > 90)
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        // Near a pole the Newton derivative 2 + 2cos 2θ goes to zero. Interrupted maps clamp the
        // latitude so that x still lands inside a gore; otherwise the pole maps straight to the
        // top or bottom of the central meridian.
        if(lat > 89.99999) {
            if(isShowingInterrupted())
                return transformLL2XYIgnoreMargins(lon, 89.99999);
            return new Point2D.Double(outCenterX_, outCenterY_ - cSubY_*rS_);
        } else if (lat < -89.99999) {
            if(isShowingInterrupted())
                return transformLL2XYIgnoreMargins(lon, -89.99999);
            return new Point2D.Double(outCenterX_, outCenterY_ + cSubY_*rS_);
        }
        double phiRad = Math.toRadians(lat);
        double sinPhi = Math.sin(phiRad);
        double piSinPhi = PI*sinPhi;               //  An iterative solution is needed for theta
        double thetaRad = phiRad;        // Initial guess
        // Newton's method starts from θ = φ and stops when a step is under 1e-5 rad or after 33
        // steps; at φ = 0 the guess is already exact.
        for(int iter = 0; iter < 33; ++iter) {
            double twoThetaRad = 2*thetaRad;
            double func = twoThetaRad + Math.sin(twoThetaRad) - piSinPhi;   // newton's method for nonlinear equations          
            double dfunc = 2.0 + 2 * Math.cos(twoThetaRad);                 
            double dthetaRad =  -func/dfunc;
            thetaRad = thetaRad+dthetaRad;
            if(Math.abs(dthetaRad) < 1e-05)
                break;
        }
        double x;           // These will still be unshifted
        double y = cSubY_ * Math.sin(thetaRad);
        if(isShowingInterrupted()) {
            // x will be calculated using non-central meridian
            double[] gore = getGore(lon, lat);
            double clon = gore[1];
            double dlon = MapUtils.normalizeMP180(lon) - clon;
            if(MapUtils.normalizeMP180(lon) > gore[2])
                dlon -= 360.;
            // The gore's centre is placed as on the equator, with no cosθ factor, and only the
            // offset within the gore shrinks with cosθ, so each gore tapers toward its own
            // meridian.
            double dx = Math.toRadians(dlon) * cSubX_ * Math.cos(thetaRad);
            double cx = lonToLambdaRad(clon) * cSubX_;
            x = cx + dx;    
        } 
        else
            x = lonToLambdaRad(lon) * cSubX_ * Math.cos(thetaRad);
        x = outCenterX_ + x *rS_;
        y = outCenterY_ - y *rS_;
        return new Point2D.Double(x, y);
    }
    
    
    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
        if(Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
            return null;
        // No iteration is needed here: θ comes from y, then sinφ = (2θ + sin 2θ)/π; for example,
        // the top edge gives θ = π/2 and sinφ = 1.
        double thetaRad = Math.asin(y*invRS_ / cSubY_);
        double phiRad = Math.asin((2.0*thetaRad + Math.sin(2.0*thetaRad)) * INV_PI);
        if(Math.abs(phiRad) > PI_OVER_2)
            return null;
        // Pixels per longitude radian shrink by cosθ at this row. getLongitudeForX receives both
        // factors plus the hemisphere and signals an off-map pixel with NaN.
        double xFactor = invRS_ / (cSubX_*Math.cos(thetaRad));
        double lon = getLongitudeForX(x, xFactor, xFactor0_, phiRad > 0);
        if(Double.isNaN(lon))
            return null;
        double phi = Math.toDegrees(phiRad);
        return new PointLL(lon, phi);
    }

    @Override
    protected void calculateInverseArray() {
        synchronized(this) {
            for(int iy = -dyMax_; iy < dyMax_; ++iy) {
                double y = iy + 0.5;
                double yOverRS = y*invRS_;
                double yFactor = yOverRS/cSubY_;
                // Rows above the ellipse would make asin return NaN, so they are skipped.
                if(yFactor > 1) {
                        continue;
                }
                double thetaRad = Math.asin(yFactor);
                double twoThetaRad = 2.0*thetaRad;
                double sinPhi = (twoThetaRad + Math.sin(twoThetaRad)) * INV_PI;
                double phiRad = Math.asin(sinPhi);
                double phi = Math.toDegrees(phiRad);
                // At exactly ±90, cosθ is zero and xFactor would divide by zero, so the pole row
                // gets a single point at ix 0.
                if(phi == 90.0) {
                    setPoint(0, iy, 0., 90.0);
                    continue;
                }
                if(phi == -90.0) {
                    setPoint(0, iy, 0., -90.0);    
                    continue;
                }
                double xFactor = invRS_ / (cSubX_*Math.cos(thetaRad));
                for(int ix = -dxMax_; ix < dxMax_; ++ix) {
                    double x = ix + 0.5;
                    double lon = getLongitudeForX(x, xFactor, xFactor0_, phi > 0);
                    if(Double.isNaN(lon))
                        continue;
                    setPoint(ix, iy, lon, phi);
                }
            }
        }
    }
}
