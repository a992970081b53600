package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Winkel Tripel projection (and Bartholomew variant).
 */
public class WinkelTripel extends QuadSymmetricProjection
{
	public static final String PROJECTION_NAME = "Winkel Tripel";
	public static final int PROPERTIES = 32;
	private final static double COS_PHI1 = 0.636619772367581343076; // 2/pi
	/**
	 * Standard parallel 40 degrees, so cos(phi1) is about 0.766 instead of 2/pi, about 0.637.
	 */
	private final static double COS_PHI1_B = Math.cos(Math.toRadians(40)); // Bartholomew variant
	
	/**
	 * The wider Bartholomew extent, pi/2*(1 + 0.766), about 2.774, is passed at construction;
	 * prepareScaling sets the extent for the current variant.
	 */
	private static final double MAX_X_OVER_RS = Math.PI/2*(1 + COS_PHI1_B);
	private static final double MAX_Y_OVER_RS = Math.PI/2;

	private double cosPhi1_ = COS_PHI1;
	
	private ProjBooleanParameter bartParam_ = new ProjBooleanParameter("Apply Bartholomew's scaling",
		"Apply Bartholomew's scaling", false);

	/**
	 * Constructor.
	 * @param width width in pixels
	 * @param height height in pixels
	 */
	public WinkelTripel(int width, int height)
	{
		this(width, height, 0, 0);
	}


	/**
	 * Constructor with margins.
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param xmargin margin in pixels along X axis
	 * @param ymargin margin in pixels along Y axis
	 */
	public WinkelTripel(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
			MAX_X_OVER_RS, MAX_Y_OVER_RS);
		
