package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.ComplexNumber;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for the various modified stereographic projections. 
 *
 */
public abstract class ModifiedStereographicProjection extends AbstractProjection {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /* 
     * NOTES
     * 
     * This uses the equations given in  
     *    Aitoff and Modified Stereographic Projections
     *        D. Knuth,
     *        in Digital Typography
     *    as cited in
     *        John Parker Snyder
     *        Flattening the Earth: Two Thousand Years of Map Projections
     */ 

    public static final int PROPERTIES = 1024;

    protected double sinPhiC_;     // Sine of phi0 rad 
    protected double cosPhiC_;     // Cosine of phi0 rad 
    protected double xshift_;
    protected double yshift_;

    protected int m_;
    protected int mp1_;        // M plus 1
    protected int mm1_;        // M minus 1

    // The following arrays are references to those defined in the Knuth algorithm.

    // These are the user input parameters:    
    protected double[] capA_;               // The vector Capital A in Knuth
    protected double[] capB_;               // The vector Capital B in Knuth

    // Variables used in transforming the regular xy grid to or from the image. 
    protected ComplexNumber[] knuthA_;        // The vector lower case a in Knuth
    protected ComplexNumber[] knuthB_;        // The vector lower case b in Knuth
    protected ComplexNumber[] knuthC_;        // The vector lower case c in Knuth 
    protected ComplexNumber[] knuthD_;        // The vector lower case d in Knuth
    protected ComplexNumber[] knuthG_;

    /**
     * Construct a modified stereographic projection.
     */
    public ModifiedStereographicProjection(String name, int properties, int width, int height, int xmargin, int ymargin,
                double widthFactor, double heightFactor, double lambdaC, double phiC, double xshift, double yshift, 
                double[] a, double[] b) {
        super(name, properties, width, height, xmargin, ymargin, widthFactor, heightFactor);
        // Calls the superclass directly because this class's setCenter overrides do nothing.
        // phiCRad_ must be set before the sines below.
        super.setCenter(lambdaC, phiC);
        sinPhiC_ = Math.sin(phiCRad_);
        cosPhiC_ = Math.cos(phiCRad_);
        xshift_ = xshift;
        yshift_ = yshift;
        // Coefficients run from index 0 to m_, so b needs at least a.length entries. The inverse
        // reads derivative slot mm1_, which is filled only when m_ ≥ 2.
        m_ = a.length-1;
        mp1_ = a.length;
        mm1_ = m_-1;
        capA_ = new double[mp1_];
        capB_ = new double[mp1_];
        knuthA_ = new ComplexNumber[mp1_];
        knuthB_ = new ComplexNumber[mp1_];
        knuthC_ = new ComplexNumber[mp1_];
        knuthD_ = new ComplexNumber[mp1_];
        knuthG_ = new ComplexNumber[mp1_];
        for(int i = 0; i < mp1_; ++i) {
            capA_[i] = a[i];
            capB_[i] = b[i];
            // Coefficient k as one complex number A_k + iB_k.
            knuthG_[i] = new ComplexNumber(a[i], b[i]); 
        }
    }

    /**
     * The center is fixed at construction; these setters only log.
     */
    @Override
    public void setCenter(double lon) {
        LOGGER.trace("Projection does not support changing center.");
    }

    @Override
    public void setCenter(PointLL pt) {
        LOGGER.trace("Projection does not support changing center.");
    }
    
