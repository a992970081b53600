package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Canters polyconic projection, W20 parameter set.
 */
public class CantersPolyconicW20 extends BiSymmetricProjection
{
	public static final String PROJECTION_NAME = "Canters Polyconic W20";

	public static final int PROPERTIES = 2097184;

	
	// Constants with names matching Canters' paper
	
	/** Coefficients of the x equation. */
	private final static double C10 = 0.9457, C12 = 0.2962, C32 = 0.0420, C14 = -0.1875;
	
	/** Coefficients of the y equation. */
	private final static double CP01 = 0.9836, CP21 = 0.0472, CP41 = -0.0106, CP23 = 0.0929;

	/** Latitude, in degrees, of the maximum x along lambda = PI. */
	private final static double MAXX_PHI = 29.23000f;
	private final static double MAXX_PHIRAD = Math.toRadians(MAXX_PHI);
	/** Latitude, in degrees, of the maximum y along lambda = PI. */
	private final static double MAXY_PHI = 80.91849f;
	private final static double MAXY_PHIRAD = Math.toRadians(MAXY_PHI);
	
	/**
	 * The widest and tallest points of the outline lie on the lambda = PI edge at these latitudes,
	 * not at the equator or the pole. Static fields initialize in textual order, so the latitude
	 * constants above must stay declared first.
	 */
	private final static double MAX_X_OVER_RS =
		xForLambdaAndPhi(Math.PI, MAXX_PHIRAD);
	
	private final static double MAX_Y_OVER_RS =
		yForLambdaAndPhi(Math.PI, MAXY_PHIRAD);

	/**
	 * Field initializers run after the superclass constructor, so this picks up the center that
	 * constructor set.
	 */
	private LonLatRotator rotMatrices_ =
		new LonLatRotator(lambdaC_, phiC_);

	/**
	 * Largest x, in pixels, beyond which calculateInverseArray() stops
	 * scanning a row once the inversion fails.
	 */
	private double lobeXRS_;

	/**
	 * @param xMaxWant Approximate upper limit of displayed width
	 * @param yMaxWant Approximate upper limit of displayed height
	 */
	public CantersPolyconicW20(int xMaxWant, int yMaxWant)
	{
		this(xMaxWant, yMaxWant, 0, 0);
	}