		addParameter(bartParam_);
		// Applies the checkbox's initial state, which also sets cosPhi1_ and rescales; the event
		// is not used, so null is accepted.
		parameterChanged(null);
	}
	
	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
    setBartholomewVariant(bartParam_.isSelected());
	}

	
	public void setBartholomewVariant(boolean b)
	{
		if (b)
			cosPhi1_ = COS_PHI1_B;
		else
			cosPhi1_ = COS_PHI1;
		
		// The map's x extent depends on cosPhi1_, so scaling must be redone after every change.
		autoscale();
	}

	
	@Override
	protected final void prepareScaling()
	{
		// maximum x and y over rS for the current standard parallel
		setMaxXYOverRS(0.5*(Math.PI + Math.PI*cosPhi1_), Math.PI/2);
	}
	
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
	
		double lambdaRad = lonToLambdaRad(lon);
		
		double halfLambdaRad = 0.5*lambdaRad;
		double phiRad = Math.toRadians(lat);
		
		double cosPhi = Math.cos(phiRad);
		
		double a = Math.acos(cosPhi*Math.cos(halfLambdaRad));
				
		double x = 0, y = 0;
		// When a is near 0, the point is at the map center and a/sin(a) would be 0/0, so x and y
		// stay 0.
		if (Math.abs(a) > 1e-5)
		{
			double b = a/Math.sin(a);
			x = 0.5*(lambdaRad*cosPhi1_ + 2*b*cosPhi*Math.sin(halfLambdaRad));
			y = 0.5*(phiRad + b*Math.sin(phiRad));
		}

		x = outCenterX_ + x*rS_;
		y = outCenterY_ - y*rS_;
		
		return new Point2D.Double(x, y);
	}
	
	
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterY_ - yy;
		
		if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_)
			return null;

		// initial guess: lambda = pi/2, phi scaled from y
		double [] llRad = iterateXY2LLRad(x, y, Math.PI/2, (Math.PI/2)*y/ymRS_);
		if (llRad == null)
			return null;

		// convert to LL
		double lambda = Math.toDegrees(llRad[0]);
		double phi = Math.toDegrees(llRad[1]);
		
		return new PointLL(lambdaC_ + lambda, phi);
	}
	

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{		
			for (int iy = 0; iy < dyMax_; ++iy)
			{
				double y = iy + 0.5;
				
				// start at the central meridian with an estimated initial phi,
				// then use each result as the guess for the next x
				double phiRad = invRS_*y;
				double lambdaRad = 0;
				
				for (int ix = 0; ix < dxMax_; ++ix)
				{
					double x = ix + 0.5;
					
					// nudge the guess away from the previous solution
					phiRad += 1.0e-5;
					lambdaRad += 1.0e-5;
					double [] llRad = iterateXY2LLRad(x, y, lambdaRad, phiRad);
					// Once a pixel is off the map, the rest of the row is skipped.
					if (llRad == null)
						break;
					
					lambdaRad = llRad[0];
					phiRad = llRad[1];
					
					// convert to LL
					double lambda = Math.toDegrees(lambdaRad);
					double phi = Math.toDegrees(phiRad);
	
					// after finding one point, set other symmetric points
					set4SymmetricPoints(ix, iy, lambda, phi);
				}				
			}		
		}
	}
	
	
	private double [] iterateXY2LLRad(double x, double y, double lambdaRad0, double phiRad0)
	{
		if (Math.abs(y) > ymRS_)
			return null;
		
		double xOverRS = x*invRS_;
		double yOverRS = y*invRS_;

		// newton method: find root of equations f1(lambda, phi) = 0, f2(lambda, phi) = 0 where:
		//   f1 = (lambdaRad*cosPhi1)/2 + b*cosPhi*sin(lambdaRad/2) - xOverRS
	  //   f2 = 0.5*(b*sinPhi+phiRad) - yOverRS
		// where b = a/sin(a)
		// and a = acos(cosPhi*cos(lambda/2))
		
		double lambdaRad = lambdaRad0, phiRad = phiRad0;

		for (int i = 0; i < 33; ++i)
		{
			double halfLambdaRad = 0.5*lambdaRad;
			
			double cosPhi = Math.cos(phiRad);
			double sinPhi = Math.sin(phiRad);
			double sin2Phi = Math.sin(2*phiRad);
			double cossqPhi = cosPhi*cosPhi;
			double sinsqPhi = sinPhi*sinPhi;
			double sinLambda = Math.sin(lambdaRad);
			double cosHalfLambda = Math.cos(halfLambdaRad);	
			double sinHalfLambda = Math.sin(halfLambdaRad);
									
			// calculate a, b
			double cosA = cosPhi*Math.cos(halfLambdaRad);
			double a = Math.acos(cosA);
			
			// sin^2(a) from cos(a); a from acos lies in [0, pi], so sin(a) is never negative.
			double sinsqA = (1 - cosA*cosA);
			
			double invSinsqA = 1/sinsqA;

			double sinA = Math.sqrt(sinsqA);
			double invSinA = 1/sinA;
	
			double b = a*invSinA;
			
			double bOverSinsqA = b*invSinsqA;
			
			// partial derivatives of f1 and f2
			double df1dphi = invSinsqA*(0.25*sinLambda*sin2Phi - b*sinPhi*sinHalfLambda);
			double df1dlambda = 0.5*(cossqPhi*sinHalfLambda*sinHalfLambda*invSinsqA
				+ bOverSinsqA*cosPhi*cosHalfLambda*sinsqPhi + cosPhi1_);
			double df2dphi = 0.5*(sinsqPhi*cosHalfLambda*invSinsqA
				+ bOverSinsqA*(1 - cosHalfLambda*cosHalfLambda)*cosPhi + 1);
			double df2dlambda = 0.125*invSinsqA*(sin2Phi*sinHalfLambda - b*cossqPhi*sinPhi*sinLambda);

			double f1 = halfLambdaRad*cosPhi1_ + b*cosPhi*sinHalfLambda - xOverRS;
			double f2 = 0.5*(b*sinPhi + phiRad) - yOverRS;
	
			// Newton corrections: solve the linearized system for deltaPhi, deltaLambda
			double denom = df1dphi*df2dlambda - df2dphi*df1dlambda;
			double deltaPhiRad = - (f1*df2dlambda - f2*df1dlambda)/denom;
			double deltaLambdaRad = - (f2*df1dphi - f1*df2dphi)/denom; 

			phiRad += deltaPhiRad;
			lambdaRad += deltaLambdaRad;
			
			if ((Math.abs(deltaPhiRad) < 1.0e-5) & (Math.abs(deltaLambdaRad) < 1.0e-5))
			{
				break;
			}			
		}

		// if phi or lambda is out of range, then we are off the projection
		if (Math.abs(phiRad) > Math.PI/2)
			return null;
		
		if (Math.abs(lambdaRad) > Math.PI)
			return null;
		
		double [] result = new double[2];
		result[0] = lambdaRad;
		result[1] = phiRad;
		
		return result;
	}

	
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		double absLambda = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
		// The +-180 meridians are drawn by drawBorderLines instead.
		if (absLambda > 180 - 1.0e-5)
			return;
		
		super.drawMeridian(g2d, lon, label);
	}

	
	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		// draw the east and west edge meridians as curves
		// through points mirrored about the center
		double edgeLon = lambdaC_ + 180 - 1.0e-5;
		
		int np = 105;
		// 105 steps of about 0.857 degrees span 0 to 90.
		double fact = 90./np; // latitude step in degrees, so j = np reaches 90
		// Index np holds the equator; north runs toward 0 and the mirrored south toward 2*np.
		Point2D.Double [] dotsE = new Point2D.Double[2*np+1],
			dotsW = new Point2D.Double[2*np+1];
			
		for (int j = 0; j <= np; ++j)
		{
			double jj = fact*j;
			
			Point2D.Double dot = transformLL2XYIgnoreMargins(edgeLon, jj);
			dotsE[np-j] = new Point2D.Double(dot.x, dot.y);
			// The projection is symmetric about the equator and the central meridian, so one
			// quadrant gives all four.
			dotsE[np+j] = new Point2D.Double(dot.x, 2*outCenterY_ - dot.y);
			
			dotsW[np-j] = new Point2D.Double(2*outCenterX_ - dot.x, dot.y);
			dotsW[np+j] = new Point2D.Double(2*outCenterX_ - dot.x, 2*outCenterY_ - dot.y);
		}
		
		Bezier bez = new Bezier(false, dotsE);
		bez.draw(g2d);
		
		bez = new Bezier(false, dotsW);
		bez.draw(g2d);
		
		// The poles are straight lines here; join the east and west pole points at the top and
		// bottom.
		Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + 180, 90);
		g2d.draw(new Line2D.Double(dot.x, dot.y, 2*outCenterX_ - dot.x, dot.y));
		g2d.draw(new Line2D.Double(dot.x, 2*outCenterY_ - dot.y, 2*outCenterX_ - dot.x, 2*outCenterY_ - dot.y));
	}
}
