/*
 * Converts longitude/latitude to screen points and back for a projection where each parallel is an
 * arc of a circle centred at (0, cotPhi1_). Latitude sets the arc radius alpha as cotPhi1PlusPhi1_
 * minus phi, and longitude sets the angle beta along that arc. setStandardParallel fills the
 * cached cotangent fields, and prepareScaling then derives yshift_ and the x/y extents using two
 * Newton searches. The forward transform, the inverse and the bulk inverse fill all depend on
 * those cached values. The drawing methods sample the forward transform to build meridian curves
 * and parallel arcs.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class StabiusWerner3  extends BiSymmetricProjection {
	public static final String PROJECTION_NAME = "Stabius-Werner III";
	public static final int PROPERTIES = 512;

	private static final double MAX_X_OVER_RS = 1;
	private static final double MAX_Y_OVER_RS = 1;
	/**
	 * Multiplies the longitude when beta is formed in the forward transform, and is divided back
	 * out when longitude is recovered in the inverse.
	 */
	private static final double SW_SCALING = Math.PI/3;


	/**
	 * Standard parallel in degrees. Its sign picks pmFac in the inverse and decides which pole
	 * counts as y1 in prepareScaling.
	 */
	private double phi1_ = 90;

	/**
	 * cotPhi1_ and cotPhi1PlusPhi1_ are recomputed only in setStandardParallel, and every
	 * transform reads both.
	 */
	private double cotPhi1_;
	private double cotPhi1PlusPhi1_;
	/**
	 * Added to every y so the vertical span from yy to y2 is centred on outCenterY_; only
	 * prepareScaling sets it.
	 */
	private double yshift_;
	/**
	 * Latitude of greatest y found by latitudeOfLobeMaxY, or 0 when that search is skipped or
	 * returns NaN.
	 */
	private double lobeTipLat_;


	public StabiusWerner3(int width, int height) {
		this(width, height, 0, 0);
	}


	public StabiusWerner3(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);

		setStandardParallel(90);
		autoscale();
	}


	/**
	 * For phi1 = 90, cotPhi1_ is about 0 and cotPhi1PlusPhi1_ is pi/2, so alpha = pi/2 - phi runs
	 * from 0 at the north pole to pi at the south pole.
	 */
	private void setStandardParallel(double lat) {
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Lat must be in range [-90\u0080,90\u0080].");
		}

		// A standard parallel of exactly 0 would make the cotangent infinite.
		phi1_ = lat;
		if (phi1_ == 0) {
			phi1_ = 1E-6;
		}
		double phi1Rad = Math.toRadians(phi1_);
		cotPhi1_ = 1 / Math.tan(phi1Rad);

		// Each latitude's arc radius comes from this sum by subtracting phi in radians.
		cotPhi1PlusPhi1_ = cotPhi1_ + phi1Rad;

		autoscale();
	}


	/**
	 * Width is x at lambda = pi, taken at the latitude from latitudeOfMaxX. Height comes from the
	 * pole values and, when present, the lobe tip.
	 */
	@Override
	protected final void prepareScaling() {
		double latX = latitudeOfMaxX();
		double phiRad = Math.toRadians(latX);
		double alphaRad = cotPhi1PlusPhi1_ - phiRad;
		double betaRad = Math.PI * SW_SCALING * Math.cos(phiRad) / alphaRad;
		double widthFactor = alphaRad * Math.sin(betaRad);

		// Find heightFactor
		double phiRad1 =  phi1_ > 0 ? Math.PI/2 : -Math.PI/2;
		double alphaRad1 = cotPhi1PlusPhi1_ - phiRad1;
		// y1 is y at the pole on the phi1 side and y2 at the other pole. For phi1 = 90, alpha is 0
		// at the first pole and pi at the second, so y1 = 0 and y2 = -pi.
		double y1 = cotPhi1_ - alphaRad1;

		double phiRad2 =  phi1_ > 0 ? -Math.PI/2 : Math.PI/2;
		double alphaRad2 = cotPhi1PlusPhi1_ - phiRad2;
		double y2 = cotPhi1_ - alphaRad2;

		double yy;
		// Only above this |phi1| threshold is the latitude of greatest y searched; otherwise the
		// pole value y1 is used.
		if (Math.abs(phi1_) > 11.5232593818) {
			lobeTipLat_ = latitudeOfLobeMaxY();
			if (Double.isNaN(lobeTipLat_)) {
				lobeTipLat_ = 0;
				yy = y1;
			} else {
				double phiRad1a = Math.toRadians(lobeTipLat_);
				double alphaRad1a = cotPhi1PlusPhi1_ - phiRad1a;
				double betaRad1a = Math.PI * SW_SCALING * Math.cos(phiRad1a) / alphaRad1a;
				yy = cotPhi1_ - alphaRad1a * Math.cos(betaRad1a);
			}
		} else {
			lobeTipLat_ = 0;
			yy = y1;
		}
		// Keeps whichever of the pole and the lobe tip lies farther from zero, so the top extent
		// covers both.
		if (Math.abs(y1) > Math.abs(yy)) {
			yy = y1;
		}
		// With yy = 0 and y2 = -pi, yshift_ = pi/2 and heightFactor = pi/2, so the shifted map
		// runs from -pi/2 to pi/2.
		yshift_ = -0.5 * (yy + y2);
		double heightFactor = 0.5 * Math.abs(yy - y2);

		setMaxXYOverRS(widthFactor, heightFactor);
	}



	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90) {
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}
		double phiRad = Math.toRadians(lat);
		double alphaRad = cotPhi1PlusPhi1_ - phiRad;
		// Alpha near zero puts the point at the arc centre. It is returned directly, because beta
		// would divide by alpha.
		if (Math.abs(alphaRad) < 1E-5) {
			return new Point2D.Double(outCenterX_, outCenterY_ - yshift_ * rS_);
		}

		double lambdaRad = lonToLambdaRad(lon);
		double betaRad = lambdaRad * SW_SCALING * Math.cos(phiRad) / alphaRad;

		double x = alphaRad * Math.sin(betaRad);
		// With alpha positive, x takes the opposite sign to lambda only once |beta| passes pi.
		// Such points get null, so callers must handle a null result.
		if ((lambdaRad > 0 && x < 0) || (lambdaRad < 0 && x > 0)) {
			return null;
		}
		double y = yshift_ + cotPhi1_ - alphaRad * Math.cos(betaRad);

		// Scale to absolute X/Y
		x = outCenterX_ + x * rS_;
		// Screen y grows downward, so the map y is subtracted from the centre.
		y = outCenterY_ - y * rS_;

		return new Point2D.Double(x, y);
	}


	/**
	 * Undoes the forward steps. Alpha is the distance from the arc centre (0, cotPhi1_) in shifted
	 * units, phi is cotPhi1PlusPhi1_ minus alpha, and lambda comes from beta by inverting the beta
	 * formula. Returns null outside the pixel extents or when phi or lambda is out of range.
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		if ((Math.abs(x) > dxMax_) || (Math.abs(y) > dyMax_)) {
			return null;
		}

		// For southern hemisphere, flip the image.
		double xOverRS = x * invRS_;
		double yOverRS = y * invRS_ - yshift_;
		double y1 = cotPhi1_ - yOverRS;

		// For a southern standard parallel, alpha and both atan2 arguments are negated so beta and
		// alpha keep matching signs.
		double pmFac = phi1_ < 0 ? -1 : 1;
		double alphaRad = pmFac * Math.hypot(xOverRS, y1);
		double phiRad = cotPhi1PlusPhi1_ - alphaRad;
		if (Math.abs(phiRad) > Math.PI/2) {
			return null;
		}

		double betaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);
		double lambdaRad = betaRad * alphaRad / Math.cos(phiRad) / SW_SCALING;

		if (Math.abs(lambdaRad) > Math.PI) {
			return null;
		}

		double lambda = Math.toDegrees(lambdaRad);
		double phi = Math.toDegrees(phiRad);

		// Shift by the central meridian.
		return new PointLL(lambdaC_ + lambda, phi);
	}


	/**
	 * Walks pixel centres (offset 0.5) over every row from -dyMax_ but only columns with x >= 0,
	 * passing each result to set2SymmetricPoints. With x >= 0, beta and alpha share a sign, so
	 * lambda is never negative and only its upper bound is tested.
	 */
	@Override
	protected void calculateInverseArray() {
		synchronized(this) {
			double pmFac = phi1_ < 0 ? -1 : 1;

			for (int iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + 0.5;

				// For southern hemisphere, flip the image.
				double yOverRS = y * invRS_ - yshift_;
				double y1 = cotPhi1_ - yOverRS;

				for (int ix = 0; ix < dxMax_; ix++) {
					double x = ix + 0.5;
					double xOverRS = x * invRS_;

					double alphaRad = pmFac * Math.hypot(xOverRS, y1);
					double phiRad = cotPhi1PlusPhi1_ - alphaRad;

					if (Math.abs(phiRad) > Math.PI/2) {
						continue;
					}

					double betaRad = Math.atan2(pmFac * xOverRS, pmFac * y1);
					double lambdaRad = betaRad * alphaRad / Math.cos(phiRad) / SW_SCALING;

					if (lambdaRad > Math.PI) {
						// Without polar lobes, the rest of this row lies outside the map.
						if (Math.abs(phi1_) < 11.5232593818) {
							break;
						} else {
							// Above the threshold, pixels farther along the row can map to valid
							// points again, so the scan goes on.
							continue;
						}
					}

					set2SymmetricPoints(ix, iy,
									 Math.toDegrees(lambdaRad),
									 Math.toDegrees(phiRad));
				}
			}
		}
	}


	/**
	 * Draws the two outer edges as meridians just inside ±180 of the central meridian. It then
	 * draws a straight segment on the back meridian from latitude 60 to 90.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		Bezier bcurve = makeBezier(lambdaC_ + 179.99999);
		if (bcurve != null) {
			bcurve.draw(g2d);
		}
		bcurve = makeBezier(lambdaC_ - 179.99999);
		if (bcurve != null) {
			bcurve.draw(g2d);
		}
		Point2D.Double dot1 = transformLL2XY(lambdaC_ + 180, 60);
		Point2D.Double dot2 = transformLL2XY(lambdaC_ + 180, 90);
		GraphicUtils.drawLine(g2d, dot1, dot2);
	}


	/**
	 * Draws a parallel as a circular arc through its two ends and its point on the central
	 * meridian. When an end falls where the forward transform returns null, the end longitude is
	 * taken as the one where |beta| reaches pi, folded back into [0, pi] and nudged 1E-5 degrees
	 * inward. For example, a raw lambda of 4 rad gives a gap of 0.858 and an end at pi - 0.858,
	 * about 2.28 rad.
	 */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat,  String label) {
		double lon1 = lambdaC_ - 179.99999;
		double lon2 = lambdaC_;
		double lon3 = lambdaC_ + 179.99999;
		Point2D.Double dot1 = transformLL2XY(lon1, lat);
		Point2D.Double dot2 = transformLL2XY(lon2, lat);
		Point2D.Double dot3 = transformLL2XY(lon3, lat);

		if ((dot1 == null) || (dot3 == null)) {
			double phiRad = Math.toRadians(lat);
			double lambdaRad = Math.PI * (cotPhi1PlusPhi1_ - phiRad) / (SW_SCALING * Math.cos(phiRad));

			lambdaRad = Math.abs(lambdaRad);
			double gapRad = Math.abs(lambdaRad - Math.PI);
			double lambda = Math.toDegrees(Math.PI - gapRad);

			lon1 = lambdaC_ - lambda + 1E-5;
			lon3 = lambdaC_ + lambda - 1E-5;
			dot1 = transformLL2XY(lon1, lat);
			dot3 = transformLL2XY(lon3, lat);
		}

		GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
	}


	/**
	 * Skips the meridian opposite the centre, since drawBorderLines already draws the curves at
	 * ±179.99999.
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		double dlon = MapUtils.normalize360(lon - lambdaC_);
		if (Math.abs(dlon - 180) < 1E-5) {
			return;
		}
		Bezier bcurve = makeBezier(lon);
		if (bcurve != null) {
			bcurve.draw(g2d);
		}
	}


	/**
	 * Samples one meridian from -90 to 90 degrees for a Bezier curve. It stops at the first null
	 * point and returns the points gathered so far, which may be none.
	 */
	private Bezier makeBezier(double lon) {
		ArrayList<Point2D.Double> ptlist = new ArrayList<Point2D.Double>(100);

		double nextlat;
		for (double lat = -90; lat <= 90; lat = nextlat) {
			Point2D.Double dot = transformLL2XY(lon, lat);
			if (dot == null) {
				return new Bezier(false, ptlist);
			}
			ptlist.add(new Point2D.Double(dot.x, dot.y));

			// Find the next coordinate point
			nextlat = 0;
			// Steps shrink near the poles, e.g. 84.5, 85, 85.25 … 89, 89.1. The clamp below makes
			// the last sample land exactly on 90.
			if (Math.abs(lat) >= 89)  {
				nextlat = lat + 0.1;
			} else if (Math.abs(lat) >= 85) {
				nextlat = lat + 0.25;
			} else {
				nextlat = lat + 0.5;
			}
			if (lat < 90 && nextlat > 90) {
				nextlat = 90;
			}
		}

		return new Bezier(false, ptlist);
	}


	/**
	 * Newton search for a zero of dx/dphi at lambda = pi, where x = alpha sin(beta) and
	 * dalpha/dphi = -1. It stops when a step is below 1E-5 rad or after 33 iterations, and returns
	 * the last estimate in degrees either way.
	 */
	private double latitudeOfMaxX() {
		// Newton iteration for the latitude at which x is largest,
		// starting at phi = -phi1_/2.

		if (phi1_ == 0) {
			return 0;
		}

		double phiRad = - Math.toRadians(0.5*phi1_);
		int niter = 0;

		final int MAX_ITER = 33;

		while (true) {
			double sinPhi = Math.sin(phiRad);
			double cosPhi = Math.cos(phiRad);
			double alphaRad = cotPhi1PlusPhi1_ - phiRad;
			double betaRad = Math.PI * SW_SCALING * cosPhi / alphaRad;
			double sinBeta = Math.sin(betaRad);
			double cosBeta = Math.cos(betaRad);

			// derivative of beta.
			double dbetaRad = (- Math.PI * SW_SCALING * sinPhi + betaRad)/ alphaRad;

			// Beta = K cos(phi)/alpha with K = pi * SW_SCALING, so beta' = (-K sin(phi) +
			// beta)/alpha.
			double dsinBeta = cosBeta * dbetaRad;
			double dcosBeta = - sinBeta * dbetaRad;

			// The function whose root is sought
			double func = - sinBeta + alphaRad * dsinBeta;

			// derivative of the function
			double dfunc = alphaRad * dcosBeta * dbetaRad - cosBeta * Math.PI * SW_SCALING * cosPhi;
			// Func is dx/dphi = -sin(beta) + alpha cos(beta) beta', and dfunc is its derivative.
			double dphiRad= -func / dfunc;
			phiRad = phiRad + dphiRad;

			if (Math.abs(dphiRad) < 1E-5) {
				break;
			}
			if (++niter >= MAX_ITER) {
				break;
			}
		}

		return Math.toDegrees(phiRad);
	}


	/**
	 * Same Newton scheme, but on dy/dphi for y = cotPhi1_ - alpha cos(beta), starting at 45
	 * degrees on the side of phi1. Returns NaN at or below the threshold.
	 */
	private double latitudeOfLobeMaxY() {
		if (Math.abs(phi1_) <= 11.5232593818) {
			return Double.NaN;
		}

		// Get approx answer:
		double phiRad = Math.toRadians(45);
		if (phi1_ < 0) {
			phiRad = - phiRad;
		}
		int niter = 0;

		final int MAX_ITER = 33;

		while (true) {
			double sinPhi = Math.sin(phiRad);
			double cosPhi = Math.cos(phiRad);
			double alphaRad = cotPhi1PlusPhi1_ - phiRad;
			double betaRad = Math.PI * SW_SCALING * cosPhi / alphaRad;
			double sinBeta = Math.sin(betaRad);
			double cosBeta = Math.cos(betaRad);

			// derivative of beta.
			double dbetaRad = (- Math.PI * SW_SCALING * sinPhi + betaRad)/ alphaRad;
			double dsinBeta = cosBeta * dbetaRad;
			double dcosBeta = - sinBeta * dbetaRad;

			// dy/dphi = cos(beta) - alpha * d(cos beta)/dphi, since dalpha/dphi = -1.
			double func = cosBeta - alphaRad * dcosBeta;
			double dfunc = alphaRad * dsinBeta * dbetaRad - sinBeta * Math.PI * SW_SCALING * cosPhi;

			double dphiRad= -func / dfunc;
			phiRad = phiRad + dphiRad;
			if (Math.abs(dphiRad) < 1E-5) {
				break;
			}
			if (++niter >= MAX_ITER) {
				break;
			}
		}

		return Math.toDegrees(phiRad);
	}
}
