package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Van der Grinten III projection, with meridians and parallels drawn as
 * circular arcs inside a circular border.
 */
public class VanDerGrinten3 extends EllipseProjection {
    public static final String PROJECTION_NAME = "Van der Grinten III";
    
    public static final int PROPERTIES = 8;

    /**
     * Both half-extents are pi in units of rS_. The equator reaches x = pi at lambda = ±pi and the
     * poles sit at y = ±pi, so the outline is a circle of radius pi*rS_.
     */
    private static final double MAX_X_OVER_RS = Math.PI;
    private static final double MAX_Y_OVER_RS = Math.PI;
    protected double rhoBorder_;
    private double rhoBorder2_;

    /**
     * Default constructor setting no margins.
     *
     * @param xSize the size of the canvas in x
     * @param ySize the size of the canvas in y
     */
    public VanDerGrinten3(final int xSize, final int ySize) {
        this(xSize, ySize, 0, 0);
    }

    /**
     * General constructor.
     *
     * @param xSize the size of the canvas in x
     * @param ySize the size of the canvas in y
     * @param xmargin number of pixels guaranteed to be blank pixels at the edge
     *                     in x
     * @param ymargin number of pixels guaranteed to be blank at the edge in y
     */
    public VanDerGrinten3(final int xSize, final int ySize,
        final int xmargin, final int ymargin) {
        super(PROJECTION_NAME, PROPERTIES, xSize, ySize, xmargin, ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS);
        finishScaling();
    }

    /**
     * Called from the constructor right after the superclass constructor; final so no subclass
     * override runs on a partly built object.
     */
    @Override
    protected final void finishScaling() {
        //Scale r to go from L-1 to R-1.
        rhoBorder_ = xmRS_;
        // Squared radius, so inverse tests compare x*x+y*y without a square root.
        rhoBorder2_ = rhoBorder_*rhoBorder_;
    }

    @Override 
    public Point2D.Double transformLL2XYIgnoreMargins(
            final double lon, final double lat) {
        //Lines of longitude are circular arcs.
        //Parallels of latitude are circular arcs, with the equator having the
        //same scale as the central meridian. There is a special treatment
        //for latitude 0 and 90 degrees of latitude to avoid infinities.
        final double absLat = Math.abs(lat);
        if (absLat > 90) {
            throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
        }
        final double lambdaRad = lonToLambdaRad(lon);
        // On the equator the general formula reduces to x = lambdaRad, so this branch only avoids
        // dividing by lambdaRad. For lambdaRad = pi/2, x = outCenterX_ + 1.5708*rS_.
        if (absLat < 0.00001) {
            //put on equator
            double x = lambdaRad;
            double y = 0;
            x = outCenterX_+x*rS_;
            y = outCenterY_-y*rS_; //remember y is down
            return new Point2D.Double(x, y);
        }
        // At the poles tanHalfTheta is 1 and every meridian meets at (0, ±pi).
        if (absLat > 89.99999) {
            double x = 0;
            double y = Math.PI;
            if (lat < 0) y = -y;
            x = outCenterX_+x*rS_;
            y = outCenterY_-y*rS_;
            return new Point2D.Double(x, y);
        }
        //theta is the angle with respect to the center of the sphere
        final double absPhiRad = Math.toRadians(absLat);        
        // sinTheta grows linearly with latitude and reaches 1 at the pole. For lat 45, sinTheta is
        // 0.5, cosTheta 0.866, tanHalfTheta 0.268 and y = pi*0.268 = 0.842.
        final double sinTheta = absPhiRad*2.0/Math.PI;
        final double cosTheta = Math.sqrt(1-sinTheta*sinTheta);
        final double tanHalfTheta = sinTheta/(1+cosTheta);
        double y = Math.PI*tanHalfTheta;
        double x;
        // Guards the pi/lambdaRad division; the central meridian is the line x = 0.
        if (lambdaRad == 0) {
            x = 0;
        } else {
            //non-equator and non-prime meridian point, do the full calc
            final double halfDiff = 0.5*Math.abs(Math.PI/lambdaRad - lambdaRad/Math.PI);
            x = Math.PI*(Math.sqrt(halfDiff*halfDiff + 1-tanHalfTheta*tanHalfTheta)
                    -halfDiff);
        }
        if (lambdaRad < 0) x = -x;
        if (lat < 0) y = -y;
        x = outCenterX_+x*rS_;
        y = outCenterY_-y*rS_; //remember y is down
        return new Point2D.Double(x, y);
    }