    @Override
    public void setCenter(double lon, double lat) {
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

    /**
     * Indicate whether the transformation can be performed.
     * @param lon
     * @param lat
     * @return True if longitude and latitude are in the domain of the projection
     */
    public abstract boolean isWithinBounds(double lon, double lat);

    /**
     * Compute the x,y coordinates corresponding to a longitude and latitude.
     * 
     * @param lon
     * @param lat
     * @return  The output coordinates in a modified stereographic projection, or null if out of bounds
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
        if(!isWithinBounds(lon, lat))
            return null;
        double lambdaRad = lonToLambdaRad(lon);
        double cosLambda = Math.cos(lambdaRad);
        double sinLambda = Math.sin(lambdaRad);
        double phiRad = Math.toRadians(lat);
        double cosPhi = Math.cos(phiRad);
        double sinPhi = Math.sin(phiRad);
        // Stereographic scale 2/(1 + cos c), where c is the angular distance from the center. It
        // is 1 at the center and 2 at 90° away, and the denominator is zero at the antipode.
        double kp = 2./(1. + sinPhiC_*sinPhi + cosPhiC_*cosPhi*cosLambda);
        double xp = kp*cosPhi*sinLambda;
        double yp = kp*(cosPhiC_*sinPhi - sinPhiC_*cosPhi*cosLambda);
        // The stereographic point z = xp + i·yp is then bent by the complex polynomial.
        ComplexNumber xpyi = knuthAlgorithm(xp, yp);
        // Shifts are added after the polynomial, and iterateXY2LLRad removes them first.
        double x = xpyi.getReal() + xshift_;
        double y = xpyi.getImaginary() + yshift_;
        x = outCenterX_ + x *rS_;
        y = outCenterY_ - y *rS_;
        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        double x = xx - outCenterX_;
        double y = outCenterY_- yy;
        double[] llRad = iterateXY2LLRad(x, y);
        if(llRad == null)
            return null;
        double lambdaRad = llRad[0];
        double phiRad = llRad[1];
        double lambda = Math.toDegrees(lambdaRad);
        double phi = Math.toDegrees(phiRad);
        // Longitude is not normalized here, unlike in setGridPoint.
        return new PointLL(lambda, phi);
    }

    @Override
    protected void calculateInverseArray() {
        synchronized(this) {
            // The whole plane is scanned with no symmetry, because the center latitude, shifts and
            // coefficients break it.
            for(int iy = -dyMax_; iy < dyMax_; ++iy) {
                double y = iy + 0.5;
                for(int ix = -dxMax_; ix < dxMax_; ++ix) {
                    double x = ix + 0.5;
                    double[] llRad = iterateXY2LLRad(x, y);
                    if(llRad == null)
                        break;
                    double lambdaRad = llRad[0];
                    double phiRad = llRad[1];
                    double lambda = Math.toDegrees(lambdaRad);
                    double phi = Math.toDegrees(phiRad);
                    // Newton can land outside the projection's domain; such pixels are left unset.
                    if(isWithinBounds(lambda, phi)) {
                        setGridPoint(ix, iy, lambda, phi);
                    }
                }
            }
        }
    }
    
    
    /**
     * Evaluates p(z) = Σ G_k z^k, k = 0..m_, with real r and s, since z² = r·z − s for z = x + iy,
     * r = 2x, s = x² + y². For z = 1 + 2i: r = 2, s = 5, and 2z − 5 = −3 + 4i = z². The
     * knuthC_/knuthD_ pass does the same for p'(z), giving z·knuthC_[mm1_] + knuthD_[mm1_]. Every
     * call overwrites all arrays, and index 0 is never used.
     */
    protected ComplexNumber knuthAlgorithm(double xp, double yp) {
        double r = 2.*xp;
        double sp = xp*xp + yp*yp;
        knuthA_[1] = knuthG_[m_];
        knuthB_[1] = knuthG_[mm1_];
        knuthC_[1] = knuthA_[1].multiplyBy(m_);
        knuthD_[1] = knuthB_[1].multiplyBy(mm1_);
        for(int j = 2; j < mp1_; ++j) {
            knuthA_[j] = knuthB_[j-1].add(knuthA_[j-1].multiplyBy(r));
            knuthB_[j] = knuthG_[m_-j].subtract(knuthA_[j-1].multiplyBy(sp));
            knuthC_[j] = knuthD_[j-1].add(knuthC_[j-1].multiplyBy(r));
            knuthD_[j] = knuthG_[m_-j].multiplyBy(m_-j).subtract(knuthC_[j-1].multiplyBy(sp));
        }
        return new ComplexNumber(xp, yp).multiplyBy(knuthA_[m_]).add(knuthB_[m_]); 
    }

    private double[] iterateXY2LLRad(double x, double y) {
        double xOverRS = x*invRS_ - xshift_;
        double yOverRS = y*invRS_ - yshift_;
        ComplexNumber xyOverR = new ComplexNumber(xOverRS, yOverRS);

        // Iteratively find the corresponding xp, yp
        // The iterator is Newton's method:
        //   x[n+1] = x[n] - f(x[n])/f'(x[n]) 
        // in this case, for two variables xp and yp. 
        // ('delta' is the negative of f(x[n])/f'(x[n]) for this particular case.)
        double xp = xOverRS;        // Initial guess is the unmodified values
        double yp = yOverRS;        // Initial guess is the unmodified values
        ComplexNumber guess = new ComplexNumber(xOverRS, yOverRS);      // initial guess
        // Newton's method on p(z) − w, where w is the unshifted input. It takes at most 33 steps,
        // and the final guess is used whether or not it converged.
        for(int iter = 0; iter < 33; ++iter) {
            xp = guess.getReal();
            yp = guess.getImaginary();
            ComplexNumber numerator = knuthAlgorithm(xp, yp).subtract(xyOverR);
            // Relies on the knuthAlgorithm call just above having filled knuthC_ and knuthD_ for
            // this same guess.
            ComplexNumber divisor = new ComplexNumber(xp, yp).multiplyBy(knuthC_[mm1_]).add(knuthD_[mm1_]);
            ComplexNumber negdelta = numerator.divideBy(divisor);
            guess = guess.subtract(negdelta);
            if(Math.abs(negdelta.getReal()) < 1e-05 && Math.abs(negdelta.getImaginary()) < 1e-05)
                break;
        }
        xp = guess.getReal();
        yp = guess.getImaginary();
        double rho = Math.sqrt(xp*xp + yp*yp);
        // Inverse of rho = 2 tan(c/2); rho = 2 gives c = 90°.
        double c = 2.*Math.atan2(rho, 2.);
        double cosC = Math.cos(c);
        double sinC = Math.sin(c);
        double dlambdaRad = Math.atan2(xp*sinC, rho*cosPhiC_*cosC - yp*sinPhiC_*sinC);
        double phiRad = Math.asin(cosC*sinPhiC_ + yp*sinC*cosPhiC_/rho);
        return new double[] {lambdaCRad_ + dlambdaRad, phiRad};
    }
    
    protected void setGridPoint(int ix, int iy, double lambda, double phi) {
        // iy = 0 (y = 0.5) fills the row just above outCenterY_. For example, outCenterY_ = 100
        // gives row 99, and iy = −1 gives row 100.
        int row = outCenterY_ - iy - 1;
        int col = outCenterX_ + ix;
        if(row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_) 
            return; // (error condition -- coordinate off the page)
        int index = row*outWidth_ + col;
        invArrayLon_[index] = MapUtils.normalize360(lambda);
        invArrayLat_[index] = phi;
        int srcY = getSrcPixelY(phi);
        // A −1 from either lookup leaves invArray_ at this index untouched.
        if(srcY > -1) {
            int srcX = getSrcPixelX(lambda);
            if(srcX > -1)
                invArray_[index] = srcY*srcWidth_ + srcX;
        }
    }
}
