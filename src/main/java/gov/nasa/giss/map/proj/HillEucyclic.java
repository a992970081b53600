/*
 * Maps longitude/latitude to pixels and back in a layout where each parallel is a circular arc
 * about a shared centre at normalized height rho0, spaced according to Snyder's radial ratio K.
 * setKRatio turns K into cached factors that both directions read, so it must run before any
 * transform; the constructor does this through parameterChanged(null). The forward mapping solves
 * a Newton-Raphson equation for an auxiliary angle theta. The reverse mapping gets theta in closed
 * form from a pixel's distance to the centre. Southern orientation mirrors latitude and y, and the
 * border is two pole parallels plus two bulging arcs whose centre finishScaling caches.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class HillEucyclic extends BiSymmetricProjection {

	public static final String PROJECTION_NAME = "Hill Eucyclic";
	public static final int PROPERTIES = 512;

	// Normalized extents of the projection.
	private static final double MAX_X_OVER_RS = 4.0 * Math.PI / Math.sqrt(22.43597501544853);
	private static final double MAX_Y_OVER_RS = Math.PI/2.0;
	
	private static final double DEFAULT_K = 1.0;

	private ProjDoubleParameter ratioParam_;
	private ProjBooleanParameter northParam_;
	
	/**
	 * When false, latitude and output y are both negated.
	 */
	private boolean northOrientation_ = true;
	
	private double k_; // Snyder's radial ratio.
	private double onePlusK_;  // K+1
	private double sqrOnePlusK_;  // (K+1)^2
	private double twoOnePlusK_;  // 2*(K+1)
	private double beta_; // Snyder's beta.
	private double k2Beta_;
	private double a_;
	private double invA2_; // 1/a^2
	private double aRS_; // Projected a = a * rS.
	private double rho0_;
	private double piPlusFourBetaOnePlusK_;
	
	private Point2D.Double c2_; // Center of circle
	
	// Reused object. 
	private final Arc2D.Double arc_ = new Arc2D.Double(Arc2D.OPEN);

	public HillEucyclic(int mapWidth, int mapHeight) {
		this(mapWidth, mapHeight, 0, 0);
	}
	
	public HillEucyclic(int mapWidth, int mapHeight, int xMargin, int yMargin) {
		super(PROJECTION_NAME, PROPERTIES, mapWidth, mapHeight, xMargin, yMargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
		ratioParam_ = new ProjDoubleParameter(
				"Snyder's radial ratio K", "K ratio", "(K\u22650)", DEFAULT_K, 0.0, Double.POSITIVE_INFINITY, true, true);
		northParam_ = new ProjBooleanParameter(
				"Show oriented to display all of northern hemisphere", "North orientation", true);
		addParameter(ratioParam_);
		addParameter(northParam_);
		// A null event resets K to DEFAULT_K and the orientation to north, which fills every
		// derived factor before first use.
		parameterChanged(null);
	}

	@Override
	public void parameterChanged(ProjParameterEvent e) {
		super.parameterChanged(e);
		if (e == null || e.getSource() == null) {
			setKRatio(DEFAULT_K);
			setNorthOrientation(true);
		} else if (e.getSource() == ratioParam_) {
			setKRatio(ratioParam_.getValue());
		} else if (e.getSource() == northParam_) {
			setNorthOrientation(northParam_.isSelected());
		}
	}

	/**
	 * With K = 1: beta = asin(1/2) = pi/6, a = 2*sqrt(3/7) ≈ 1.309 and rho0 = 0.5*a*(2 + sqrt 3) ≈
	 * 2.443. With K = 0, beta = pi/2.
	 */
	public void setKRatio(double k) {
		k_ = k;
	    // Derived factors.
		onePlusK_ = 1.0 + k_;
		sqrOnePlusK_ = onePlusK_ * onePlusK_;
		twoOnePlusK_ = 2.0 * onePlusK_;
		beta_ = Math.asin(1.0 / onePlusK_);
		k2Beta_ = k_ * k_ * beta_;
		a_ = 2.0 * Math.sqrt(Math.PI / (Math.PI + 4.0 * beta_ * onePlusK_));
		invA2_ = 1 / (a_ * a_);
		rho0_ =  0.5 * a_ * (onePlusK_ + Math.sqrt(k_ * (2.0 + k_)));
		piPlusFourBetaOnePlusK_ = Math.PI + 4.0 * beta_ * onePlusK_;
		autoscale();
	}
	
	public void setNorthOrientation(boolean b) {
		northOrientation_ = b; 
		autoscale(); 
	}
	
	@Override
	protected final void prepareScaling() {
		// The south pole sits at radius a*(K+2) from the centre, so its distance from rho0 sets
		// the vertical extent; for K = 1 that is |2.443 − 3.928| ≈ 1.485.
		double yhat = a_ * (k_ + 2);
		yhat = Math.abs(Math.abs(rho0_) - yhat);
		setMaxXYOverRS(MAX_X_OVER_RS, yhat);
	}

	@Override
	protected final void finishScaling() {
		// Needs rS_ from scaling, so it is done here and not in setKRatio. Both poles are
		// projected just short of the antimeridian, and their midpoint becomes the centre of the
		// side boundary arc.
		aRS_ = a_* rS_;
		// Compute midpoint of re-curving boundary arcs, circle center (c2_).
		final Point2D.Double nBend =  transformLL2XYIgnoreMargins(lambdaC_ + 179.99999, 90.0);
		final Point2D.Double sBend =  transformLL2XYIgnoreMargins(lambdaC_ + 179.99999, -90.0);
		c2_ = new Point2D.Double(0.5*(nBend.x + sBend.x), 0.5*(nBend.y + sBend.y));
	}	

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double ll_x, double ll_y) {
		if (Math.abs(ll_y) > 90.0)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		final double lambdaRad = lonToLambdaRad(ll_x);
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		double phiRad = Math.toRadians(ll_y);
		if (!northOrientation_)
			phiRad = -phiRad;
		// Latitude as seen in the current orientation.
		final double orientedLat = northOrientation_ ? ll_y : -ll_y;

		double rho;
		double beta1;
		// The Newton start theta = pi/2 − phi is 0 at the north pole, where sinTheta and so the
		// derivative are 0, so rho = a*K is set directly.
		if (orientedLat == 90.0) {
			rho = a_ * k_;
			beta1 = 0.0;
		} else if (orientedLat != -90.0) {
			// Solve for theta by Newton-Raphson iteration.
			final double sinPhi = Math.sin(phiRad);
			final double lastTerm = 0.5 * (1.0 - sinPhi) * piPlusFourBetaOnePlusK_;
			double thetaRad = Math.PI / 2 - phiRad;
			// Newton-Raphson on func(theta) = 0 with dfunc as its derivative, starting from the
			// colatitude, for at most 33 steps.
			for (int iter = 0; iter < 33; iter++) {
				final double cosTheta = Math.cos(thetaRad);
				final double sinTheta = Math.sin(thetaRad);
				final double iterBeta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
				final double betaPlusBeta1 = beta_ + iterBeta1;
				final double func = thetaRad - k2Beta_ - onePlusK_ * sinTheta
						+ (1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta) * betaPlusBeta1 - lastTerm;
				final double dfunc = twoOnePlusK_ * sinTheta * betaPlusBeta1;
				final double dthetaRad = -func / dfunc;
				thetaRad += dthetaRad;
				if (Math.abs(thetaRad) < 1e-05)
					break;
			}
			final double cosTheta = Math.cos(thetaRad);
			final double sinTheta = Math.sin(thetaRad);
			// Law of cosines with sides a and (1+K)*a around angle theta; at theta = pi it gives
			// a*(K+2), the south-pole value below.
			rho = a_ * Math.sqrt(1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta);
			beta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
		} else {
			rho = a_ * (k_ + 2.0);
			beta1 = 0.0;
		}
		final double omegaRad = lambdaRad * (beta1 + beta_) * (1.0 / Math.PI);

		double x_out = rho * Math.sin(omegaRad);
		// Points lie on circles about (0, rho0): with K = 1, the north pole at lambda = 0 lands at
		// y ≈ 2.443 − 1.309 = 1.134, the south pole near −1.485. Screen y grows downward, hence
		// the subtraction below.
		double y_out = rho0_ - rho * Math.cos(omegaRad);
		if (!northOrientation_)
			y_out = -y_out;
		x_out = outCenterX_ + x_out * rS_;
		y_out = outCenterY_ - y_out * rS_;
		return new Point2D.Double(x_out, y_out);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy) {
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;

		if (!northOrientation_)
			y = -y;
		
		final double xOverRs = x * invRS_;
		final double yOverRs = y * invRS_;
		final double yOverRsMinusRho0 = yOverRs - rho0_;
		final double rho2 = xOverRs*xOverRs + yOverRsMinusRho0 * yOverRsMinusRho0;
		final double rho = Math.sqrt(rho2);
		// atan2 of the horizontal and vertical components keeps omega in [-pi,pi], even past pi/2.
		final double omegaRad = Math.atan2(xOverRs, -yOverRsMinusRho0);
		final double rho2OverA2 = rho2 * invA2_;
		// Inverts the law-of-cosines radius; radii no theta can produce make |cosTheta| > 1, acos
		// gives NaN, and the NaN check returns null.
		final double cosTheta = ((1.0 + sqrOnePlusK_ - rho2OverA2) / twoOnePlusK_);
		final double thetaRad = Math.acos(cosTheta);	
		final double sinTheta = Math.sin(thetaRad);
		final double beta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
		final double betaPlusBeta1 = beta_ + beta1;
		// Undoes omega = lambda*(beta + beta1)/pi; a result beyond ±pi means the pixel lies past
		// the side boundary.
		final double lambdaRad = omegaRad * Math.PI / (betaPlusBeta1);
		if (Double.isNaN(lambdaRad) || Math.abs(lambdaRad) > Math.PI)
			return null;
		final double fleft = thetaRad - k2Beta_ - onePlusK_ * sinTheta
				 + (1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta) * betaPlusBeta1; 
		// Solves the Newton equation for sin(phi) now that theta is known, since lastTerm = (1 −
		// sinPhi)*(pi + 4*beta*(1+K))/2.
		final double sinPhi = 1.0 - 2.0 * fleft / piPlusFourBetaOnePlusK_;
		
		final double phiRad = Math.asin(sinPhi);

		double phi = Math.toDegrees(phiRad);
		double lambda = Math.toDegrees(lambdaRad);		
		if (!northOrientation_)
			phi = -phi;
		return new PointLL(lambdaC_ + lambda,  phi);
	}
	    
	@Override
	protected void calculateInverseArray() {
		// Fills the lookup at half-pixel centres for all rows but only columns with x ≥ 0, since x
		// = rho*sin(omega) is odd in longitude; set2SymmetricPoints receives each point.
		synchronized (this) {
			for (int iy = -dyMax_; iy < dyMax_; iy++) {
				double y = iy + 0.5;
				
				if (!northOrientation_)
					y = -y;

				final double yOverRs = y * invRS_;
				final double yOverRsMinusRho0 = yOverRs - rho0_;
				final double sqrYOverRsMinusRho0 = yOverRsMinusRho0 * yOverRsMinusRho0;

				for (int ix = 0; ix < dxMax_; ix++) {
					final double x = ix + 0.5;
					final double xOverRs = x * invRS_;
					final double rho2 = xOverRs*xOverRs + sqrYOverRsMinusRho0;
					final double rho = Math.sqrt(rho2);    
					// With x > 0, acos yields omega in [0, pi], agreeing with atan2 in
					// transformXY2LL, so only the upper lambda bound is checked.
					final double omegaRad = Math.acos(-yOverRsMinusRho0 / rho);
					final double rho2OverA2 = rho2 * invA2_;
					final double cosTheta = ((1.0 + sqrOnePlusK_ - rho2OverA2) / twoOnePlusK_);
					final double thetaRad = Math.acos(cosTheta);
					final double sinTheta = Math.sin(thetaRad);
					final double beta1 = Math.atan2(sinTheta, onePlusK_ - cosTheta);
					final double betaPlusBeta1 = beta_ + beta1;
					final double lambdaRad = omegaRad * Math.PI / (betaPlusBeta1);
					if (Double.isNaN(lambdaRad) || lambdaRad > Math.PI)
						continue;
					final double fleft = thetaRad - k2Beta_ - onePlusK_ * sinTheta
							 + (1.0 + sqrOnePlusK_ - twoOnePlusK_ * cosTheta) * betaPlusBeta1; 
					final double sinPhi = 1.0 - 2.0 * fleft / piPlusFourBetaOnePlusK_;
					final double phiRad = Math.asin(sinPhi);
					
					if (Math.abs(phiRad) > Math.PI / 2.0)
						continue;

					if (northOrientation_) {
						set2SymmetricPoints(ix,iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
					} else {
						set2SymmetricPoints(ix,iy, Math.toDegrees(lambdaRad), -Math.toDegrees(phiRad));
					}
				}
			}
		}
	}

	@Override
	protected void drawBorderLines(Graphics2D g2d) {
		// Draw Upper/lower boundary lines.
		drawParallel(g2d, 90.0, null);
		drawParallel(g2d, -90.0, null);
		// Draw bulging side boundary lines on projected circle with center c2_ and radius aRS_.
		final double startAngle = Math.toDegrees(beta_);
		if (northOrientation_) {
			arc_.setArcByCenter(c2_.x, c2_.y, aRS_, 270.0 + startAngle, 180.0, Arc2D.OPEN);
		} else {
			arc_.setArcByCenter(c2_.x, c2_.y, aRS_, 90.0 - startAngle, -180.0, Arc2D.OPEN);
		}
		g2d.draw(arc_);
		if (northOrientation_) {
			arc_.setArcByCenter(2.0 * outCenterX_ - c2_.x, c2_.y, aRS_, 90.0 - startAngle, 180.0, Arc2D.OPEN);
		} else {
			arc_.setArcByCenter(2.0 * outCenterX_ - c2_.x, c2_.y, aRS_, 270.0 + startAngle, -180.0, Arc2D.OPEN);
		}
		g2d.draw(arc_);
	}

	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label) {
		// The three projected points, both edges just inside the antimeridian plus the central
		// meridian, define the parallel's arc.
		final double lon1 = lambdaC_ - 179.99999;
		final double lon2 = lambdaC_;
		final double lon3 = lambdaC_ + 179.99999;
		final Point2D.Double dot1 = transformLL2XY(lon1, lat);
		final Point2D.Double dot2 = transformLL2XY(lon2, lat);
		final Point2D.Double dot3 = transformLL2XY(lon3, lat);
		// Approximate k=+inf as a straight line.
		if (k_ < 5000.0) {
			GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);
		} else {
			GraphicUtils.drawLine(g2d, dot1, dot3);			
		}
	}
	
	
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label) {
		// The antimeridian falls on both side edges, already drawn as arcs by drawBorderLines.
		final double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		// Avoid discontinuity at antimeridian.
		if (absLambda > 179.99999)
			return;
		super.drawMeridian(g2d, lon, label);
	}
	
}
