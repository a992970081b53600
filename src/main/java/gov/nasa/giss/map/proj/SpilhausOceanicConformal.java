package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spilhaus' "Oceanic Projection".  This version is the conformal projection
 * described by Snyder.
 * <p>
 * All rotations here are relative to a fixed rotated pole rather than the
 * North Pole at (0,90).  Recentering is not supported.
 */
public class SpilhausOceanicConformal extends AbstractProjection {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());
	public static final String PROJECTION_NAME = 
			"Spilhaus Oceanic (Conformal)";
	public static final int PROPERTIES = 
			4096;

	// constants
	/** Maximum <code>x</code> for the <code>r_S=1</code> case. */
	private static final double LOBE_DX = 1.885618016720417;
	private static final double LOBE_DY = 2.0*0.7071067811865476;
	private static final double MAX_X_OVER_RS = 2.0;
	private static final double MAX_Y_OVER_RS = 2*0.7071067811865476;
		
	private LonLatRotator rotMatrices_ = new LonLatRotator(15, -70, 90);
	
	public SpilhausOceanicConformal(int width, int height) {
		this(width,height,0,0);
	}
	
	public SpilhausOceanicConformal(int width, int height,
			int xmargin, int ymargin) {
		super(PROJECTION_NAME,PROPERTIES,width,height,
				xmargin, ymargin,
				MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}
	
	// recentering not supported
	public boolean isRecenterableLon() { return false; }
	public boolean isRecenterableLat() { return false; }	
	
	/**
	 * Transform a point lon,lat the output view (x,y) without considering
	 * margins.  The returned point, which is caller-owned, is relative
	 * to an origin at (0,0) in the upper-left.  The calling method
	 * should adjust for its margins if necessary.
	 * @param lon lon North/West negative, South/East positive
	 * @param lat lat North/West negative, South/East positive
	 * @return point in output image
	 */
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {		
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in "
					+ "range [-90\u0080,90\u0080].");
		}
		double[] llP = rotMatrices_.rotate(lon, lat);
		
		return transformLpLp2XYIgnoreMargins(llP[0],llP[1]);
	}

	/**
	 * Transform a point from rotated lon,lat the output view (x,y) without 
	 * considering margins.  The returned point, which is caller-owned, 
	 * is relative	to an origin at (0,0) in the upper-left.  The calling 
	 * method should adjust for its margins if necessary.
	 * @param lonP rotated lon North/West negative, South/East positive
	 * @param latP rotated lat North/West negative, South/East positive
	 * @return point in output image
	 */
	private Point2D.Double transformLpLp2XYIgnoreMargins(double lonP, double latP) {		
		double lambdaPRad = Math.toRadians(lonP);
		double lambdaPRadOver2 = 0.5*lambdaPRad;
		double phiPRad = Math.toRadians(latP);
		double phiPRadOver2 = 0.5*phiPRad;
		
		// Trap for angles very near center. Needed to anchor the image when
		// there are samples near the center.
		if (Math.abs(lambdaPRadOver2) < 1e-05
		&& Math.abs(phiPRadOver2) < 1e-05) {
			// Both half-angles under 1e-05 radians snap to the exact output centre, so samples at
			// the centre always land on the same pixel.
			return new Point2D.Double(outCenterX_,outCenterY_);
		}

		double x = 0, y = 0;
		// On the rotated equator yp is 0, so the general formula reduces to x = q/2 (3 + q^2).
		// Example: lonP=90 gives xp = 0.7071/1.7071 = 0.4142 and x = 0.6569.
		if (Math.abs(phiPRadOver2) < 1e-05) {
			// phiP = 0.   Should have y==0.
			double xp = Math.sin(lambdaPRadOver2) / (1 + Math.cos(lambdaPRadOver2)); 
			x = 0.5 * xp * (3 + xp*xp); 
			y = 0.0; 
		} else if (Math.abs(lambdaPRadOver2) < 1e-05) {
			// lambdaP = 0.  Should have x==0.
			double tanHalfPhiP = Math.tan(phiPRadOver2);
			// For |latP| <= 90, tan(phi/2) is at most 1, so the root never goes negative. At
			// latP=90 it is 0, yp=1 and y=1, so the pole sits one rS_ from the centre.
			double xtanHalfPhiP = Math.sqrt(1 - tanHalfPhiP*tanHalfPhiP);
			double yp = tanHalfPhiP / (1+xtanHalfPhiP);
			x = 0;
			y = 0.5 * yp * (3 - yp*yp);
		} else {
			double tanHalfPhiP = Math.tan(phiPRadOver2);
			double xtanHalfPhiP = Math.sqrt(1 - tanHalfPhiP*tanHalfPhiP);
			double denom = 1 + Math.cos(lambdaPRadOver2) * xtanHalfPhiP;
			// q = sin(lambda/2) * x_tanHalfPhi / denom
			// p = tan(phi/2) / denom
			double xp = Math.sin(lambdaPRadOver2) * xtanHalfPhiP / denom;
			double yp = tanHalfPhiP / denom;
			double xp2 = xp * xp;
			double yp2 = yp * yp;
			// x = q/2 (3 + q^2 - 3p^2)
			// y = p/2 (3 + 3q^2 - p^2)
			x = 0.5 * xp * (3 + xp2 - 3*yp2);
			y = 0.5 * yp * (3 + 3*xp2 - yp2);
		}

		// The map is scaled by rS_, and y is subtracted because image rows grow downward.
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double(x,y);
	}
		
	/**
	 * Computes and returns the real-world geographic coordinates corresponding to
	 * a point in the output image at given xx and yy
	 * (which in most cases would be the "live" x,y coordinates corresponding to 
	 * the current location of a mouse in an interactive map display GUI).
	 * 
	 * @param xx horizontal location of point in output image
	 * @param yy vertical location of point in output image
	 * @return Geographic coordinates that are currently mapped to xx and yy in 
	 *        the output image, or <code>null</code> if the coordinates do not
	 *        correspond to the visible portion of the sphere.
	 */
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		// y is flipped so that it points up, matching the forward transform.
		double y = outCenterY_ - yy;
		
		// x,y are relative to center, y-up
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) { 
			return null;
		} else if (Math.abs(x) < 1e-05
			&& Math.abs(y) < 1e-05) {
			return new PointLL(lambdaC_,phiC_);
		}

		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_;
		
		// Only the first quadrant is solved, using absolute values. The signs are restored after
		// the angles are found.
		double v = Math.abs(yOverRS);
		double v2 = v*v;
		double u = Math.abs(xOverRS);
		double u2 = u*u;
		
		// Snyder 25-8
		double onePlusU2PlusV2 = 1 + u2+v2;
		// This is the smaller root of s^2 - (1+u^2+v^2)s + v^2 = 0.
		double sinSq3Eta = 0.5 * (onePlusU2PlusV2
				- Math.sqrt(onePlusU2PlusV2*onePlusU2PlusV2 - 4*v2));
		double sin3Eta = Math.sqrt(sinSq3Eta);
		double etaRad = Math.asin(sin3Eta) / 3;
				
		// Snyder 25-7
		// On the centre row eta is 0 and u = sinh(3 xi), so cosh(3 xi) = sqrt(1 + u^2).
		double cosh3Xi = (sin3Eta == 0) ? Math.sqrt(1 + u2) : v / sin3Eta;
		double xiRad = MathUtils.arcosh(cosh3Xi) / 3;
		
		double capX = 2 * Math.sinh(xiRad) * Math.cos(etaRad);
	    double capY = 2 * Math.cosh(xiRad) * Math.sin(etaRad);
		
		// Snyder 25-10, 25-11
		double capX2 = capX*capX;
		double capY2 = capY*capY;
		double lambdaPRad = 2 * Math.atan2(2*capX, 1 - capX2 - capY2);
		
		// The rotated longitude comes out in [0, 2*pi]. Anything past pi lies beyond the 180 edge
		// of the map.
		if (lambdaPRad > Math.PI) { return null; } 
		// !! assume phiP on correct hemisphere (Snyder)
		double phiPRad = 2 * Math.atan2(2*capY, 1 + capX2 + capY2);  // Snyder 25-11
		
		// if p > 1, q>1, we get correct quadrant but lon will be < 90 degrees
		// from prime meridian
		double lambdaP = Math.toDegrees(lambdaPRad);
		double phiP = Math.toDegrees(phiPRad);
		
		// The projection is mirror-symmetric about both axes, so the first-quadrant result only
		// needs its signs set.
		if (x < 0) { lambdaP = -lambdaP; }
		if (y < 0) { phiP = -phiP; } // !! assumes symmetry is north/south
		
	    // This undoes the fixed pole rotation to give geographic lon,lat.
	    double[] ll = rotMatrices_.inverse(lambdaP,phiP);
	    return new PointLL(ll[0],ll[1]);		
	}

	/**
	 * Fills the {@link #invArray_}, {@link #invArrayLon_}, and {@link #invArrayLat_}
	 * arrays that map {@link #outWidth_} x {@link #outHeight_} output image 
	 * coordinates to positions within the source image that {@link #getSource()}
	 * returns.
	 */
	protected void calculateInverseArray() {
		// The fill writes shared inverse arrays, so it runs under the instance lock.
		synchronized(this) {
			// Only the top-right quadrant is solved. Each sample fills four mirrored pixels
			// through setPoint.
			for (int iy = 0; iy < dyMax_; iy++) {
				// Pixel centres sit half a pixel off the axes, so v is never 0 and v / sin3Eta
				// never becomes 0/0.
				double y = iy + 0.5;
				
				double v = y*invRS_;
				double v2 = v*v;

				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
			
					double u = x * invRS_;
					double u2 = u*u;
					
					// Snyder 25-8
					double onePlusU2PlusV2 = 1 + u2+v2;
					double sinSq3Eta = 0.5 * (onePlusU2PlusV2
							- Math.sqrt(onePlusU2PlusV2*onePlusU2PlusV2 - 4*v2));
					double sin3Eta = Math.sqrt(sinSq3Eta);
					double etaRad = Math.asin(sin3Eta) / 3;
							
					// Snyder 25-7
					double cosh3Xi = v / sin3Eta;
					// arcosh, written out
					double xiRad = Math.log(cosh3Xi + Math.sqrt(cosh3Xi*cosh3Xi - 1)) / 3;
					
					double capX = 2 * Math.sinh(xiRad) * Math.cos(etaRad);
					double capY = 2 * Math.cosh(xiRad) * Math.sin(etaRad);
					
					// Snyder 25-10, 25-11
					double capX2 = capX*capX;
					double capY2 = capY*capY;
					double lambdaPRad = 2 * Math.atan2(2*capX, 1 - capX2 - capY2);
					double phiPRad = 2 * Math.atan2(2*capY, 1 + capX2 + capY2);
					
					// For speed, don't bother trying other quadrant.  It's not valid
					if ((lambdaPRad > Math.PI) && (u > LOBE_DX)) { break; }
					if (lambdaPRad > Math.PI) { continue; } 
				
					// lonP is correct -180,+180.   If p > 1.0, q>1.0, we get correct 
					// quadrant but lon will be < 90 degrees from prime meridian
					double lambdaP = Math.toDegrees(lambdaPRad);
					double phiP = Math.toDegrees(phiPRad);
										
					// Arbitrarily prefer to fill from right.  In doing so, need to 
					// maintain a consistent direction (always counter-clockwise).
					// TR: (lambda,phi)        -> (ix,iy)
					// BR: (lambda,-phi)       -> (ix,-iy-1)
					// BL: (-lambda,-phi)      -> (-ix-1,-iy-1)
					// TL: (-lambda,phi)       -> (-ix-1,iy)

					double[] llTR = rotMatrices_.inverse(lambdaP,phiP);
					double[] llBR = rotMatrices_.inverse(lambdaP,-phiP);
					double[] llBL = rotMatrices_.inverse(-lambdaP,-phiP);				
					double[] llTL = rotMatrices_.inverse(-lambdaP,phiP);
					
					// Mirrored indices use -ix-1 and -iy-1 so the quadrants never share a pixel.
					// Example: ix=0 maps to -1, the column just left of centre.
					setPoint(ix,iy,llTR[0],llTR[1]);
					setPoint(ix,-iy-1,llBR[0],llBR[1]);
					setPoint(-ix-1,-iy-1,llBL[0],llBL[1]);
					setPoint(-ix-1,iy,llTL[0],llTL[1]);
				}
			}
		}
	}
	
	/**
	 * Sets an inverse point (x,y --> lon,lat) from the given image coordinate
	 * (ix,iy) and geographic point (lon,lat).
	 * @param ix east-west out-image coordinate, with center at 0
	 * @param iy north-south out-image coordinate, with center at 0
	 * @param lon longitude, in degrees
	 * @param lat latitude, in degrees: North is positive
	 */
    private void setPoint(int ix, int iy, double lon, double lat) {
		// iy=0 is the row just above the centre, and iy=-1 is the centre row itself.
		int row = outCenterY_ - iy - 1;
		int col = outCenterX_ + ix;
		
		// Mirrored points that fall outside the image are dropped silently.
		if (row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_) { return; }
		
		int index = row * outWidth_ + col;	
		invArrayLon_[index] = MapUtils.normalize360(lon);
		invArrayLat_[index] = lat;
		int srcY = getSrcPixelY(lat);
		
		// invArray_ is left unchanged when the point maps outside the source image.
		if (srcY > -1) { // falls within src image
			int srcX = getSrcPixelX(lon);
			
			if (srcX > -1) { // falls within src image
			    invArray_[index] = srcY*srcWidth_ + srcX;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Edge case.  Exclude drawing of a near-meridian.
	 */
	protected void drawMeridian(Graphics2D g2d, double lon,
			String label) {
		double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		// Meridians within 1e-05 degrees of the centre longitude are not drawn.
		if (absLambda < 1e-05) {
			return;
		}
		super.drawMeridian(g2d, lon, label);
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d) {
    // Draw the Bezier curves
		Bezier[] curves = makeOuterBeziers();
		if (curves == null) {
			return;
		}
		if (curves[0] != null) {
			curves[0].draw(g2d);
		}
		if (curves[1] != null) {
			curves[1].draw(g2d);
		}				
	}
	
	/**
	 * Make the curves that define the outer edges of the projection.  For the conformal
	 * projection, these are determined parametrically.
	 * @return east and west border curves, or <code>null</code> if a border point
	 *        could not be computed
	 */
    private Bezier[] makeOuterBeziers() {
    	double edgeLon = 180-0.00001;
    	int n = 105;
    	// This gives 105 latitude steps of about 0.857 degrees from 0 to 90.
    	double fact = 90/(double) n;  // 0.857142857
    	
    	Point2D.Double[] dotsE = new Point2D.Double[2*n+1];
    	Point2D.Double[] dotsW = new Point2D.Double[2*n+1];
    	for (int j = 0; j <= n; j++) {
    		double jj = fact*j;    		
    		Point2D.Double dot = transformLpLp2XYIgnoreMargins(edgeLon,jj);
    		if (dot == null) {
    			LOGGER.warn("Null outer border point");
    			return null;
    		}
    		// The arrays run north to south with the rotated equator at index n. At j=0, indices
    		// n-j and n+j both hold the equator point.
    		dotsE[n-j] = new Point2D.Double(dot.x,dot.y);              // NE
    		// South and west points are reflections of the north-east point about the output
    		// centre.
    		dotsE[n+j] = new Point2D.Double(dot.x,2*outCenterY_-dot.y);// SE    		
    		dotsW[n-j] = new Point2D.Double(2*outCenterX_-dot.x,dot.y);              // NW
    		dotsW[n+j] = new Point2D.Double(2*outCenterX_-dot.x,2*outCenterY_-dot.y);// SW    
     	}

    	return new Bezier[]{new Bezier(false,dotsE),new Bezier(false,dotsW)};
    }
}