    @Override
    public PointLL transformXY2LL(final double xx, final double yy) {
        //make it easier to think, flip y so goes up. Including scaling.
        final double x = xx-outCenterX_;
        final double y = outCenterY_-yy;
        double rho2 = x*x+y*y;
        // Points outside the circular border have no latitude or longitude.
        if (rho2 > rhoBorder2_) {
            return null;
        }
        final double absY = Math.abs(y);
        // Closed-form inverse of y = pi*tanHalfTheta and sinTheta = 2*phi/pi, possible because y
        // depends only on latitude.
        final double tanHalfTheta = absY*invRS_/Math.PI;
        final double thetaRad = 2.0*Math.atan(tanHalfTheta);
        final double phiRad = Math.sin(thetaRad)*Math.PI/2.0;
        if (Double.isNaN(phiRad) || (phiRad > 0.5*Math.PI)) {
            return null;
        }
        double phi = Math.toDegrees(phiRad);
            
        //is it the edge?
        final double lambdaRad;        
        final double absX = Math.abs(x);
        // Near x = 0 or at a pole the Newton start value xOverRS*cos(phi) is near zero and
        // pi/lambdaRad would blow up, so these points skip the iteration.
        if (absX <= 0.00001 || (phi >= 89.99999)) {
            lambdaRad = 0.0;
        } else {
            lambdaRad = iterateLambdaRad(absX, phiRad, tanHalfTheta);
        }
        if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI) {
            return null;
        }
        double lambda = Math.toDegrees(lambdaRad);
        //restore signs
        if (x < 0) lambda = -lambda;
        if (y < 0) phi = -phi;
        return new PointLL(lambdaC_+lambda, phi);
    }
    
    @Override
    protected void calculateInverseArray() {
        // Only nonnegative pixel offsets are visited, each sampled at its centre (+0.5).
        synchronized(this) {
            for (int iy = 0; iy < dyMax_; ++iy) {
                double y = iy+0.5;
                final double tanHalfTheta = y*invRS_/Math.PI;
                final double thetaRad = 2.0*Math.atan(tanHalfTheta);
                final double phiRad = Math.sin(thetaRad)*Math.PI/2.0;
                // Latitude rises with iy, so once one row is past the pole no later row is on the
                // map.
                if (phiRad > 0.5*Math.PI) {
                    break; //all done
                }
                final double phi = Math.toDegrees(phiRad);
                for (int ix = 0; ix < dxMax_; ++ix) {
                    double x = ix+0.5;
                    double rho2 = x*x + y*y;
                    // rho grows with ix, so the rest of the row lies outside the border.
                    if (rho2 > rhoBorder2_) {
                        break;
                    }
                    //Using iteration for the solution
                    final double lambdaRad;
                    if (phi < 89.995) {
                        lambdaRad = iterateLambdaRad(x, phiRad, tanHalfTheta);
                    } else {
                        lambdaRad = lambdaCRad_;
                    }
                    if (lambdaRad > Math.PI || Double.isNaN(lambdaRad)) {
                        break; //all done
                    }
                    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
                }
            }
        }
    }
    
    /**
     * Newton's method for lambda in |x|/rS = pi*(sqrt(h*h + 1 - t*t) - h), with h = (pi/lambda -
     * lambda/pi)/2 and t = tanHalfTheta. It starts from xOverRS*cos(phi), which must be nonzero
     * because h divides by lambda. It stops after 33 steps or once a step is under 1e-5 rad.
     * Either way it returns the last estimate, so callers check for NaN and values beyond pi.
     */
    private double iterateLambdaRad(final double absX, final double phiRad, 
            final double tanHalfTheta) {
        final double xOverRS = absX*invRS_;
        final double tanSqHalfTheta = tanHalfTheta*tanHalfTheta;
        double lambdaRad = xOverRS*Math.cos(phiRad);
        for (int iter = 0; iter < 33; ++iter) {
            final double halfDiff = 0.5*(Math.PI/lambdaRad - lambdaRad/Math.PI);
            // This is dh/dlambda.
            final double daDlambda = 0.5*(-Math.PI/(lambdaRad*lambdaRad) - 1.0/Math.PI);
            final double sqrtTerm = Math.sqrt(halfDiff*halfDiff + 1-tanSqHalfTheta);
            //solving Abs[x]/rL = pi (Sqrt[((Pi/(rL) - rL/Pi)/2)^2 + 1 - tanHalfTheta^2] - (Pi/(rL) - rL/Pi)/2)
            final double func = Math.PI*(sqrtTerm-halfDiff) - xOverRS;
            // Derivative of pi*(sqrtTerm - h) is pi*(h/sqrtTerm - 1)*dh/dlambda.
            final double dfunc = Math.PI*(0.5/sqrtTerm*2*halfDiff - 1)*daDlambda;
            final double dlambdaRad = -func/dfunc;
            lambdaRad += dlambdaRad;
            if (Math.abs(dlambdaRad) < 1.0e-5) break;
        }
        return lambdaRad;
    }
    
    @Override
    protected void drawParallel(final Graphics2D g2d, final double lat,
            final String label) {
        // Here y depends only on latitude, so a parallel is a straight horizontal line between two
        // ends just inside the ±180 seam.
        final double llon = lambdaC_-179.99999;
        final double rlon = lambdaC_+179.99999;
        final Point2D.Double dot1 = transformLL2XY(llon, lat);
        final Point2D.Double dot2 = transformLL2XY(rlon, lat);
        if (dot1==null || dot2==null) return;

        // The narrowed clip applies only while the line is drawn; the saved clip is put back
        // afterwards.
        final Shape oldclip = g2d.getClip();
        if (label != null) {
            final FontMetrics fm = g2d.getFontMetrics();
            final int w = fm.stringWidth(label);
            final int des = fm.getDescent();
            final int fh = fm.getHeight();
            final int fh2 = fh/2;
            final int fh4 = fh/4;
            // The label sits inside the right end. Its box, padded by fh/4 on each side and fh
            // tall centred on the line, is cut from the clip so the line does not cross the text.
            final float labelx = (float) (dot2.x-fh2-w);
            g2d.drawString(label, labelx, (float) (dot1.y+fh2-des/2));
            final Rectangle2D textRect = new Rectangle2D.Double(labelx-fh4, 
                    dot1.y-fh2, w+fh2, fh);
            final Area clipArea = new Area(oldclip);
            final Area textArea = new Area(textRect);
            clipArea.subtract(textArea);
            g2d.setClip(clipArea);
        }
        GraphicUtils.drawLine(g2d, dot1, dot2);
        g2d.setClip(oldclip);        
    }
    
    @Override
    protected void drawMeridian(final Graphics2D g2d, final double lon, final String label) {
        final double lambdaRad = lonToLambdaRad(lon);
        final double absLambda = Math.abs(lambdaRad);
        if (absLambda > 179.99999) return;
        if (absLambda < 0.00001) {
            GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_-rhoBorder_,
                    outCenterX_, outCenterY_+rhoBorder_);
        } else {
            // Meridians are arcs through both poles and the equator crossing at
            // rhoBorder_*lambda/pi. This matches x = lambda*rS_ when rhoBorder_ is pi*rS_; for
            // lambda = pi/2 the arc crosses at half the border radius.
            final double dxEq = rhoBorder_*lambdaRad/Math.PI;
            GraphicUtils.drawCircularArc(g2d, 
                    outCenterX_, outCenterY_-rhoBorder_, 
                    outCenterX_+dxEq, outCenterY_,
                    outCenterX_, outCenterY_+rhoBorder_);
        }
    }
}
