package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Berghaus Star
 */
@SuppressWarnings("serial")
public class BerghausStar extends BiSymmetricProjection
{

	private final static Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());
	/**
	   * String constant
	   */
	public final static String PROJECTION_NAME = "Berghaus Star";

	/**
	   * Projection properties
	   */
	public final static int PROPERTIES = 16908290;

	/**
	   * Latitude of join
	   */
	private final static double JOIN_LAT = 0.;

	/**
	   * Latitude of join in radians
	   */
	private final static double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);

	/**
	   * Number of lobes
	   */
	private final static int NUM_LOBES = 5;

	private final static double LOBE_WIDTH = 360. / NUM_LOBES;
	private final static double HALF_LOBE_WIDTH = LOBE_WIDTH / 2.;
	private final static double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH);
	private final static double HALF_LOBE_WIDTH_RAD = LOBE_WIDTH_RAD / 2.;
	private final static double COS_HALF_LOBE_WIDTH = Math.cos(HALF_LOBE_WIDTH_RAD);
	private final static double SIN_HALF_LOBE_WIDTH = Math.sin(HALF_LOBE_WIDTH_RAD);
	private final static double COS_LOBE_WIDTH = Math.cos(LOBE_WIDTH_RAD);
	private final static double SIN_LOBE_WIDTH = Math.sin(LOBE_WIDTH_RAD);

	/**
	   * Maximum x value
	   */
	private static final double MAX_X_OVER_RS = Math.sin(1.5 * LOBE_WIDTH_RAD) * Math.PI;
	
	/**
	 * With 72° lobes this is HALF_PI * (1 + cos 36°), about 2.842, so Y_SHIFT is about -0.300. The
	 * pole therefore sits off the frame center by about 0.3 * rS_.
	 */
	private static final double MAX_Y_OVER_RS = HALF_PI * (1. + Math.cos(HALF_LOBE_WIDTH_RAD));
	
	private static final double Y_SHIFT = MAX_Y_OVER_RS - Math.PI;

	private static final double REFERENCE_LON = -16.;
	
	private double outCenterYActual_;


	/**
	   * Default constructor
	   * @param width
	   * @param height
	   */
	public BerghausStar(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	   * Constructor
	   * @param width
	   * @param height
	   * @param xmargin
	   * @param ymargin
	   */
	public BerghausStar(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
				MAX_X_OVER_RS, MAX_Y_OVER_RS);
		// outCenterYActual_ depends on outCenterY_ and rS_, so it is computed here after the super
		// constructor has run.
		finishScaling();
		
		// This calls the superclass directly, because the override below ignores every center
		// change.
		super.setCenter(REFERENCE_LON, 90);
	}

	
	@Override
	public void setCenter(double lon, double lat)
	{
		// The center stays fixed at REFERENCE_LON over the north pole.
		LOGGER.trace("Projection does not support changing center.");
	}

	@Override
	public boolean isRecenterableLon()
	{
		return false;
	}

	// None are recenterable
	@Override
	public boolean isRecenterableLat()
	{
		return false;
	}


	@Override
	protected final void finishScaling()
	{
		// The center latitude is lower than the projection center; adjust
		// outCenterYActual_ for this
		outCenterYActual_ = outCenterY_ - (Y_SHIFT * rS_);
		LOGGER.trace("OCY {}, shift {}, OCYA {}", outCenterY_, Y_SHIFT,
			outCenterYActual_);
	}	
	
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90.)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}
		
		// At exactly 90° z would be 0 and k = z / sin(z) would be 0/0, so points within 0.00001°
		// of the pole go straight to the pole point.
		if (lat > 89.99999)
		{
			return new java.awt.geom.Point2D.Double(outCenterX_, outCenterYActual_);  
		}

		// Convert to radians
		double phiRad = Math.toRadians(lat);
		double x = 0;
		double y = 0;
		
		if (lat >= 0.0)
		{
			double lambdaRad = lonToLambdaRad(lon);

			// Corollary to math used in calculateInverseArray; gives rho values
			//   too (might as well)
			
			double cosPhi = Math.cos(phiRad);
			double sinPhi = Math.sin(phiRad);
			double cosZ = sinPhi;
			double z = Math.acos(cosZ);
			// Since sin(z) = cosPhi, rho works out to z, the colatitude in radians, so the north
			// is azimuthal equidistant. For example, lat 0 gives rho = PI/2.
			double k = z / Math.sin(z);
			
			double rho = k * cosPhi;
			
			x = rho * Math.sin(lambdaRad);
			y = -rho * Math.cos(lambdaRad);
		
		} else
		{
			// Normalize lambda to 0..360 degrees
			double lambda = MapUtils.normalize360(lonToLambda(lon));
		
			// Test which lobe this is part of; each spans 360./NUM_LOBES degrees
			int lobe = (int) (lambda / LOBE_WIDTH); // lobe number between 0 and NUM_LOBES - 1
		
			// Calculate rho (angle from the pole)
			double rho = HALF_PI - phiRad;
		
			// Longitude relative to the center of a lobe
			double xlambda = (lambda - (lobe * LOBE_WIDTH)) - HALF_LOBE_WIDTH;
			double absXlambda = Math.abs(xlambda);
			
			double xlambdaRad = Math.toRadians(absXlambda);
			double cosLambda = Math.cos(xlambdaRad);
			double sinLambda = Math.sin(xlambdaRad);

			double dBE = HALF_PI * sinLambda;
			// Law of cosines for sides HALF_PI and PI with included angle |xlambda|. At xlambda =
			// 0 it gives HALF_PI and lambdaPP = 0.
			double dDE = HALF_PI * Math.sqrt(5. - (4. * cosLambda));
			double sinLambdaPP = dBE / dDE;
			double sinTheta = (Math.PI / rho) * sinLambdaPP;
			
			double lambdaPPRad = Math.asin(sinLambdaPP);
			// This takes the obtuse solution of the law of sines; the next line uses the angle sum
			// of a triangle.
			double thetaRad = Math.PI - Math.asin(sinTheta);
			
			double lambdaPRad = Math.PI - Math.abs(lambdaPPRad) - Math.abs(thetaRad);
			// This is true only for negative xlambda, so the sign is restored after working with
			// |xlambda|.
			if (xlambda < absXlambda)
			{
				lambdaPRad = -lambdaPRad;
			}
			
			double sinLambdaP = Math.sin(lambdaPRad);
			double cosLambdaP = Math.cos(lambdaPRad);
		
			double xx = rho * sinLambdaP;
			double yy = -rho * cosLambdaP;

			// Rotate so that the left edge of the lobe points directly south
			double xxx = (COS_HALF_LOBE_WIDTH * xx) - (SIN_HALF_LOBE_WIDTH * yy);
			double yyy = (SIN_HALF_LOBE_WIDTH * xx) + (COS_HALF_LOBE_WIDTH * yy);
			
			// Apply the angular width of (lobe) number of lobes to xxx, yyy
			for (int i = 1; i <= lobe; i++)
			{
				// Pretty standard rotation of (xxx, yyy) by (lobe) lobes to the right
				double x1 = (COS_LOBE_WIDTH * xxx) - (SIN_LOBE_WIDTH * yyy);
				double y1 = (SIN_LOBE_WIDTH * xxx) + (COS_LOBE_WIDTH * yyy);
				xxx = x1;
				yyy = y1;
			}

			x = xxx;
			y = yyy;
		}
		
		// Scale output
		x = outCenterX_ + (x * rS_);
		// Screen y grows downward, so projected y is subtracted.
		y = outCenterYActual_ - (y * rS_);
		
		return new java.awt.geom.Point2D.Double(x, y);

	}

	/**
	   * {@inheritDoc}
	   */
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x = xx - outCenterX_;
		double y = outCenterYActual_ - yy;
		// The exact pole point maps to the projection center.
		if ((x == 0) && (y == 0))
		{
			return getCenter();
		} else
		{
			double absx = Math.abs(x);
			double xOverRS = absx * invRS_;
			double yOverRS = y * invRS_;
			
			double rho = Math.sqrt((xOverRS * xOverRS) + (yOverRS * yOverRS));
			// Beyond PI from the pole the point lies in a corner, and callers get null.
			if (rho > Math.PI)
			{
				return null;
			}

			double phiRad = HALF_PI - rho;
			double lambdaRad;
			if (phiRad >= 0.)
			{
				// Standard orthographic
				lambdaRad = Math.atan2(absx, -y);
			} else
			{
				// Oblique orthographic
				double zetaRad = Math.atan2(absx, -y);

				// Make the result non-negative
				while (zetaRad < 0.)
				{
					zetaRad += TWO_PI;
				}
				
				// Calculate lobe number 0..4
				int lobe = (int) (zetaRad / LOBE_WIDTH_RAD);
				// Angle of rotation to cause lobe center to point straight down (south)
				double rotateRad = -(HALF_LOBE_WIDTH_RAD + (lobe * LOBE_WIDTH_RAD));
				double cosRotate = Math.cos(rotateRad);
				double sinRotate = Math.sin(rotateRad);
				
				// Rotate
				double xrot = (xOverRS * cosRotate) - (yOverRS * sinRotate);
				double yrot = (xOverRS * sinRotate) + (yOverRS * cosRotate);
				
				// Undo the transformation
				double lambdaPPRad = Math.atan2(Math.abs(xrot), Math.PI - Math.abs(yrot));
				if (Double.isNaN(lambdaPPRad))
				{
					// outside this lobe
					return null;
				}
				
				double sinLambdaPP = Math.sin(lambdaPPRad);
				// Values above 1 make asin return NaN, which the check below treats as outside the
				// lobe.
				double sinThetaP = Math.abs(2. * sinLambdaPP);
				double thetaPRad = Math.PI - Math.asin(sinThetaP);
				if (Double.isNaN(thetaPRad))
				{
					// outside this lobe
					return null;
				}
				
				lambdaRad = Math.PI - lambdaPPRad - thetaPRad;
				// A result wider than half a lobe falls in the gap between star points.
				if (lambdaRad > HALF_LOBE_WIDTH_RAD)
				{
					// outside this lobe
					return null;
				}
				
				if (xrot < 0.)
				{
					lambdaRad = -lambdaRad;
				}
				
				// Undo rotation
				lambdaRad -= rotateRad;
				
			}
			
			if (x < 0.)
			{
				lambdaRad = -lambdaRad;
			}
			
			double phi = Math.toDegrees(phiRad);
			double lambda = Math.toDegrees(lambdaRad);
			return new PointLL(lambdaC_ + lambda, phi);
		}
	}

	/**
	   * {@inheritDoc}
	   */
	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			for (int iiy = dyMax_; iiy > -dyMax_; iiy--)
			{
				// Use center of pixel for locations
				int iy = -iiy;
				double y = (double) iy + 0.5;
				// The pixel offset is measured from outCenterY_; subtracting Y_SHIFT moves it to
				// the pole point, matching outCenterYActual_ in finishScaling.
				double yOverRS = (y * invRS_) - Y_SHIFT;
				
				double y2OverR2S2 = yOverRS * yOverRS;
				
				// Only x >= 0 is solved. The mirrored half is filled by set2SymmetricPoints, just
				// as transformXY2LL works on |x| and flips the sign at the end.
				for (int ix = 0; ix < dxMax_; ix++)
				{
					// Standard orthographic transformation from xx and yy to
					//  xxx and yyy
					// Use center of pixel for locations
					double x = (double) ix + 0.5;
					double xOverRS = x * invRS_;
					
					// Calculate rho (angle from the pole)
					double rho = Math.sqrt((xOverRS * xOverRS) + y2OverR2S2);
					
					if (rho > Math.PI)
					{
						// In corner
						continue;
					}
					
					double phiRad = HALF_PI - rho;
					double lambdaRad;
					if (phiRad >= 0)
					{
						// North polar
						lambdaRad = Math.atan2(xOverRS, -yOverRS);
					} else
					{
						// Oblique orthographic

						// zetaRad is lambda as projected orthographically from the south pole;
						//  it is in the range (-Pi, Pi)
						double zetaRad = Math.atan2(xOverRS, -yOverRS);
						
						// Make the result non-negative
						while (zetaRad < 0.)
						{
							zetaRad += TWO_PI;
						}
						
						// Calculate lobe number
						int lobe = (int) (zetaRad / LOBE_WIDTH_RAD); // 0..(NUM_LOBES - 1)
						// Angle of rotation to cause lobe center to point straight down (south)
						double rotateRad = -(HALF_LOBE_WIDTH_RAD + (lobe * LOBE_WIDTH_RAD));
						double cosRotate = Math.cos(rotateRad);
						double sinRotate = Math.sin(rotateRad);
						
						// Rotate
						double xrot = (xOverRS * cosRotate) - (yOverRS * sinRotate);
						double yrot = (xOverRS * sinRotate) + (yOverRS * cosRotate);
						
						// Undo the transformation
						double lambdaPPRad = Math.atan2(Math.abs(xrot), Math.PI - Math.abs(yrot));
						if (Double.isNaN(lambdaPPRad))
						{
							// outside this lobe
							continue;
						}
						
						double sinLambdaPP = Math.sin(lambdaPPRad);
						double sinThetaP = Math.abs(2. * sinLambdaPP);
						double thetaPRad = Math.PI - Math.asin(sinThetaP);
						if (Double.isNaN(thetaPRad))
						{
							// outside this lobe
							continue;
						}
						
						lambdaRad = Math.PI - lambdaPPRad - thetaPRad;
						if (lambdaRad > HALF_LOBE_WIDTH_RAD)
						{
							// outside this lobe
							continue;
						}
						
						if (xrot < 0.)
						{
							lambdaRad = -lambdaRad;
						}
						
						// Undo rotation
						lambdaRad -= rotateRad;
					}

					double lambda = Math.toDegrees(lambdaRad);
					double phi = Math.toDegrees(phiRad);
					
					
					// Each location has a redundant (mirrored) location
					set2SymmetricPoints(ix, iy, lambda, phi);
				}
			}
		}
	}


	/**
	   * Custom drawing
	   * {@inheritDoc}
	   */
	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		for (int i = 0; i < NUM_LOBES; i++)
		{
			// The 0.00001° insets keep each endpoint inside lobe i. An exact edge longitude like
			// (i + 1) * 72 would fall into the next lobe.
			double lon1 = lambdaC_ + (i * LOBE_WIDTH) + 0.00001;
			double lon2 = lambdaC_ + (i * LOBE_WIDTH) + HALF_LOBE_WIDTH;
			double lon3 = lambdaC_ + (i * LOBE_WIDTH) + LOBE_WIDTH - 0.00001;
			
			java.awt.geom.Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, JOIN_LAT);
			// At -90° rho is PI, which is the tip of the star point.
			java.awt.geom.Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, -90.);
			java.awt.geom.Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, JOIN_LAT);

			GraphicUtils.drawLine(g2d, dot1, dot2);
			GraphicUtils.drawLine(g2d, dot2, dot3);
		}
	}

	/**
	   * Custom drawing
	   * {@inheritDoc}
	   */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		if (lat >= 0.0)
		{
			// All points of a northern parallel lie at the same radius, so one sample at any
			// longitude gives the circle.
			java.awt.geom.Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + 60., lat);
			if (dot == null)
			{
				return;
			}
			
			double dx = outCenterX_ - dot.x;
			double dy = outCenterYActual_ - dot.y;
			double r = Math.sqrt((dx * dx) + (dy * dy));
			
			g2d.translate(outCenterX_, outCenterYActual_);
			ProjectionUtils.drawEllipse(g2d, 0., 0., r, r);
			g2d.translate(-outCenterX_, -outCenterYActual_);
			return;
		}

		// South of the join each lobe bends the parallel, so it is drawn per lobe as an arc
		// through the edge, center and edge points.
		for (int i = 0; i < NUM_LOBES; i++)
		{
			double lon1 = lambdaC_ + (i * LOBE_WIDTH) + 0.00001;
			double lon2 = lambdaC_ + (i * LOBE_WIDTH) + HALF_LOBE_WIDTH;
			double lon3 = lambdaC_ + (i * LOBE_WIDTH) + LOBE_WIDTH - 0.00001;
			
			java.awt.geom.Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat);
			java.awt.geom.Point2D.Double dot2 = transformLL2XYIgnoreMargins(lon2, lat);
			java.awt.geom.Point2D.Double dot3 = transformLL2XYIgnoreMargins(lon3, lat);

			GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y, dot2.x, dot2.y, dot3.x, dot3.y);
		}
	}

	/**
	   * Custom drawing
	   * {@inheritDoc}
	   */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		for (int i = 0; i < NUM_LOBES; i++)
		{
			double lobeCenter = MapUtils.normalizeMP180(lambdaC_ + (i * LOBE_WIDTH) + HALF_LOBE_WIDTH);
			// lon should have been adjusted if required
			double cdiff = Math.abs(MapUtils.normalizeMP180(lon - lobeCenter));
			
			// The meridian is drawn only in the lobe whose span contains it.
			if (cdiff > HALF_LOBE_WIDTH)
			{
				continue;
			}

			java.awt.geom.Point2D.Double dot90S = transformLL2XYIgnoreMargins(lon, -90.);
			if (Math.abs(cdiff) < 0.00001)
			{
				// meridian along the center of the lobe
				GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_,
					dot90S.x, dot90S.y);
				return;
			}

			// North of the equator every meridian is a straight ray from the pole.
			java.awt.geom.Point2D.Double dotEq = transformLL2XYIgnoreMargins(lon, 0.);

			GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dotEq.x, dotEq.y);
			// Below the equator an edge meridian would follow the slanted lobe edge already drawn
			// by drawBorderLines.
			if (cdiff > HALF_LOBE_WIDTH - 0.00001)
			{
				// Edge of the lobe
				return;
			}
			
			GraphicUtils.drawLine(g2d, dotEq, dot90S);
		}
	}
	
}
