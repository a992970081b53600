package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.Elliptic;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * The Guyou projection.
 */
public class Guyou extends AbstractProjection {

	/**
	 * The name of this projection
	 */
	public static final String PROJECTION_NAME = "Guyou";

	/**
	 * Properties of this projection
	 */
	public static final int PROPERTIES = 4096;

	/**
	 * MODULUS2 is MODULUS squared and is the parameter passed to the elliptic routines. MODULUS
	 * also satisfies 1/(2*MODULUS) == MODULUS, which the inverse relies on.
	 */
	private static final double MODULUS = 0.7071067811865476;
	private static final double MODULUS2 = 0.5000000000000001;
	private static final double CAP_K = 1.854074677301372;
	/**
	 * Half-width and half-height of the map in units of rS_. The border, the pole points and the
	 * straight equator and central meridian all extend this far.
	 */
	private static final double MAX_X_OVER_RS = CAP_K;
	private static final double MAX_Y_OVER_RS = CAP_K;							// square
	/**
	 * Construct a new Guyou projection of the preferred aspect.
	 * @param width output image width
	 * @param height output image height
	 */
	public Guyou(int width, int height) {
		this(width, height, 0, 0);
	}

	/**
	 * Construct a new Guyou projection of the preferred aspect.
	 * @param width output image width
	 * @param height output image height
	 * @param xmargin margin between output image edge and actual map, pixels
	 * @param ymargin margin between output image edge and actual map, pixels
	 */
	public Guyou(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, MAX_X_OVER_RS,
				MAX_Y_OVER_RS);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}
		// Check for (near) pole:
		if (lat > 89.99999) {
			return new Point2D.Double(outCenterX_, outCenterY_ - (MAX_Y_OVER_RS * rS_));
		}
		if (lat < -89.99999) {
			return new Point2D.Double(outCenterX_, outCenterY_ + (MAX_Y_OVER_RS * rS_));
		}
		double lambda = lonToLambdaRad(lon);
		double absLambda = Math.abs(lambda);
		// Only longitudes within 90 degrees of the central meridian are mapped; the rest return
		// null.
		if (absLambda > Math.PI / 2) {
			return null;
		}
		double phi = Math.toRadians(lat);
		double absPhi = Math.abs(phi);
		if (absPhi > 1.5707963266948965) {
			double x = outCenterX_;
			double y = (phi > 0.0 ? outCenterY_ - (MAX_Y_OVER_RS * rS_) : outCenterY_
					+ (MAX_Y_OVER_RS * rS_));
			return new Point2D.Double(x, y);
		}
		double cosPhi = Math.cos(absPhi);
		double sinPhi = Math.sin(absPhi);
		double sinLambda = Math.sin(absLambda);
		double a, b;
		// Both special cases are the general formula below with a vanishing term dropped.
		if (absLambda < 1.e-10) {
			// Close to prime meridian
			a = -MODULUS * sinPhi;
			b = MODULUS * sinPhi;
		} else {
			if (absPhi < 1.e-10) {
				// Near the equator
				a = MODULUS * sinLambda;
				b = MODULUS * sinLambda;
			} else {
				a = MODULUS * (cosPhi * sinLambda - sinPhi);
				b = MODULUS * (cosPhi * sinLambda + sinPhi);
			}
		}
		// a and b play the role of cos(A) and cos(B) and stay within [-1, 1]:
		// cos(phi)*sin(lambda)+sin(phi) is at most sqrt(2), and sqrt(2)*MODULUS is 1.
		double sinA = Math.sqrt((1 - a * a));
		double sinB = Math.sqrt((1 - b * b));
		
		double cosAcosB = a * b;
		double sinAsinB = sinA * sinB;
		
		// With these products, sinM squared is 1 + cos(A+B) and sinN squared is 1 - cos(A-B);
		// transformAbsXYrs2LL undoes exactly these two relations.
		double sinM = Math.sqrt(1 + cosAcosB - sinAsinB);
		double sinN = Math.sqrt(1 - cosAcosB - sinAsinB);
		double mmm = Math.asin(sinM);
		double nnn = Math.asin(sinN);

		double x = Elliptic.ellipticF(mmm, MODULUS2);
		double y = Elliptic.ellipticF(nnn, MODULUS2);
		// Everything above used absolute values, so the quadrant is restored from the signs of
		// lambda and phi.
		if (lambda < 0) {
			x = -x;
		}
		if (phi < 0) {
			y = -y;
		}
		x = outCenterX_ + (x * rS_);
		// Screen y grows downward, so the northward offset is subtracted.
		y = outCenterY_ - (y * rS_);

		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) {
			return null;
		}
		// Only magnitudes go to the inverse; the signs of x and y are reapplied afterwards.
		double xOverRS = Math.abs(x) * invRS_;
		double yOverRS = Math.abs(y) * invRS_;

		// Get lambda, phi:
		double[] absLL = transformAbsXYrs2LL(xOverRS, yOverRS);
		double lambda = absLL[0];
		double phi = absLL[1];

		// Flip signs if necessary:
		if (y < 0) {
			phi = -phi;
		}
		if (x < 0) {
			lambda = -lambda;
		}
		return new PointLL(lambdaC_ + lambda, phi);
	}

	@Override
	protected void calculateInverseArray() {
		synchronized (this) {
			// Interior points - do all four symmetric-equivalent points:
			for (int iy = 0; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				double yOverRS = y * invRS_;
				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double xOverRS = x * invRS_;
					double[] absLL = transformAbsXYrs2LL(xOverRS, yOverRS);
					set4SymmetricPoints(ix, iy, absLL[0], absLL[1]);
				}
			}
		}
	}

	/**
	 * First-quadrant inverse. Takes offsets already divided by rS_ and returns {lambda, phi} in
	 * degrees, with lambda relative to the central meridian.
	 */
	private double[] transformAbsXYrs2LL(double xOverRS, double yOverRS) {
		double[] jacobiM = Elliptic.jacobiSnCnDn(xOverRS, MODULUS2);
		double[] jacobiN = Elliptic.jacobiSnCnDn(yOverRS, MODULUS2);
		double sinM = jacobiM[0];
		double sinN = jacobiN[0];
		double sinSqM = sinM * sinM;
		double sinSqN = sinN * sinN;
		// From sinSqM = 1 + cos(A+B) and sinSqN = 1 - cos(A-B), their sum minus 2 is -2*sinA*sinB
		// and their difference is 2*cosA*cosB.
		double sinAsinB = -0.5 * (sinSqM + sinSqN - 2);
		double cosAcosB = 0.5 * (sinSqM - sinSqN);
		double cosAplusB =  cosAcosB - sinAsinB;
		double cosAminusB =  cosAcosB + sinAsinB;
		
		double aPlusB = Math.acos(cosAplusB);
		double aMinusB = Math.acos(cosAminusB);
		double a = 0.5 * (aPlusB + aMinusB);
		double b = 0.5 * (aPlusB - aMinusB);
				
		double cosA = Math.cos(a);
		double cosB = Math.cos(b);
		// In the forward direction, b - a is 2*MODULUS*sin(phi) and a + b is
		// 2*MODULUS*cos(phi)*sin(lambda). Dividing by 2*MODULUS is the same as multiplying by
		// MODULUS.
		double sinPhi= MODULUS * (cosB - cosA);
		double phiRad = Math.asin(sinPhi);
		double cosPhi = Math.cos(phiRad);
		double sinLambda = MODULUS * (cosA + cosB) / cosPhi;
		double lambdaRad =  Math.asin(sinLambda);
		double phi =  Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);
		return new double[] { lambda, phi };
	}

	/**
	 * Given point in first quadrant, do remaining three symmetric copies
	 * 
	 * @param ix
	 * @param iy
	 * @param lambda
	 * @param phi
	 */
	protected void set4SymmetricPoints(int ix, int iy, double lambda, double phi) {
		// The mirrored column and row subtract one more, so ix = 0 and iy = 0 give the two pixels
		// either side of each center line.
		int col = outCenterX_ + ix;
		int colF = outCenterX_ - ix - 1;
		int row = outCenterY_ - iy - 1;
		int rowF = outCenterY_ + iy;
		// Quick check for outside regions:
		if ((row < 0) || (row >= outHeight_) || (rowF < 0) || (rowF >= outHeight_) || (col < 0)
				|| (col >= outWidth_) || (colF < 0) || (colF >= outWidth_)) {
			return;
		}
		int indexTR = row * outWidth_ + col;
		int indexTL = row * outWidth_ + colF;
		int indexBR = rowF * outWidth_ + col;
		int indexBL = rowF * outWidth_ + colF;

		// Set Longitudes (easier):
		invArrayLon_[indexTR] = MapUtils.normalize360(lambdaC_ + lambda);
		invArrayLon_[indexTL] = MapUtils.normalize360(lambdaC_ - lambda);
		// Mirroring north-south keeps the longitude; mirroring east-west negates the offset from
		// the central meridian.
		invArrayLon_[indexBR] = invArrayLon_[indexTR];
		invArrayLon_[indexBL] = invArrayLon_[indexTL];

		// Set Latitudes:
		invArrayLat_[indexTR] = phi;
		invArrayLat_[indexTL] = phi;
		invArrayLat_[indexBR] = -phi;
		invArrayLat_[indexBL] = -phi;

		// Get index of source image:
		int srcY = getSrcPixelY(phi);
		int srcYF = getSrcPixelY(-phi);
		int srcX = getSrcPixelX(lambdaC_ + lambda);
		int srcXF = getSrcPixelX(lambdaC_ - lambda);

		// Set source indices and pre-calculate array:
		if (srcY > -1) {
			if (srcX > -1) {
				invArray_[indexTR] = srcY * srcWidth_ + srcX;
			}
			if (srcXF > -1) {
				invArray_[indexTL] = srcY * srcWidth_ + srcXF;
			}
		}
		if (srcYF > -1) {
			if (srcX > -1) {
				invArray_[indexBR] = srcYF * srcWidth_ + srcX;
			}
			if (srcXF > -1) {
				invArray_[indexBL] = srcYF * srcWidth_ + srcXF;
			}
		}
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		double dd = rS_ * MAX_Y_OVER_RS;
		ProjectionUtils.drawRectBorder(g2d, outCenterX_-dd, outCenterY_-dd, 2*dd, 2*dd);
	}

	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label) {
		// The equator is drawn as a straight line across the full width of the square.
		if (Math.abs(lat) < 1.e-5) {
			// Equator - draw a straight horizontal line:
			double ll = outCenterX_ - (rS_ * MAX_X_OVER_RS);
			double rr = outCenterX_ + (rS_ * MAX_X_OVER_RS);
			GraphicUtils.drawLine(g2d, ll, outCenterY_, rr, outCenterY_);
		} else {
			super.drawParallel(g2d, lat, label);
		}
	}

	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		// Meridians 90 degrees or more from the center are not drawn.
		if (absLambda > 89.99999) {
			// Don't draw 90's:
			return;
		}
		if (absLambda < 1.e-5) {
			// Prime meridian - draw a straight vertical line:
			double tt = outCenterY_ - (rS_ * MAX_X_OVER_RS);
			double bb = outCenterY_ + (rS_ * MAX_X_OVER_RS);
			GraphicUtils.drawLine(g2d, outCenterX_, tt, outCenterX_, bb);
		} else {
			super.drawMeridian(g2d, lon, label);
		}
	}

}