	/**
	 * @param xMaxWant Approximate upper limit of displayed width
	 * @param yMaxWant Approximate upper limit of displayed height
	 * @param xmargin White space on left/right in pixels
	 * @param ymargin White space on top/bottom in pixels
	 */
	public CantersPolyconicW20(int xMaxWant, int yMaxWant, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES,
			  xMaxWant, yMaxWant, xmargin, ymargin,
			  MAX_X_OVER_RS, MAX_Y_OVER_RS);
	}

	/**
	 * Provide a new center point to use for projections and update the
	 * rotation to match.
	 */
	@Override
	public void setCenter(double lambdaC, double phiC)
	{
		super.setCenter(lambdaC, phiC);
		// Any call that arrives from the superclass constructor runs before the field initializer,
		// while rotMatrices_ is still null.
		if(rotMatrices_ != null)
			rotMatrices_.setAngles(lambdaC, phiC);
	}

	@Override
	protected final void finishScaling()
	{
		// This is the x of the lambda = PI edge at the latitude of maximum y, in units of rS.
		// Multiplying by rS_ gives pixels from the center.
		double lobeX = xForLambdaAndPhi(Math.PI,
										Math.toRadians(MAXY_PHI));
		lobeXRS_ = lobeX * rS_;
	}


	// <editor-fold defaultstate="collapsed" desc="Low-level transformation methods">

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lambda, double phi)
	{
		if(Math.abs(phi) > 90.)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

		// Rotate to adjust to center of projection not at 0N-E. In this way,
		// no matter where the projection center is, same algorithm below
		// will produce results valid for the region near it.
		double[] rotLL = rotMatrices_.rotate(lambda, phi);
		double lam = Math.toRadians(rotLL[0]);
		double phil = Math.toRadians(rotLL[1]);
		double x = xForLambdaAndPhi(lam, phil);
		double y = yForLambdaAndPhi(lam, phil);
		x = outCenterX_ + x * rS_;
		// Screen y grows downward, so north is subtracted.
		y = outCenterY_ - y * rS_;
		return new Point2D.Double(x, y);
	}

	@Override
	public PointLL transformXY2LL(double x, double y)
	{
		x -= outCenterX_;
		// This shifts to center-origin coordinates with north positive, matching the forward
		// transform.
		y = outCenterY_ - y;
		if(Math.abs(x)	> dxMax_
		   || Math.abs(y) > dyMax_)
		{
			return null;
		}

		// Rough initial guess for the Newton-Raphson search, scaled by the
		// equatorial half-width (C10 * PI) and the central half-height
		// (CP01 * PI / 2).
		double xOverRS = Math.abs(x) * invRS_;
		double yOverRS = Math.abs(y) * invRS_;
		double fX = xOverRS / 2.9710041724998675;
		double fY = yOverRS / 1.5450352670354603;
		// The latitude guess is capped at 0.8 * PI / 2 (72 degrees) once y reaches the pole
		// height.
		double phil = fY < 1. ? (fY * 0.8 * Math.PI / 2.) : (0.8 * Math.PI / 2.);
		// In the upper rows the longitude guess starts at PI / 2 instead of scaling with x.
		double lam = fY < 0.5 ? (fX * 0.9 * Math.PI) : (Math.PI / 2.);

		// Find phi and lambda by iteration.
		double[] guess = iterateXY2LLRad(xOverRS, yOverRS, lam, phil);
		if(guess == null)
			return null;
		double lambda = Math.toDegrees(guess[0]), phi = Math.toDegrees(guess[1]);
		// Move point to the quadrant we selected
		if(x < 0.0)
			lambda = -lambda;
		if(y < 0.0)
			phi = -phi;
		
		// Undo rotation applied by transformLL2XY.
		double[] unrot = rotMatrices_.inverse(lambda, phi);
		return new PointLL(unrot[0], unrot[1]);
	}

	@Override
	protected void calculateInverseArray()
	{
		double xEast, yNorth, xOverRS, yOverRS, fX, fY;
		double phiL, lambda;
		double[] llRad, unRot;
		synchronized(this)
		{
			// Only one quadrant of pixel centers (offset 0.5) is solved. Each result is then
			// written to its mirrored positions.
			for(int iy=0; iy<dyMax_; iy++)
			{
				yNorth = iy + 0.5;
				yOverRS = Math.abs(yNorth) * invRS_;
				fY = yOverRS / 1.5450352670354603;
				phiL = fY < 1. ? (fY * 0.8 * Math.PI / 2.) : (0.8 * Math.PI / 2.);

				for(int ix=0; ix<dxMax_; ix++)
				{
					xEast = (double) ix + 0.5;
					xOverRS = xEast * invRS_;
					fX = xOverRS / 2.9710041724998675;
					lambda = fY < 0.5 ? (fX * 0.9 * Math.PI) : (Math.PI / 2.);

					llRad = iterateXY2LLRad(xOverRS, yOverRS, lambda, phiL);
					// Inside lobeXRS_ a failed pixel is skipped and the row continues. Beyond it,
					// the first failure ends the row.
					if((llRad == null || Math.abs(llRad[0]) > Math.PI)
					   && xEast > lobeXRS_)
					{
						break;
					}
					if(llRad != null)
					{
						if(yNorth < 0.)
							llRad[1] = - llRad[1];
						// The inverse rotation is applied separately for +phi and -phi, because a
						// rotated center breaks north/south symmetry in longitude and latitude.
						unRot = rotMatrices_.inverse(Math.toDegrees(llRad[0]),
													 Math.toDegrees(llRad[1]));
						set2SymmetricPoints(ix, iy, unRot[0] - lambdaC_, unRot[1]);
						unRot = rotMatrices_.inverse(Math.toDegrees(llRad[0]),
													 -Math.toDegrees(llRad[1]));
						set2SymmetricPoints(ix, -iy - 1, unRot[0] - lambdaC_,
											 unRot[1]);
					}
				}
			}
		}
	}

	private double[] iterateXY2LLRad(double x, double y,
									double lamRad, double phiRad)
	{
		// Find phi and lambda by iteration.
		double lambda = lamRad, phi = phiRad;

		boolean success = false;
		double f1, f2, dphi, dlambda, dxDlambda_, dxDphi_, dyDlambda_,
			   dyDphi_, term;
		// At most 33 Newton steps are taken. Convergence needs both corrections below 1e-5
		// radians.
		for(int iter=0; iter<33; iter++)
		{
			f1 =  xForLambdaAndPhi(lambda, phi) - x;
			f2 =  yForLambdaAndPhi(lambda, phi) - y;

			// Newton-Raphson step using the Jacobian of (x, y) with
			// respect to (phi, lambda).
			dxDphi_ = dxDphi(lambda, phi);
			dxDlambda_ = dxDlambda(lambda, phi);
			dyDphi_ = dyDphi(lambda, phi);
			dyDlambda_ =  dyDlambda(lambda, phi);
			// This is the Jacobian determinant. If it is zero, the steps become infinite or NaN,
			// never pass the tolerance test, and the method returns null.
			term = (dxDphi_ * dyDlambda_ - dyDphi_ * dxDlambda_);
			// Cramer's rule solves J * (dphi, dlambda) = (f1, f2).
			dphi = (f1 * dyDlambda_ - f2 * dxDlambda_) / term;
			dlambda = (f2 * dxDphi_ - f1 * dyDphi_) / term;
			phi -= dphi;
			lambda -= dlambda;

			if(((Math.abs(dphi) < 0.00001) & (Math.abs(dlambda) < 0.00001)))
			{
				success = true;
				break;
			}
		}
		if(!success)
			return null;
		// Reject converged results outside the valid domain.
		if(Math.abs(phi) > Math.PI / 2.0
		   || Math.abs(lambda) > Math.PI)
		{
			return null;
		}
		return new double[] { lambda, phi };
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Projection-specific calculations">

	/**
	 * @param lambda Longitude variable, in radians.
	 * @param phi Latitude variable, in radians.
	 * @return Calculated x.
	 */
	private static double xForLambdaAndPhi(double lambda, double phi)
	{
		double lambdaRadSq = lambda * lambda;
		double phiRadSq = phi * phi;
		double phiRadFo = phiRadSq * phiRadSq;
		double cosPhil = Math.cos(phi);
		// Example: at lambda = PI, phi = 0 this gives 0.9457 * PI, about 2.971. That value is the
		// equatorial half-width used for the initial guesses.
		double eq13 = lambda * (
			C10 +
			(C12 + C32 * lambdaRadSq) * phiRadSq +
			C14 * phiRadFo);
		return eq13 * cosPhil;
	}
	/**
	 * @param lambda Longitude variable, in radians.
	 * @param phi Latitude variable, in radians.
	 * @return Calculated radian value of дx/дlambda.
	 */
	private static double dxDlambda(double lambda, double phi)
	{
		double lambdaRadSq = lambda * lambda;
		double phiRadSq = phi * phi;
		double cosPhil = Math.cos(phi);
		// 0.126 = 3 * C32
		double eq14 = C10 +
			(C12 + 0.126 * lambdaRadSq + C14 * phiRadSq) * phiRadSq;
		return eq14 * cosPhil;
	}
	/**
	 * @param lambda Longitude variable, in radians.
	 * @param phi Latitude variable, in radians.
	 * @return Calculated radian value of дx/дphi.
	 */
	private static double dxDphi(double lambda, double phi)
	{
		double lambdaRadSq = lambda * lambda;
		double phiRadSq = phi * phi;
		double phiRadFo = phiRadSq * phiRadSq;

		// x = f*g, so dx/dphi = df/dphi * g + f * dg/dphi (product
		// rule; chain rule used in differentiating g).
		double cosPhi = Math.cos(phi);
		double sinPhi = Math.sin(phi);

		double f = lambda *	(C10 + (C12 + C32 * lambdaRadSq) * phiRadSq
						   + C14 * phiRadFo);
		double g = cosPhi;
		double dfDphi = 2 * (C12 + C32 * lambdaRadSq + 2 * C14 * phiRadSq)
			* lambda * phi;
		double dgDphi = -sinPhi;

		return dfDphi * g + f * dgDphi;
	}

	/**
	 * @param lambda Longitude variable, in radians.
	 * @param phi Latitude variable, in radians.
	 * @return Calculated y.
	 */
	private static double yForLambdaAndPhi(double lambda, double phi)
	{
		double lambdaRadSq = lambda * lambda;
		double phiRadSq = phi * phi;

		double cosPhil = Math.cos(phi);

		// At phi = +-PI/2 the cosine term vanishes, so y = CP01 * PI / 2, about 1.545, for every
		// lambda. Each pole maps to a single point on the center line.
		double eq16 = CP01 * phi +
			(CP21 + CP41 * lambdaRadSq + CP23 * phiRadSq)
			* lambdaRadSq * phi * cosPhil;
		return eq16;
	}
	/**
	 * @param lambda Longitude variable, in radians.
	 * @param phi Latitude variable, in radians.
	 * @return Calculated radian value of дy/дlambda.
	 */
	private static double dyDlambda(double lambda, double phi)
	{
		double lambdaRadSq = lambda * lambda;
		double phiRadSq = phi * phi;

		double cosPhil = Math.cos(phi);

		// This is the derivative of the lambda-squared and lambda-to-the-fourth terms of y.
		// Differentiating CP41 * lambda^4 gives the factor 2 inside the parentheses.
		double eq17 = 2 * (CP21 + 2 * CP41 * lambdaRadSq + CP23 * phiRadSq)
			* lambda * phi * cosPhil;
		return eq17;
	}
	/**
	 * @param lambda Longitude variable, in radians.
	 * @param phi Latitude variable, in radians.
	 * @return Calculated radian value of дy/дphi.
	 */
	private static double dyDphi(double lambda, double phi)
	{
		double lambdaRadSq = lambda * lambda;
		double phiRadSq = phi * phi;

		double cosPhi = Math.cos(phi);
		double sinPhi = Math.sin(phi);

		double f = (CP21 + CP41 * lambdaRadSq + CP23 * phiRadSq) * lambdaRadSq * phi;
		double g = cosPhi;
		// 0.2787 = 3 * CP23
		double dfDphi = (CP21 + CP41 * lambdaRadSq
						 + 0.2787 * phiRadSq) * lambdaRadSq;
		double dgDphi = -sinPhi;

		// y = CP01 * phi + fg, so dy/dphi = CP01 + df/dphi * g + f * dg/dphi (product rule)
		return CP01 + dfDphi * g + f * dgDphi;
	}

	// </editor-fold>


	/**
	 * Override parent class to draw the central meridian as a straight
	 * vertical line spanning the full height of the map.
	 */
	protected @Override void drawMeridian(Graphics2D g2D, double lambdaD,
										  String label)
	{
		// The central meridian is matched within 1e-5 degrees after wrapping the offset.
		double raD = Math.abs(MapUtils.normalizeMP180(lambdaD - lambdaC_));
		if(raD < 0.00001)
		{
			// Half-height of the map over rS, CP01 * PI / 2.
			double eq32 = 1.5450352670354603;
			GraphicUtils.drawLine(g2D, outCenterX_,
					outCenterY_ - eq32 * rS_, outCenterX_, outCenterY_ + eq32 * rS_);
			return;
		}

		super.drawMeridian(g2D, lambdaD, label);
	}

	/**
	 * Draw the "true" map outline. Must override this because of the cusps,
	 * which make using a teardrop polygon impossible.
	 */
	protected @Override void drawBorderLines(Graphics2D g2D)
	{
		// Draw approximations using Bezier curves.
		Bezier[] outlineParts = makeOuterBeziers();
		if(outlineParts[0] != null)
			outlineParts[0].draw(g2D);
		if(outlineParts[1] != null)
			outlineParts[1].draw(g2D);
	}
	
	/**
	 * @return Array of two Bezier instances that trace out lambda = +180
	 * and lambda = -180, each running from the North pole to the South pole.
	 */
	private Bezier[] makeOuterBeziers()
	{
		// There are 105 steps of 90/105 degrees, about 0.857, from the equator to the pole.
		int np = 15 * 7;
		double fact = 90. / np;
		Point2D.Double[] oLineDotsE = new Point2D.Double[2 * np + 1];
		Point2D.Double[] oLineDotsW = new Point2D.Double[2 * np + 1];
		double x, y, lambda = Math.PI, phi;
		for(int j = 0; j <= np; j++)
		{
			phi = fact * j;
			double phiRad = Math.toRadians(phi);
			double phiRadSq = phiRad * phiRad;
			double phiRadFo = phiRadSq * phiRadSq;
			double lambdaRadSq = lambda * lambda;

			double cosPhi = Math.cos(phiRad);

			// These repeat xForLambdaAndPhi and yForLambdaAndPhi at lambda = PI, so any change to
			// the equations must be made in both places.
			x = (C10 + (C12 + C32 * lambdaRadSq) * phiRadSq
				 + C14 * phiRadFo)
				* lambda * cosPhi;
			y = CP01 * phiRad +
				(CP21 + CP41 * lambdaRadSq + CP23 * phiRadSq)
				* lambdaRadSq * phiRad * cosPhi;

			x = outCenterX_ + x * rS_;
			y = outCenterY_ - y * rS_;
			// Index 0 is the north pole, index np is the equator and index 2 * np is the south
			// pole. At j = 0 both writes to index np give the same point. The south half is the
			// reflection about outCenterY_, and the west edge is the reflection about outCenterX_.
			oLineDotsE[np - j] = new Point2D.Double(x, y);
			oLineDotsE[j + np] = new Point2D.Double(x, 2d * outCenterY_ - y);
			oLineDotsW[np - j] = new Point2D.Double(2d * outCenterX_ - x, y);
			oLineDotsW[j + np] = new Point2D.Double(2d * outCenterX_ - x,
											  2d * outCenterY_ - y);
		}
		return new Bezier[] { new Bezier(false, oLineDotsE),
								   new Bezier(false, oLineDotsW) };
	}
}
