/*
 * Converts longitude/latitude to pixel coordinates and back for a projection with y = CONST_A *
 * phi and x = CONST_A * lambda * (2 - sqrt(1 + CONST_B*phi²)). The width factor is 1 at the
 * equator, so MAX_X_OVER_RS equals CONST_A * pi, and MAX_Y_OVER_RS is CONST_A * pi/2. The
 * constructor calls finishScaling to cache invRSA_, which both transformXY2LL and
 * calculateInverseArray use to turn a pixel offset back into radians.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/** Putninš P5 */
public class PutninsP5 extends GlobalPseudocylindric {

	public static final String PROJECTION_NAME = "Putni\u0146\u0161 P5";

	// ------------------------------------------------------------------------
	// Projection constants
	// ------------------------------------------------------------------------
	
	private final static double CONST_A = 1.013456;
	
	/**
	 * At phi = pi/2, CONST_B*phi² is about 3, so the width factor is 2 - sqrt(4) = 0 and each pole
	 * is a single point.
	 */
	private final static double CONST_B = 1.2158542037080533;
	
	/** X lies in the range
	 * [ -MAX_X_OVER_RS, +MAX_X_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_X_OVER_RS = 3.183865924336497;
	
	/** Y lies in the range
	 * [ -MAX_Y_OVER_RS, +MAX_Y_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_Y_OVER_RS = 1.5919329621682485;
	
	
	// --- Instance fields ---------------------------------------------------

	// Intermediate value needed to calculate inverse
	private double invRSA_;		// invRS_ / CONST_A

	
	// --- Constructors ------------------------------------------------------
	
	
	public PutninsP5( int width, int height ) {
		this( width, height, 0, 0 );
	}

	public PutninsP5( int width, int height, int xmargin, int ymargin ) {
		super( PROJECTION_NAME, 8, width, height, xmargin, ymargin, MAX_X_OVER_RS,
				MAX_Y_OVER_RS );

		finishScaling();
	}

	
	// --- Methods -----------------------------------------------------------
	
	
	@Override
	protected final void finishScaling() {
		// invRSA_ reflects invRS_ only as of this call; the inverse methods read it.
		invRSA_ = invRS_ / CONST_A ;
	}
	
			
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat ) {
		if( abs(lat) > 90. ) {
			throw new IllegalArgumentException(
					"Latitude must be in range [-90\u0080,90\u0080]." );
		}
		double phiRad = toRadians(lat);

		// At lat = 45, CONST_B*phi² is about 0.75, so the factor is 2 - sqrt(1.75), about 0.68 of
		// the equator's width.
		double x = CONST_A * lonToLambdaRad( lon ) * (2 -
				  Math.sqrt(1 + CONST_B * phiRad * phiRad) );
		double y = CONST_A * phiRad;

		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double( x, y );
	}

	
	@Override
	public PointLL transformXY2LL( double xx, double yy ) {
		final double x = xx - outCenterX_;
		// The y offset is reversed to match the forward transform, which subtracts the scaled y
		// from outCenterY_, so north gives a positive offset.
		final double y = outCenterY_ - yy;

		if( abs(x) > dxMax_ ||
			abs(y) > dyMax_ )	{
			return null;		// The point is off the map
		}
		
		final double phiRad = y * invRSA_;
		if( abs(phiRad) > Math.PI / 2 ) {
			return null;
		}
		// The divisor approaches 0 toward the poles, so there lambda exceeds pi for most x and the
		// test below returns null.
		final double lambdaRad = x * invRSA_ /
				(2 - Math.sqrt(1 + CONST_B * phiRad*phiRad) );
		
		if( abs(lambdaRad) > Math.PI ) {
			return null;
		}
		
		double phi = toDegrees( phiRad );
		double lambda = toDegrees( lambdaRad );
		
		return new PointLL( lambdaC_ + lambda, phi );
	}

	
	/**
	 * Set the base-class fields inverseArray
	 */
	@Override
	protected void calculateInverseArray()
	{
	   synchronized( this ) {
		   // Only non-negative offsets are visited; lambda is odd in x and phi is odd in y, so
		   // set4SymmetricPoints receives one quadrant's values.
		   for( int iy = 0; iy < dyMax_; iy++ ) {
			   final double y = iy + 0.5;	// Take value from center of pixel
			   final double phiRad = y * invRSA_;
			   if( phiRad > Math.PI / 2 ) {
				   break;
			   }
			   double phi = toDegrees( phiRad );
			   final double xFactor = invRSA_ / (2 -
					   Math.sqrt(1 + CONST_B * phiRad * phiRad) );

			   for( int ix = 0; ix < dxMax_; ix++ ) {
				   final double x = ix + 0.5;
				   final double lambdaRad = x * xFactor;
				   // xFactor is fixed for the row and x only grows, so every later pixel in the
				   // row would also exceed pi.
				   if( lambdaRad > Math.PI ) {
					   break;
				   }
				   final double lambda = toDegrees( lambdaRad );

				   set4SymmetricPoints( ix, iy, lambda, phi );
			   }
		   }
		}
	}
}
