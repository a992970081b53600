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
 * The 8-pointed Petermann Star supplemental projection.
 * The centre longitude is fixed at 10E.
 * Calls to {@link #setCenter} will have no effect.
 */
public class PetermannStar extends BiSymmetricProjection
{
	private static final Logger
	LOGGER	= LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * A descriptive name for this projection.
	 */
	public static final String PROJECTION_NAME = "Petermann Star";

	/**
	 * The unchanging properties of this class of projections.
	 */
	public static final int PROPERTIES = 16908290;


	private static final int
	NUM_LOBES			= 8;

	/**
	 * LOBE_WIDTH is 45° and HALF_LOBE_WIDTH is 22.5°. MAX_X_OVER_RS = π·sin 67.5° ≈ 2.9025, from
	 * lobe tips at radius π. MAX_Y_OVER_RS = (π/2)(1 + cos 22.5°) ≈ 3.0220, so Y_SHIFT ≈ −0.1196.
	 */
	private static final double
	JOIN_LAT			= 0.0,
	JOIN_LAT_RAD		= Math.toRadians(JOIN_LAT),
	LOBE_WIDTH			=    360.0 / NUM_LOBES,	// 45.0
	HALF_LOBE_WIDTH		=            LOBE_WIDTH / 2.0,
	LOBE_WIDTH_RAD		= Math.toRadians(LOBE_WIDTH),
	HALF_LOBE_WIDTH_RAD	= LOBE_WIDTH_RAD / 2.0,
	COS_HALF_LOBE_WIDTH	= Math.cos(HALF_LOBE_WIDTH_RAD),
	SIN_HALF_LOBE_WIDTH	= Math.sin(HALF_LOBE_WIDTH_RAD),
	COS_LOBE_WIDTH		= Math.cos(LOBE_WIDTH_RAD),
	SIN_LOBE_WIDTH		= Math.sin(LOBE_WIDTH_RAD),

	MAX_X_OVER_RS		= Math.sin(1.5 * LOBE_WIDTH_RAD) * Math.PI,
	MAX_Y_OVER_RS		= (Math.PI / 2.0) * (1.0 + Math.cos(HALF_LOBE_WIDTH_RAD)),
	Y_SHIFT				= MAX_Y_OVER_RS - Math.PI,

	REFERENCE_LON		= 10.0
	;


	/**
	 * Screen y of the north pole, the true projection centre. It differs from outCenterY_ by
	 * Y_SHIFT·rS_.
	 */
	private double outCenterYActual_;


	/**
	 * Constructor.
	 * @param width width of the main display window.
	 * @param height height of the main display window.
	 */
	public PetermannStar(int width, int height)
	{
		this(width, height, 0, 0);
	}


	/**
	 * Constructor.
	 * @param width width of the main display window.
	 * @param height height of the main display window.
	 * @param xmargin left-hand drawing margin in pixels
	 * @param ymargin top drawing margin in pixels
	 */
	public PetermannStar(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES,
		      width, height, xmargin, ymargin,
		      MAX_X_OVER_RS, MAX_Y_OVER_RS);

		// This calls the superclass directly because this class's own setCenter ignores every
		// call.
		super.setCenter(REFERENCE_LON, 90.0);
	}


	/**
	 * Has no effect. This projection does not allow the centre to be changed.
	 * @param lon the new central longitude (ignored).
	 * @param lat the new central latitude (ignored).
	 */
	@Override
	public void setCenter(double lon, double lat)
	{
		LOGGER.trace("Projection does not support changing center.");
	}


	/**
	 * The projection does not allow the longitude to be re-centered.
	 * @return false.
	 */
	@Override
	public boolean isRecenterableLon()	{ return false; }


	/**
	 * The projection does not allow the latitude to be re-centered.
	 * @return false.
	 */
	@Override
	public boolean isRecenterableLat()	{ return false; }


	@Override
	protected final void finishScaling()
	{
		// Both transforms read this value, so it must follow any change to rS_ or outCenterY_.
		// With rS_ = 100 the pole lies about 12 pixels below outCenterY_.
		outCenterYActual_	= outCenterY_ - Y_SHIFT * rS_;

		LOGGER.trace("OCY {}, shift {}, OCYA {}",
			outCenterY_, Y_SHIFT, outCenterYActual_);
	}


	/**
	 * Transforms a latitude-longitude pair to an XY point.
	 * @param lon longitude
	 * @param lat latitude
	 * @return a new {@link Point2D.Double} object.
	 * @throws IllegalArgumentException if the latitude is outside ±90.
	 */
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90.0)
		{
		// Latitude outside the range ±90? Not good.
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
		}


		// At the pole z = 0, and k = z/sin z would be 0/0, giving NaN. The tolerance also catches
		// latitudes a hair below 90.
		if (lat > 89.99999)
		{
		// At the north pole, return the projection centre directly.
			return new Point2D.Double(outCenterX_, outCenterYActual_);
		}


		double x;
		double y;
		double phiRad = Math.toRadians(lat);

		if (lat >= 0.0)
		{
		// Region A (the whole northern hemisphere) maps onto
		// Azimuthal Equidistant.

			double lambdaRad	= lonToLambdaRad(lon);

			double cosPhi		= Math.cos(phiRad);
			double sinPhi		= Math.sin(phiRad);
			double cosZ			= sinPhi;

			double z			= Math.acos(cosZ);
			// Since cos z = sin φ, sin z = cos φ and rho reduces to z, the colatitude. At the
			// equator rho = π/2, which matches the southern branch.
			double k			= z / Math.sin(z);
			double rho			= k * cosPhi;

			x					=  rho * Math.sin(lambdaRad);
			y					= -rho * Math.cos(lambdaRad);
		}
		else
		{
			double lambda		= MapUtils.normalize360(lonToLambda(lon));
			// lambda lies in [0, 360), so lobe runs from 0 to 7. For example, lambda = 100 gives
			// lobe 2 and xlambda = 100 − 90 − 22.5 = −12.5.
			int lobe			= (int)(lambda / LOBE_WIDTH);
			// This continues the distance from the north pole and reaches π at the south pole, the
			// lobe tip.
			double rho			= Math.PI / 2.0 - phiRad;

			double xlambda		= lambda - LOBE_WIDTH * lobe - HALF_LOBE_WIDTH;
			double absXlambda	= Math.abs(xlambda);
			double xlambdaRad	= Math.toRadians(absXlambda);
			double cosLambda	= Math.cos(xlambdaRad);
			double sinLambda	= Math.sin(xlambdaRad);

			double dBE			= Math.PI / 2.0 * sinLambda;
			double dDE			= Math.PI / 2.0 * Math.sqrt(5.0 - 4.0 * cosLambda);
			double sinLambdaPP	= dBE / dDE;
			double sinTheta		= Math.PI / rho * sinLambdaPP;
			double lambdaPPRad	= Math.asin(sinLambdaPP);
			double thetaRad		= Math.PI - Math.asin(sinTheta);
			double lambdaPRad	= Math.PI - Math.abs(lambdaPPRad) - Math.abs(thetaRad);

			// This is true only when xlambda is negative, that is, west of the lobe's centre line.
			if (xlambda < absXlambda)
			{
			// Before the middle of the lobe, so take the opposite.
				lambdaPRad	= -lambdaPRad;
			}

			double sinLambdaP	= Math.sin(lambdaPRad);
			double cosLambdaP	= Math.cos(lambdaPRad);

			double xx			=  rho * sinLambdaP;
			double yy			= -rho * cosLambdaP;

			// Rotating by 22.5° puts lobe 0's axis half a lobe from straight down. The loop then
			// adds 45° per lobe index.
			double xxx			= COS_HALF_LOBE_WIDTH * xx - SIN_HALF_LOBE_WIDTH * yy;
			double yyy			= SIN_HALF_LOBE_WIDTH * xx + COS_HALF_LOBE_WIDTH * yy;

			// Rotate the point onto its lobe.
			for (int i = 1; i <= lobe; i++)
			{
				double x1		= COS_LOBE_WIDTH * xxx - SIN_LOBE_WIDTH * yyy;
				double y1		= SIN_LOBE_WIDTH * xxx + COS_LOBE_WIDTH * yyy;
				xxx				= x1;
				yyy				= y1;
			}

			x					= xxx;
			y					= yyy;
		}


		x		= outCenterX_		+ x * rS_;
		y		= outCenterYActual_	- y * rS_;

		return new Point2D.Double(x, y);
	}


	/**
	 * Transform x-y coordinates to latitude-longitude coordinates.
	 * It is assumed, the point (xx, yy) was obtained using transformLL2XY.
	 * @param xx x-coordinate
	 * @param yy y-coordinate
	 * @return the resulting lon-lat point, or null if (xx, yy)
	 * does not map to a location within the valid lon-lat
	 * range for this projection.
	 */
	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		double x	= xx - outCenterX_;
		// Up-positive offset measured from the pole, not from the window centre.
		double y	= outCenterYActual_ - yy;

		if ((x == 0.0) && (y == 0.0))
		{
		// We know the map center corresponds to the projection center.
			return getCenter();
		}


		// Only |x| is used here, and the longitude sign is restored at the end. The map is
		// mirror-symmetric about the vertical through the pole.
		double absx		= Math.abs(x);
		double xOverRS	= absx * invRS_;
		double yOverRS	= y * invRS_;
		double rho		= Math.sqrt(xOverRS * xOverRS + yOverRS * yOverRS);

		// rho beyond π lies past the lobe tips at the south pole.
		if (rho > Math.PI)
		{
		// If it'd be off the bottom of the poster, it's off the map.
			return null;
		}


		double lambdaRad;
		double thetaPRad;
		double phiRad	= Math.PI / 2.0 - rho;

		if (phiRad >= JOIN_LAT_RAD)
		{
		// If in Azimuthal Equidistant section.

			lambdaRad	= Math.atan2(absx, -y);
		}
		else
		{
		// If in the southern lobes.

			double zetaRad;


			// Math.atan2 may return a negative angle; bring it into [0, 2π).
			for (zetaRad = Math.atan2(absx, -y);
			     zetaRad < 0.0;
			     zetaRad += Math.PI * 2.0);

			// Find the lobe containing the point and rotate it onto the
			// lobe's axis.

			int lobe		= (int)(zetaRad / LOBE_WIDTH_RAD);
			// This reverses the forward rotation and brings the point into lobe 0's frame.
			double rotateRad= -(HALF_LOBE_WIDTH_RAD + lobe * LOBE_WIDTH_RAD);
			double cosRotate= Math.cos(rotateRad);
			double sinRotate= Math.sin(rotateRad);
			double xrot		= xOverRS * cosRotate - yOverRS * sinRotate;
			double yrot		= xOverRS * sinRotate + yOverRS * cosRotate;

			double lambdaPPRad	= Math.atan2(Math.abs(xrot), Math.PI - Math.abs(yrot));

			if (Double.isNaN(lambdaPPRad))
			{
				return null;
			}

			double sinLambdaPP	= Math.sin(lambdaPPRad);
			double sinThetaP	= Math.abs(2.0 * sinLambdaPP);

			// asin returns NaN when 2·sin λ'' exceeds 1. Such points lie outside the lobe, so the
			// next check returns null.
			thetaPRad			= Math.PI - Math.asin(sinThetaP);

			if (Double.isNaN(thetaPRad))
			{
				return null;
			}

			lambdaRad			= Math.PI - lambdaPPRad - thetaPRad;

			// A point more than 22.5° from the lobe axis falls in the gap between lobes.
			if (lambdaRad > HALF_LOBE_WIDTH_RAD)
			{
				return null;
			}

			if (xrot < 0.0)
			{
				lambdaRad = -lambdaRad;
			}

			// rotateRad is negative, so this adds back the lobe's offset from lambdaC_.
			lambdaRad -= rotateRad;
		}


		if (x < 0.0)
		{
			lambdaRad = -lambdaRad;
		}

		double phi		= Math.toDegrees(phiRad);
		double lambda	= Math.toDegrees(lambdaRad);


		return new PointLL(lambdaC_ + lambda, phi);
	}


	/**
	 * OVERRIDES DEFAULT. Calculates, for every cell within the boundary, the
	 * corresponding lon-lat and passes it to {@link #set2SymmetricPoints}.
	 */
	@Override
	protected void calculateInverseArray()
	{
	// NOTE: This is basically just an adaptation of transformXY2LL
	//       to loop round all points in the array.


		synchronized(this)
		{
			// Rows on both sides of outCenterY_ are visited but only columns with x ≥ 0. The other
			// half follows from the same mirror used in transformXY2LL.
			for (int iiy = dyMax_; iiy > -dyMax_; iiy--)
			{
				int iy			= -iiy;
				double y		= iy + 0.5;
				// Subtracting Y_SHIFT turns the offset from outCenterY_ into an offset from the
				// pole, matching outCenterYActual_.
				double yOverRS	= y * invRS_ - Y_SHIFT;
				double y2OverR2S2 = yOverRS * yOverRS;

				for (int ix = 0; ix < dxMax_; ix++)
				{
					double x		= ix + 0.5;

					double xOverRS	= x * invRS_;
					double rho		= Math.sqrt(xOverRS * xOverRS + y2OverR2S2);

					if (rho > Math.PI)
					{
					// If it'd be off the bottom of the poster, it's off the map.
						continue;
					}


					double lambdaRad;
					double thetaPRad;
					double phiRad	= Math.PI / 2.0 - rho;

					if (phiRad >= JOIN_LAT_RAD)
					{
					// If in Azimuthal Equidistant section.

						lambdaRad	= Math.atan2(xOverRS, -yOverRS);
					}
					else
					{
					// If in the southern lobes.

						double zetaRad;


						// Math.atan2 may return a negative angle; bring it into [0, 2π).
						for (zetaRad = Math.atan2(xOverRS, -yOverRS);
						     zetaRad < 0.0;
						     zetaRad += Math.PI * 2.0);

						// Find the lobe containing the point and rotate it onto the
						// lobe's axis.

						int lobe		= (int)(zetaRad / LOBE_WIDTH_RAD);
						double rotateRad= -(HALF_LOBE_WIDTH_RAD + lobe * LOBE_WIDTH_RAD);
						double cosRotate= Math.cos(rotateRad);
						double sinRotate= Math.sin(rotateRad);
						double xrot		= xOverRS * cosRotate - yOverRS * sinRotate;
						double yrot		= xOverRS * sinRotate + yOverRS * cosRotate;

						double lambdaPPRad	= Math.atan2(Math.abs(xrot), Math.PI - Math.abs(yrot));

						if (Double.isNaN(lambdaPPRad))
						{
							continue;
						}

						double sinLambdaPP	= Math.sin(lambdaPPRad);
						double sinThetaP	= Math.abs(2.0 * sinLambdaPP);

						thetaPRad			= Math.PI - Math.asin(sinThetaP);

						if (Double.isNaN(thetaPRad))
						{
							continue;
						}

						lambdaRad			= Math.PI - lambdaPPRad - thetaPRad;

						if (lambdaRad > HALF_LOBE_WIDTH_RAD)
						{
							continue;
						}

						if (xrot < 0.0)
						{
							lambdaRad = -lambdaRad;
						}

						lambdaRad -= rotateRad;
					}


					double lambda	= Math.toDegrees(lambdaRad);
					double phi		= Math.toDegrees(phiRad);

					set2SymmetricPoints(ix, iy, lambda, phi);
				} // for
			} // for
		} // synchronized
	}


	/**
	 * OVERRIDES DEFAULT. Custom method to draw the outline of each lobe of
	 * the star, from the equator to the lobe's south-pole point and back.
	 * @param g2d the graphics context on which to draw
	 */
	@Override
	protected void drawBorderLines(Graphics2D g2d)
	{
		for (int i = 0; i < NUM_LOBES; i++)
		{
			// The 1e-5 offsets keep the end points inside lobe i. Otherwise the lobe index could
			// jump to the neighbour on the shared edge.
			double lon1		= lambdaC_ + LOBE_WIDTH * i +               1.0E-5;
			double lon2		= lambdaC_ + LOBE_WIDTH * i +    HALF_LOBE_WIDTH;
			double lon3		= lambdaC_ + LOBE_WIDTH * i + LOBE_WIDTH - 1.0E-5;


			Point2D.Double dot1	= transformLL2XYIgnoreMargins(lon1, JOIN_LAT);
			Point2D.Double dot2	= transformLL2XYIgnoreMargins(lon2, -90.0);
			Point2D.Double dot3	= transformLL2XYIgnoreMargins(lon3, JOIN_LAT);


			GraphicUtils.drawLine(g2d, dot1, dot2);
			GraphicUtils.drawLine(g2d, dot2, dot3);
		}
	}


	/**
	 * OVERRIDES DEFAULT. Custom method to draw appropriate circular arcs for
	 * lines of latitude.
	 * @param g2d the graphics context on which to draw
	 * @param lat the latitude for the parallel to be drawn
	 * @param label the formatted label for the parallel to be drawn, e.g. "20S".
	 */
	@Override
	protected void drawParallel(Graphics2D g2d, double lat, String label)
	{
		if (lat >= 0.0)
		{
		// In Azimuthal section the parallel is a full circle.

			Point2D.Double dot	= transformLL2XYIgnoreMargins(lambdaC_ + 60.0, lat);

			if (dot == null)
			{
				return;
			}


			double dx	= outCenterX_			- dot.x;
			double dy	= outCenterYActual_		- dot.y;

			double r	= Math.sqrt(dx * dx + dy * dy);


			// The ellipse is drawn about the origin, so the transform is moved to the pole and
			// then restored.
			g2d.translate(outCenterX_, outCenterYActual_);
			ProjectionUtils.drawEllipse(g2d, 0.0, 0.0, r, r);
			g2d.translate(-outCenterX_, -outCenterYActual_);
		}
		else
		{
		// In the southern lobes, draw one arc per lobe.

			for (int i = 0; i < NUM_LOBES; i++)
			{
				double lon1		= lambdaC_ + LOBE_WIDTH * i +               1.0E-5;
				double lon2		= lambdaC_ + LOBE_WIDTH * i +    HALF_LOBE_WIDTH;
				double lon3		= lambdaC_ + LOBE_WIDTH * i + LOBE_WIDTH - 1.0E-5;


				Point2D.Double dot1	= transformLL2XYIgnoreMargins(lon1, lat);
				Point2D.Double dot2	= transformLL2XYIgnoreMargins(lon2, lat);
				Point2D.Double dot3	= transformLL2XYIgnoreMargins(lon3, lat);

				GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y, dot2.x, dot2.y, dot3.x, dot3.y);
			}
		}
	}


	/**
	 * OVERRIDES DEFAULT. Custom method to draw the meridian, straight
	 * in the Azimuthal section and within the lobe containing it.
	 * @param g2d the graphics context on which to draw
	 * @param lon the longitude for the meridian to be drawn
	 * @param label the formatted label for the meridian to be drawn, e.g. "10W".
	 */
	@Override
	protected void drawMeridian(Graphics2D g2d, double lon, String label)
	{
		for (int i = 0; i < NUM_LOBES; i++)
		{
			double lobeCenter	= MapUtils.normalizeMP180(lambdaC_ + LOBE_WIDTH * i + HALF_LOBE_WIDTH);
			// This is the meridian's angular distance from the lobe centre, normalised so it never
			// exceeds 180.
			double cdiff		= Math.abs(MapUtils.normalizeMP180(lon - lobeCenter));

			// Only a lobe containing the meridian draws it.
			if (cdiff > HALF_LOBE_WIDTH)
			{
				continue;
			}


			Point2D.Double dot90S	= transformLL2XYIgnoreMargins(lon, -90.0);

			if (Math.abs(cdiff) < 1.0E-5)
			{
			// On the equivalent of a central meridian (i.e. straight lines)

				GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dot90S.x, dot90S.y);
				return;
			}


			Point2D.Double dotEq	= transformLL2XYIgnoreMargins(lon, JOIN_LAT);

			// The northern part always runs straight from the pole to the equator. Inside a lobe,
			// the southern part bends toward the tip.
			GraphicUtils.drawLine(g2d, outCenterX_, outCenterYActual_, dotEq.x, dotEq.y);

			// A meridian on a lobe edge matches both neighbouring lobes. Returning here draws its
			// northern part only once.
			if (cdiff > 22.49999)
			{
			// On the lobe edge, the border lines already cover the rest.

				return;
			}

			GraphicUtils.drawLine(g2d, dotEq, dot90S);
		}
	}
}
